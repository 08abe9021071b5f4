/*
 * Holds one configured file system: its name, replication id, URL, type, usage, transfer tuning
 * and cache settings, read from an XML element. createFileSystemConfig picks this class or the S3
 * subclass from the protocol attribute. Identity is the server name plus a key of the form
 * name[replication], and a config counts as remote when its server name differs from the one
 * ServiceLocator reports for this process. Usage and type queries are overridden by the S3
 * subclass.
 */
package com.evtator.support.io;

import com.evtator.support.service.ServiceLocator;
import com.evtator.support.xml.AXml;

import java.io.IOException;
import java.io.Serializable;

public class FileSystemConfig implements Serializable {
	
	public static final String DEFAULT_PROTOCOL = "default";
	public static final String S3_PROTOCOL = "s3";

	public static final String USAGE_TEMP = "temp";

	public static final String FILESYSTEM_TYPE = "filesystem-type";
	public static final String FS_CLOUD = "fs-cloud";
	public static final String FS_PHYSICAL = "fs-physical";

	private final String serverName;

	private final String fsName;
	private final String fsReplication;
	private final String fsURL;
	private final int fsType;
	private final String usage;
	private final String creatorKey;

	private final String lostFoundDir;

	private int distance;
	private int compressionLevel;
	/**
	 * Being transient, this is 0 after deserialization, whatever the XML gave.
	 */
	public transient long transferRate = 0;

	private final CacheConfig cacheConfig;
	private boolean externalSync;
	private final boolean missingFilesIgnored;
	public boolean isCloudFileSystem;

	public boolean isMissingFilesIgnored() {
		return missingFilesIgnored;
	}
	
	public boolean isExternalSync() {
		return externalSync;
	}

	/**
	 * A missing protocol means "default", and "s3-clone" is handled as "s3"; any other protocol,
	 * such as "ftp", returns null, which callers must handle.
	 */
	public static FileSystemConfig createFileSystemConfig(AXml fsXml) throws IOException {
		String protocol = fsXml.get("@protocol", DEFAULT_PROTOCOL);

		if ("s3-clone".equals(protocol)) {   // treated as s3
			protocol = S3_PROTOCOL;
		}
		
		if (DEFAULT_PROTOCOL.equals(protocol)) {
			return new FileSystemConfig(fsXml);
		}
		
		if (S3_PROTOCOL.equals(protocol)) {
			return new FileSystemConfigS3(fsXml);
		}
		
		return null;
	}
	
	/**
	 * Name, URL and type are read with getEx and have no defaults; a missing server name falls
	 * back to this process's server, which makes the config local.
	 */
	protected FileSystemConfig(AXml fsXml) throws IOException {
		this.serverName = fsXml.get("@server-name", ServiceLocator.getServerName());
		this.fsName = fsXml.getEx("@name");
		this.fsReplication = fsXml.get("@replication-id");
		this.fsURL = fsXml.getEx("@url");
		this.fsType = FileBase.getType(fsXml.getEx("@type"));
		this.lostFoundDir = fsXml.get("@lost-found-dir", "file:lost+found");
		this.usage = fsXml.get("@usage");
		this.creatorKey = fsXml.get("@url-creator");
		setDistance(fsXml.getInt("@distance", 0));
		setCompressionLevel(fsXml.getInt("@compression-level", 0));
		this.transferRate = fsXml.getLong("@transfer-rate", 0);
		this.cacheConfig = new CacheConfig(
				fsXml.get("@cacheFileSystem"),
				fsXml.getAttrInt("cacheMaxSizeMB", 200000),
				fsXml.getAttrInt("cacheMaxHashTableEntries", 100000),
				fsXml.getAttrInt("cacheFileContentStoredInRamCacheByte", 1024),
				fsXml.getAttrInt("cacheCleanupIntervalSec", 60),
				fsXml.getAttrInt("cacheDeleteFilesHardMs", 604800000),
				fsXml.getAttrLong("cacheKeepFilesHardMs", 180000L));
		this.externalSync = fsXml.getBoolean("@external-sync", false);
		this.missingFilesIgnored = fsXml.getBoolean("@missing-files-ignored", false);
		// Only a filesystem-type of "fs-cloud", in any case, marks the file system as cloud; a
		// missing attribute leaves it false.
		this.isCloudFileSystem = FS_CLOUD.equalsIgnoreCase(fsXml.getAttr(FILESYSTEM_TYPE));
	}

	/**
	 * Builds a config without XML: replication, creator key and lost-found dir are null, distance
	 * and externalSync keep their field defaults, and the cache config is all zero with no cache
	 * file system.
	 */
	public FileSystemConfig(String fsName, String fsURL, String type, String usage) throws IOException {
		this.fsName = fsName;
		this.fsURL = fsURL;
		this.fsType = FileBase.getType(type);
		this.usage = usage;
		this.serverName = ServiceLocator.getServerName();
		setCompressionLevel(0);
		this.transferRate = 0;
		this.fsReplication = null;
		this.creatorKey = null;
		this.lostFoundDir = null;
		this.cacheConfig = new CacheConfig(null, 0, 0, 0, 0, 0, 0);
		this.isCloudFileSystem = false;
		this.missingFilesIgnored = false;
	}

	public String getProtocol() {
		return "default";
	}
	
	protected boolean isRemoteFilesystem() {
		return !getServerName().equals(ServiceLocator.getServerName());
	}

	public String getKey() {
		return getKey(getFsName(), getFsReplication());
	}
	
	/**
	 * Example: "data" with "r1" gives "data[r1]", and with null gives "data[]".
	 */
	public static String getKey(String fsName, String fsReplication) {
		if (fsReplication != null) {
			return fsName + "[" + fsReplication + "]";
		}
		return fsName + "[]";
	}

	/**
	 * Built from the same two values as equals, so equal configs share a hash; protocol is not
	 * compared, so an S3 config can equal a plain one with the same server and key.
	 */
	@Override
	public int hashCode() {
		return getServerName().hashCode() ^ getKey().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FileSystemConfig)) return false;
		FileSystemConfig fs = (FileSystemConfig)obj;
		return getServerName().equals(fs.getServerName()) && getKey().equals(fs.getKey());
	}

	@Override
	public String toString() {
		return getServerName() + "." + getFsName();
	}

	/**
	 * True either for the "temp" usage or when the name matches the temp file system name reported
	 * by FileFactoryService.
	 */
	public boolean isTemp() {
		return supportUsage(USAGE_TEMP) || getFsName().equals(ServiceLocator.getStaticService(FileFactoryService.class).getTempFilesystemName());
	}

	public FileSystemConfigType getType() {
		if (isRemoteFilesystem()) {
			return FileSystemConfigType.REMOTE;
		}
		return FileSystemConfigType.LOCAL;
	}

	public String getServerName() {
		return this.serverName;
	}

	public String getFsName() {
		return this.fsName;
	}

	public String getFsURL() {
		return this.fsURL;
	}

	public String getFsReplication() {
		return this.fsReplication;
	}

	public int getFsType() {
		return fsType;
	}

	public String getCreatorKey() {
		return this.creatorKey;
	}

	public String getLostFoundDir() {
		return this.lostFoundDir;
	}

	@Deprecated
	// use isTemp to test for the temp usage
	public String getUsage() {
		return this.usage;
	}

	/**
	 * The identity test makes two nulls a match, so supportUsage(null) is true when no usage was
	 * configured.
	 */
	public boolean supportUsage(String usage) {
		return this.usage == usage || (this.usage != null && this.usage.equals(usage));
	}

	public int getCompressionLevel() {
		return this.compressionLevel;
	}

	public int getDistance() {
		return distance;
	}

	public void setCompressionLevel(int compressionLevel) {
		this.compressionLevel = compressionLevel;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public CacheConfig getCacheConfig() {
		return cacheConfig;
	}

	public String getCacheFileSystemName() {
		return cacheConfig.cacheFileSystem;
	}

	/**
	 * An inner class, so each instance refers to its enclosing config, and serializing one also
	 * serializes that config.
	 */
	public class CacheConfig implements Serializable {
		private final String cacheFileSystem;
		private final int maxHashTableEntries;
		private final int maxCacheSizeMB;
		private final int fileContentStoredInRamCacheBytes;
		private final int cacheCleanupIntervalSec;
		private final long deleteFilesHardMs;
		private final long keepAliveFilesHardMs;

		/**
		 * The parameter order (size before table entries) differs from the field order, so callers
		 * must follow the parameters.
		 */
		public CacheConfig(String cacheFileSystem, int maxCacheSizeMB, int maxHashTableEntries,
						   int fileContentStoredInRamCacheBytes, int cacheCleanupIntervalSec, long deleteFilesHardsMs, long keepAliveFilesHardMs) {
			this.cacheFileSystem = cacheFileSystem;
			this.maxHashTableEntries = maxHashTableEntries;
			this.maxCacheSizeMB = maxCacheSizeMB;
			this.fileContentStoredInRamCacheBytes = fileContentStoredInRamCacheBytes;
			this.cacheCleanupIntervalSec = cacheCleanupIntervalSec;
			this.deleteFilesHardMs = deleteFilesHardsMs;
			this.keepAliveFilesHardMs = keepAliveFilesHardMs;
		}

		public String getCacheFileSystem() {
			return cacheFileSystem;
		}

		public int getMaxHashTableEntries() {
			return maxHashTableEntries;
		}

		public int getMaxCacheSizeMB() {
			return maxCacheSizeMB;
		}

		public int getFileContentStoredInRamCacheBytes() {
			return fileContentStoredInRamCacheBytes;
		}

		public int getCacheCleanupIntervalSec() {
			return cacheCleanupIntervalSec;
		}

		public long deleteFilesHardMs() {
			return deleteFilesHardMs;
		}

		public long getKeepAliveFilesHardMs() {
			return keepAliveFilesHardMs;
		}

	}


}
