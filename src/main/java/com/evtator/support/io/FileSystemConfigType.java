/*
 * Kinds of file system config; only REMOTE cannot serve replication.
 */
package com.evtator.support.io;

public enum FileSystemConfigType {
	
	LOCAL,
	REMOTE,
	S3;
	
	public boolean isUsableAsReplicationFileSystem() {
		return this != REMOTE;
	}

}
