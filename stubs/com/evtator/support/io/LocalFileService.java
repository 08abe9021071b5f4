/*
 * Stand-in for the product's file server (FileService), which is not part of this library.
 * It maps each file system name to a local folder and serves every FileLocator call from there.
 */
package com.evtator.support.io;

import com.evtator.support.rmi.RMIPipe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * A FileService on local folders: {@link #addFileSystem} names a folder, {@link #get(String, String)}
 * hands out locators on it that are already resolved as local files.
 */
public class LocalFileService implements FileService {

	private static final int BUF_SIZE = 65536;

	private final String serverName;
	private final Map<String, File> fileSystems = new HashMap<String, File>();
	private String defaultFsName;

	public LocalFileService(String serverName) {
		this.serverName = serverName;
	}

	/** Maps fsName to a local folder; the first one added is the default file system. */
	public void addFileSystem(String fsName, File folder) {
		fileSystems.put(fsName, folder.getAbsoluteFile());
		if (defaultFsName == null) defaultFsName = fsName;
	}

	private String fsURL(String fsName) throws IOException {
		File folder = fileSystems.get(fsName);
		if (folder == null) throw new FileNotFoundException("unknown file system: " + fsName);
		return new PlainFile(folder).toURLString() + (folder.isDirectory() ? "" : "/");
	}

	@Override
	public String getServerName() {
		return serverName;
	}

	@Override
	public FileBase getFile(int repl, File file) throws IOException {
		return getFile(repl, new PlainFile(file).toURLString(), null);
	}

	@Override
	public FileBase getFile(int repl, String fsName, String fsRelPath) throws IOException {
		switch (repl) {
		case FileBase.TYPE_PLAIN: return new PlainFile(fsName, fsRelPath);
		case FileBase.TYPE_MACOSX_MACFILE: return new MacOSXMacFile(fsName, fsRelPath);
		case FileBase.TYPE_WIN_MACFILE: return new WinMacFile(fsName, fsRelPath);
		case FileBase.TYPE_ETHERSHARE_MACFILE: return new EtherShareMacFile(fsName, fsRelPath);
		case FileBase.TYPE_APPLEDOUBLE_MACFILE: return new AppleDoubleMacFile(fsName, fsRelPath);
		case FileBase.TYPE_SNAP_MACFILE: return new SnapMacFile(fsName, fsRelPath);
		default: return new MacFile(fsName, fsRelPath);
		}
	}

	@Override
	public FileLocator get(String fsName, String fsRelPath) throws IOException {
		return get(fsName, null, fsRelPath);
	}

	@Override
	public FileLocator get(String fsName, String fsReplId, String fsRelPath) throws IOException {
		FileLocator locator = new FileLocator(serverName, fsName, fsReplId, fsRelPath, FileBase.TYPE_PLAIN);
		resolve(locator);
		return locator;
	}

	@Override
	public FileLocator getByFsKey(String fsName, String fsKey, String fsRelPath) throws IOException {
		return get(fsName, fsRelPath);
	}

	@Override
	public FileLocator get(int fileType, String fsName, String fsRelPath) throws IOException {
		FileLocator locator = new FileLocator(serverName, fsName, null, fsRelPath, fileType);
		resolve(locator);
		return locator;
	}

	@Override
	public FileLocator get(String fsRelPath) throws IOException {
		return get(defaultFsName, fsRelPath);
	}

	@Override
	public FileLocator[] get(String fsName, String[] fsRelPath, String[] fsReplId) throws IOException {
		FileLocator[] result = new FileLocator[fsRelPath.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = get(fsName, fsReplId != null ? fsReplId[i] : null, fsRelPath[i]);
		}
		return result;
	}

	@Override
	public void resolve(FileLocator fileLocator) throws IOException {
		fileLocator.setAsLocal(this, fsURL(fileLocator.getFsName()));
	}

	@Override
	public FileLocator resolveUseLocalRepl(FileLocator fileLocator) throws IOException {
		resolve(fileLocator);
		return fileLocator;
	}

	/** The local file of a locator, resolving it first when it came from elsewhere. */
	private FileBase file(FileLocator locator) throws IOException {
		if (!locator.supportsFileAccess()) resolve(locator);
		return locator.getFile();
	}

	@Override
	public boolean delete(FileLocator file) throws IOException {
		return file(file).delete();
	}

	@Override
	public boolean deleteAll(FileLocator file) throws IOException {
		return file(file).deleteAll();
	}

	@Override
	public byte[] getHashCode(FileLocator file) throws IOException {
		try (InputStream in = new LazyOpenFileInputStream(file(file))) {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] b = new byte[BUF_SIZE];
			for (int count; (count = in.read(b)) > 0;) {
				digest.update(b, 0, count);
			}
			return digest.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	@Override
	public String getHashCodeSHA(FileLocator file) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (byte b : getHashCode(file)) {
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}

	@Override
	public long queryFileLength(FileLocator file) throws IOException {
		FileBase f = file(file);
		return f.exists() ? f.length() : -1;
	}

	@Override
	public long queryLastModified(FileLocator file) throws IOException {
		return file(file).lastModified();
	}

	@Override
	public boolean setLastModified(FileLocator file, long time) throws IOException {
		return file(file).setLastModified(time);
	}

	@Override
	@Deprecated
	public long getFileLength(FileLocator file) throws IOException {
		return queryFileLength(file);
	}

	@Override
	public InputStream getInputStream(FileLocator file, int streamKey, int pipeKey) throws IOException {
		file(file);
		return file.getLocalInputStream(streamKey, pipeKey, false, BUF_SIZE);
	}

	@Override
	public InputStream getLazyInputStream(FileLocator file, int streamKey, int pipeKey) throws IOException {
		return getInputStream(file, streamKey, pipeKey);
	}

	/**
	 * FileLocator.getOutputStream hands its stream type, compressed flag and size in the places
	 * of pipeKey, append and modified; they are read as it hands them.
	 */
	@Override
	public OutputStream getOutputStream(FileLocator file, int pipeKey, boolean append, long modified, String expectedSHA1Hex) throws IOException {
		file(file);
		return file.getLocalOutputStream(pipeKey, append, modified);
	}

	@Override
	public RMIPipe[] bulkCopy(BulkCopyElement[] bulkCopyElements) {
		throw new UnsupportedOperationException("no remote pipes in the local file service");
	}

	@Override
	public void moveOrCopy(FileLocator src, FileLocator dst, boolean fs_sync) throws IOException {
		moveOrCopy(src, dst, fs_sync, null);
	}

	@Override
	public void moveOrCopy(FileLocator src, FileLocator dst, boolean fs_sync, RMIPipe.ProgressMonitor monitor) throws IOException {
		FileLocatorUtilities.streamCopy(src, dst, fs_sync, monitor);
	}

	@Override
	public void stream(InputStream here, FileLocator dst, long length, RMIPipe.ProgressMonitor monitor) throws IOException {
		FileLocatorUtilities.stream(here, dst, FileLocator.STANDARD_FILE, length, monitor);
	}

	@Override
	public FileLocator[] remoteBulkCopy(String[] srcs, String[] dests, boolean sync, RMIPipe.ProgressMonitor monitor) {
		throw new UnsupportedOperationException("no remote file systems in the local file service");
	}

	@Override
	public boolean exists(FileLocator file) {
		try {
			return file(file).exists();
		} catch (IOException e) {
			return false;
		}
	}
}
