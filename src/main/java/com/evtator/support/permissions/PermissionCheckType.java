package com.evtator.support.permissions;

/** Enumeration type for permission checks:
 * - ANY: any of the permissions suffices,
 * - ALL: all permissions are required.
 */
public enum PermissionCheckType {
    /**
     * Ordinals follow declaration order, so add new constants at the end.
     */
    ANY, ALL;
}
