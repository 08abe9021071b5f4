package com.evtator.support.io;

import com.evtator.support.rmi.RMIPipe;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Server-side file access by file system name, replication ID and relative path, using FileLocator
 * objects that are later resolved.
 */
public interface FileService {
	/**
	 * Name of the server that provides this service.
	 */
	public String getServerName();

	/**
	* Creates a FileBase or FileBase.REPL_DIR object that represents the named
	* file or directory.
	*/
	public FileBase getFile(int repl, File file) throws IOException;
	/**
	 * Same as the File overload, but the file is named by file system name and a path relative to
	 * that file system.
	 */
	public FileBase getFile(int repl, String fsName, String fsRelPath) throws IOException;

	/**
	* Gets FileLocators for Replication Directories in the specified File System.
	* The Replication ID is null, which results in a FileLocator
	* with all Replication Directories as fromLocators.
	* <p>Resolution of this FileLocator (see {@link #resolve}) results in a
	* FileLocator with replication ID and the copy method assigned.
	* <p>Note: It's recommended to specify the replication ID when using this
	* methods since the server then must connect only to the single
	* corresponding replication directory and not to all for resolving
	* the file length, last modification etc.
	*/
	public FileLocator get(String fsName, String fsRelPath) throws IOException;
	/**
	* Gets FileLocators for Replication Directories in the specified File System.
	* The Replication ID can be null, which results in a FileLocator
	* with all Replication Directories as fromLocators.
	* <p>Resolution of this FileLocator (see {@link #resolve}) results in a
	* FileLocator with replication ID and the copy method assigned.
	* <p>Note: It's recommended to specify the replication ID when using this
	* methods since the server then must connect only to the single
	* corresponding replication directory and not to all for resolving
	* the file length, last modification etc.
	*/
	public FileLocator get(String fsName, String fsReplId, String fsRelPath) throws IOException;
	/**
	 * Gets FileLocators for Replication Directories in the specified File System represented by the fsKey
	 */
	public FileLocator getByFsKey(String fsName, String fsKey, String fsRelPath) throws IOException;
	/**
	* Creates FileLocator object where the specified file type has precendence
	* over others (set as destination and replication directory).
	* The Replication ID is null, which results in a FileLocator
	* with all Replication Directories as fromLocators if the type
	* is a replication directory but not a file or web URL.
	* <p>If the file type is set to FileBase.AUTOMATIC then first the default
	* file system is used, secondly the default replication directory
	* and thirdly file or web URL.
	* <p>Resolution of this FileLocator (see {@link #resolve}) results in a
	* FileLocator with replication ID and the copy method assigned.
	* <p>Note: It's recommended to specify the replication ID when using this
	* methods since the server then must connect only to the single
	* corresponding replication directory and not to all etc.
	*/
	public FileLocator get(int fileType, String fsName, String fsRelPath) throws IOException;
	/**
	* Create FileLocator object where the specified relative path is used for
	* the <b>default</b> file system (set as destination and replication directory).
	* <p>Resolution of this FileLocator (see {@link #resolve}) results in a
	* FileLocator with replication ID and the copy method assigned.
	* <p>Note: It's recommended to use {@link #get(String, String)} or
	* {@link #get(String, String, String)} when using this methods since the
	* server then must connect only to the single
	* corresponding replication directory and not to all.
	*/
	public FileLocator get(String fsRelPath) throws IOException;
	/**
	* Creates FileLocators for Replication Directories in the specified File System
	* for each element in fsRelPath with the identical or corresponding element
	* in fsName. The Replication ID is null, which results in a FileLocators
	* with all Replication Directories as fromLocators.
	* <p>Resolution of all this FileLocators (see {@link #resolve}) results in
	* FileLocators with replication ID and the copy method assigned.
	* <p>Note: It's recommended to specify the replication ID when using this
	* methods since the server then must connect only to the single
	* corresponding replication directory and not to all for resolving
	* the file length, last modification etc.
	*/
	public FileLocator[] get(String fsName, String[] fsRelPath, String[] fsReplId) throws IOException;

	/**
	* Resolves a FileLocator to identify an existing file and prepares it for
	* further operations (like - copyFile).
	*/
	public void resolve(FileLocator fileLocator) throws IOException;
	/**
	* Resolves a FileLocator to identify an existing file and prepares it for
	* further operations (like - copyFile).
	*/
	public FileLocator resolveUseLocalRepl(FileLocator fileLocator) throws IOException;

	/**
	* Deletes a file or empty directory.
	* @param file has been resolved to identify an existing file or empty directory
	* @return true on success, false on failure
	*/
	public boolean delete(FileLocator file) throws IOException;
	/**
	* Deletes a file recursive or empty directory.
	* @param file has been resolved to identify an existing file or empty directory
	* @return true on success, false on failure
	*/
	public boolean deleteAll(FileLocator file) throws IOException;

	/**
	 * Both hash methods take a FileLocator, as the other query methods do. Whether it must be
	 * resolved first is stated only for getFileLength.
	 */
	public byte[] getHashCode(FileLocator file) throws IOException;
	public String getHashCodeSHA(FileLocator file) throws IOException;
	/**
	 * Unlike the deprecated getFileLength, this is the variant to use when the locator has not
	 * been resolved yet.
	 */
	public long queryFileLength(FileLocator file) throws IOException;
	public long queryLastModified(FileLocator file) throws IOException;
	/**
	 * The returned boolean tells whether the timestamp was set. Failures in reaching the file are
	 * reported by IOException.
	 */
	public boolean setLastModified(FileLocator file, long time) throws IOException;

	/**
	* Only supported for files that are already resolved, use {@link #queryFileLength}
	* if this is not the case.
	*/
	@Deprecated
	public long getFileLength(FileLocator file) throws IOException;

	/**
	* Gets an input stream for a resolved file and activates a file lock on
	* the resolved replication directory if fs_replicate is supported.
	* This file lock will be released if the returned stream was closed.
	*/
	public InputStream getInputStream(FileLocator file, int streamKey, int pipeKey) throws IOException;
	/**
	* Gets an input stream for a resolved file and activates a file lock on
	* the resolved replication directory if fs_replicate is supported.
	* This file lock will be released if the returned stream was closed.
	* <p> if the pipeKey is negative and absolute value is > 0 this is
	* interpreted as positive number indicating only to activate compressing
	* if the file size is greater than the specified absolute value. Nothing
	* changes if the specified absolute value is 0.
	*
	* @return file stream for the given FileLocator or a transfer stream (resolved instance) if streamKey == AUTOMATIC_STREAM_TRANSFER
	*/
	public InputStream getLazyInputStream(FileLocator file, int streamKey, int pipeKey) throws IOException;

	/**
	* Gets an output stream for a destination file and activates a file lock on
	* the replication directory to allow the out stream's close method to
	* extract archives and release the file lock if fs_replicate is supported.
	*/
	public OutputStream getOutputStream(FileLocator file, int pipeKey, boolean append, long modified, String expectedSHA1Hex) throws IOException;


	/**
	 * One entry for bulkCopy, describing a source locator and how its data is streamed. It is
	 * Serializable so entries can cross process boundaries. Keep serialVersionUID fixed so
	 * serialized instances stay compatible.
	 */
	public static class BulkCopyElement implements Serializable {
		private static final long serialVersionUID = -3624240589755245263L;

		public FileLocator source;
		/**
		 * streamType, compressionLevel, pipeKey and transferRate carry the per-entry stream
		 * settings that the single-file calls take as separate arguments.
		 */
		public int streamType;
		public int compressionLevel;
		public int pipeKey;
		public long transferRate;

	}

	/**
	 * Takes one BulkCopyElement per source and returns RMIPipe objects. Unlike the other transfer
	 * methods, it declares no IOException.
	 */
	public RMIPipe[] bulkCopy(BulkCopyElement[] bulkCopyElements);

	/**
	* Copies data from src to dst, depends on resolving and the resolved FileLocators.
	* <p>The data has been fully transfered and the destination file is complete on
	* the replication directory when this method returns.
	* <p>In case of move / fs_sync the data has been transfered, the destination
	* file is complete and the source file has been deleted on the source replication
	* directory when this method returns. In case of remote file systems the data
	* is transfered so fast that deleting of source file may return some time
	* after the return of this method (dependens on the presene of a pending
	* input stream of the source file)
	*/
	public void moveOrCopy(FileLocator src,FileLocator dst, boolean fs_sync) throws IOException;
	/**
	* Copies data from src to dst, depends on resolving and the resolved FileLocators.
	* Progress is reported to the optional monitor.
	*/
	public void moveOrCopy(FileLocator src,FileLocator dst, boolean fs_sync, RMIPipe.ProgressMonitor monitor) throws IOException;

	/**
	 * Streams data from here to remote dst, depends in resolved FileLocators.
	 * This method is intended to create remote files.
	 * <p>The file found in dst not should exist already on any replication location.
	 * <p>The data has been fully transfered and the destination file is complete on
	 * the replication directory when this method returns.
	 * @param here an {@link InputStream} containing the file
	 * @param dst remote {@link FileLocator} to be created
	 * @param length length of data to copy
	 * @param monitor optional progress monitor
	 * @throws IOException IO error during copying
	 */
	public void stream(InputStream here, FileLocator dst, long length, RMIPipe.ProgressMonitor monitor) throws IOException;

	/**
	 * Transfers files between the unresolved (remote) file locators (source/dest pairs) efficiently and
	 * in bulk.
	 * <p>This method is intended to copy/move large numbers of small files.
	 * <p>Files to copy between remote repositories are copied locally on the
	 * server preferably.
	 * <p>Source and destination files are identified by their FileLocators sources and dests
	 * at the corresponding indizes.
	 * <p>The FileLocator at the same index of the result will be the resolved FileLocator
	 * of the destination file.
	 * <p>If <code>sync</code> is <code>true</code> the file in the source FileLocator is removed
	 * after it has been transferred.
	 * <p>Directories as destination shouldn't be overwritten. Parent directories should exist on
	 * the destination already too.
	 *
	 * @param srcs sources
	 * @param dests destinations with same indices as the sources respectively
	 * @param sync remove source or not
	 * @param monitor optional progress monitor
	 * @return an array of the resolved destination FileLocators
	 */
	public FileLocator[] remoteBulkCopy(String[] srcs, String[] dests, boolean sync, RMIPipe.ProgressMonitor monitor);

	/**
	 * Declares no IOException, so a file that cannot be reached must be reported through the
	 * return value.
	 */
	public boolean exists(FileLocator file);

}
