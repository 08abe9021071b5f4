/*
 * Answers permission queries for an aggregate by reading the PermissionTraitData that
 * PermissionTraitBuilder adds to its data, so the builder must run first.
 */
package com.evtator.support.util.tdd.permissions;

import com.evtator.support.util.tdd.aggregate.AggregateTraitBase;

import java.util.Set;

public class PermissionTraitImpl extends AggregateTraitBase<PermissionTraitImpl> implements PermissionTrait<PermissionTraitImpl> {
    @Override
    public boolean hasPermission(String permissionKey) {
        // PermissionTraitData must already be in the aggregate's data, because getMixable returns
        // null when nothing matches.
        Set<String> permissions = getMixed().getData().getMixable(PermissionTraitData.class).getPermissions();
        //check first for the permission we need... then for the "all"...
        return permissions.contains(permissionKey) || permissions.contains("all");
    }

    @Override
    public Set<String> getPermissions() {
        return getMixed().getData().getMixable(PermissionTraitData.class).getPermissions();
    }
}
