package com.evtator.support.util.tdd.permissions;

import com.evtator.support.service.Service;

import java.util.Set;

/**
 * Permission keys are plain strings, looked up per user or per domain, domain2 and workflow id and
 * step.
 */
public interface PermissionService extends Service {
    /**
     * Get the list of all permissions
     * @return all the permissions for the current user
     */
    public Set<String> get();

    /**
     * Check to see which permissions have been set for domain:domain2:wfId:wfStep
     */
    public Set<String> get(String domain, String domain2, int wfId, int wfStep);     //of object
    /**
     * Check to see which permissions have been set for domain:domain2
     */
    public Set<String> getDomainPermissions(String domain, String domain2);         //of the currentUser on type
}
