/*
 * Adds S3 connection, encryption, upload and proxy settings, read from the same XML element after
 * the base constructor has read the common attributes. The config always reports the temp usage,
 * counts as a cloud file system, and reports type S3 when local or REMOTE when its server name
 * differs from this process's.
 */
package com.evtator.support.io;

import com.evtator.support.xml.AXml;

import java.io.IOException;

public class FileSystemConfigS3  extends FileSystemConfig {

	public enum ProxyProtocol {HTTP, HTTPS}
	
	public enum Encryption { NoEncryption, ServerSideAES256 }

	private final String accessKey;
	private final String secretKey;
	private final String bucketName;
	private final String region;
	private final Encryption encryption;
	private final long minimumUploadPartSize;
	private final long multipartUploadThreshold;
	private int maxConnections;
	private final String url;
	private final String proxyHost;
	private final int proxyPort;
	private final ProxyProtocol proxyProtocol;
	private final String proxyUser;
	private final String proxyPass;
	private final boolean resumeMultiPart;
	private final boolean useAcceleratedMode;
	private final String signingRegion;

	public FileSystemConfigS3(AXml fsXml) throws IOException {
		super(fsXml);
		this.region = fsXml.get("@region", "eu-west-1");
		this.accessKey = fsXml.get("@accessKey", "");
		this.secretKey = fsXml.get("@secretKey", "");
		this.bucketName = fsXml.getEx("@bucketName");
		String encryptionStr = fsXml.get("@encryption", Encryption.NoEncryption.toString());
		// valueOf needs the exact constant name, so a value such as "serverSideAES256" makes the
		// constructor throw IllegalArgumentException.
		this.encryption = Encryption.valueOf(encryptionStr);
		// These three settings, like the proxy port, are -1 when their attribute is absent.
		this.minimumUploadPartSize = fsXml.getLong("@s3-transfer-manager-minimum-upload-part-size", -1L);
		this.multipartUploadThreshold = fsXml.getLong("@s3-transfer-manager-multipart-upload-threshold", -1L);
		this.maxConnections = fsXml.getInt("@s3-max-connections", -1);
		this.proxyHost = fsXml.getAttr("proxyHost");
		this.proxyPort = fsXml.getAttrInt("proxyPort", -1);
		this.proxyProtocol = mapProxyProtocol(fsXml);
		this.proxyUser = fsXml.getAttr("proxyUser");
		this.proxyPass = fsXml.getAttr("proxyPass");
		this.resumeMultiPart = fsXml.getAttrBoolean("resumeMultiPart", false);
		this.useAcceleratedMode = fsXml.getAttrBoolean("useAcceleratedMode", false);
		this.url = fsXml.get("@url", "");
		this.signingRegion = fsXml.get("@signing-region", "us-east-1");

		// Overrides whatever the base constructor derived from the filesystem-type attribute.
		this.isCloudFileSystem = true;
	}

	/**
	 * Case-insensitive, with a fallback: "https" gives HTTPS, while "socks" or a missing attribute
	 * gives HTTP.
	 */
	private ProxyProtocol mapProxyProtocol(AXml fsXml) {
		String upperCase = fsXml.getAttr("proxyProtocol", ProxyProtocol.HTTP.name()).toUpperCase();
		try {
			return ProxyProtocol.valueOf(upperCase);
		}catch (IllegalArgumentException e)
		{
			return ProxyProtocol.HTTP;
		}
	}

	@Override
	public String getProtocol() {
		return FileSystemConfig.S3_PROTOCOL;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getRegion() {
		return region;
	}
	
	/**
	 * Reports S3 where the base class would report LOCAL; a remote server still gives REMOTE.
	 */
	@Override
	public FileSystemConfigType getType() {
		if (isRemoteFilesystem()) {
			return FileSystemConfigType.REMOTE;
		}
		return FileSystemConfigType.S3;
	}

	public Encryption getEncryption() {
		return encryption;
	}

	@Override
	public boolean isTemp() {
		return true;
	}

	/**
	 * "temp" is always supported; any other usage falls back to the configured one.
	 */
	@Override
	public boolean supportUsage(String usage) {
		return FileSystemConfig.USAGE_TEMP.equals(usage) || super.supportUsage(usage);
	}

	public long getMinimumUploadPartSize() {
		return minimumUploadPartSize;
	}

	public long getMultipartUploadThreshold() {
		return multipartUploadThreshold;
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	public String getUrl() {
		return url;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public ProxyProtocol getProxyProtocol() {
		return proxyProtocol;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public String getProxyPass() {
		return proxyPass;
	}

	public boolean isResumeMultiPart() {
		return this.resumeMultiPart;
	}

	public boolean isUseAcceleratedMode() {
		return useAcceleratedMode;
	}

	public String getSigningRegion() {
		return signingRegion;
	}

}
