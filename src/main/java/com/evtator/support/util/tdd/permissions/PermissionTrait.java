package com.evtator.support.util.tdd.permissions;

import com.evtator.support.util.tdd.trait.Trait;

import java.util.Set;

/**
 * Exposes the permission keys held for its mixed object; implementations decide how hasPermission
 * matches.
 */
public interface PermissionTrait<T extends PermissionTrait> extends Trait<T> {
    /**
     * Check to see if we have the specific permission
     */
    public boolean hasPermission(String permissionKey);      //of the currentUser for Object

    /**
     * @return the list of permissions for the tod
     */
    public Set<String> getPermissions();
}
