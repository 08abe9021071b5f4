package com.evtator.server.rmi;

import java.io.Serializable;

/**
 * Holds information about a file.
 *
 */
public class RMIFileInfo implements Serializable {
    private boolean exists;
    private long lastModified;
    private byte [] md5Hash;

    /**
     * Keeps the passed hash array by reference, and getMD5Hash hands out that same array, so
     * changes made by either side show up in both.
     */
    public RMIFileInfo(boolean exists, long lastModified, byte [] md5Hash) {
        this.exists = exists;
        this.lastModified = lastModified;
        this.md5Hash = md5Hash;
    }
    public boolean exists(){
        return exists;
    }
    public long lastModified(){
        return lastModified;
    }

    /**
     * Get MD5 Hash of resource as byte array.
     * @return the MD5 hash
     */
    public byte[] getMD5Hash(){
        return md5Hash;
    }
}
