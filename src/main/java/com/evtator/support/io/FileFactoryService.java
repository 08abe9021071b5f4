package com.evtator.support.io;

import com.evtator.support.service.StaticService;
import com.evtator.support.transaction.TransactionManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Resolves filesystem keys to their configurations and creates FileLocator instances on those
 * filesystems.
 */
public interface FileFactoryService extends FileService, StaticService {

	/** Retrieve map of filesystems. Keys to the map are file system keys. Values are the file system configurations. */
	public Map<String, FileSystemConfig> getFileSystems();
	
	/** Return FileSystemConfig instance for given fs key
	 * if ifs key = null default assumed */
	public FileSystemConfig getFilesystemConfig(String fsKey, String localInstanceOrNull);

	/**
	 * Get name of temp filesystem (Termporary filesystem is the filesystem for scratch files from http session ).
	 */
	public String getTempFilesystemName();

	/**
	 * Get unique name of temp filesystem (Termporary filesystem is the filesystem for scratch files which exists only in current runtime session).
	 */
	public String getTempFilesystemName(String fsKey, String localInstanceOrNull);

	/**
	 * get filesystem name in host with host 
	 */
	public String getFilesystemName(String host,  String remoteInstanceOrNull, String fsKey);
	
	/**
	 * Get masterFsKey for replicationFsKey.
	 * Returns replicationFsKey if masterKey does not exist. 
	 */
	public String getMasterFsKey(String fsKey);
	
	/**
	 * Get replicationFsKey(s) for masterFsKey 
	 */
	public String [] getReplicationFsKeys(String fsKey);
	
	/**
	 * Creates a locator from a file walker URL. The given TransactionManager is passed through
	 * with the request.
	 */
	public FileLocator create(TransactionManager transactionManager, String fileWalkerUrl) throws IOException;
	
	/** Auto deletable URL */
	public FileLocator createAutoDelete(TransactionManager transactionManager, String fileWalkerUrl) throws IOException;
	/** Create an auto deletable temp directory at http session filesystem */
	public FileLocator createAutoDeleteTempDirectory(TransactionManager transactionManager, String prefix, String suffix) throws IOException;

	/**	Create a temp file from within Java with java.io.File.createTempFile() on the configured ES (espool) filesystem */
	public FileLocator createTempFile(String prefix, String suffix) throws IOException;

	/**
	 * @deprecated 
	 * Use {@link #createTempFile(String, String)} instead
	 */
	@Deprecated
	public FileLocator createTempFile(String prefix, String suffix, int duration, TimeUnit unit) throws IOException;

	/**
	 * Create a temp directory at http session filesystem
	 */
	public FileLocator createTempDirectory(String prefix, String suffix) throws IOException;

	/**
	 * Create a file url in main filesystem (no prefix taken) under path and given file name.
	 * @param path is the path to the directory or the directory including the file name.
	 *  If a file name is passed with this path it must be separated with: ":".
	 * @param filename the filename or null if it is already part of path.
	 */	
	public FileLocator create(TransactionManager transactionManager, String path, String filename) throws IOException;

	/**
	 * Same as the three-argument create, but on the filesystem named by fsKey instead of the main
	 * one.
	 */
	public FileLocator create(TransactionManager transactionManager, String path, String filename, String fsKey) throws IOException;

	public FileLocator createLocal(TransactionManager transactionManager, String fsKey, String instanceName, String path, String filename, String suffix) throws IOException;	
	/** Whether the specified filesystem supports usage of the the specified generalType (MUST be a generalType as returned by {@link FileUtils#getGeneralType(Object)}) */
	public boolean supportUsage(String fsKey, FileLocator dirUrlOrUsage);

	/**
	 * Returns an untyped object; callers must cast it.
	 */
	@Deprecated
	public Object getFileWalkerObject();
	
	/** Whether filesystem is cloud storage, otherwise filesystem is either local or archive like StoragePool or GridStorage */
	public boolean isCloudFileSystem(String fsKey);
}
