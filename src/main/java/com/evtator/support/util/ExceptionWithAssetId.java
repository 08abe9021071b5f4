package com.evtator.support.util;

/**
 * An exception which is caused by one asset (e.g. failure of a validation) and carries the id of that asset.
 */
public class ExceptionWithAssetId extends Exception {

    private final long assetId;

    public ExceptionWithAssetId(String message, long assetId) {
        super(message);
        this.assetId = assetId;
    }

    public long getAssetId() {
        return assetId;
    }
}
