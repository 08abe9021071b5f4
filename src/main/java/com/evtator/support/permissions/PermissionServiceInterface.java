package com.evtator.support.permissions;

import com.evtator.model.corpus.impl.Asset;

public interface PermissionServiceInterface  {

    /**
     * Id-based counterpart of checkPermissionsByLegacyAssets; checkType decides whether any or all
     * of the permissions are required.
     */
    boolean checkPermissionsByAssetIds(PermissionCheckType checkType, Iterable<Long> assetIds, Iterable<String> permissions);

    /** Checks for the given collection of Asset instances whether the user has the requested permissions.<p>
     *
     * @param checkType whether any or all of the requested permissions are required.
     * @param assets assets for which the permission shall be checked.
     * @param permissions permissions to be checked.
     * @return whether the user has the requested permissions for the specified assets.
     */
    boolean checkPermissionsByLegacyAssets(PermissionCheckType checkType, Iterable<Asset> assets, Iterable<String> permissions);

}
