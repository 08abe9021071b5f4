/*
 * Holds the permission set that PermissionTraitBuilder computes and adds to an aggregate's data,
 * for PermissionTraitImpl to read.
 */
package com.evtator.support.util.tdd.permissions;

import com.evtator.support.util.tdd.trait.TraitDataBase;

import java.util.Set;

public class PermissionTraitData extends TraitDataBase<PermissionTraitData>{
    private Set<String> permissions;

    public PermissionTraitData(Set<String> permissions) {
        this.permissions = permissions;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
