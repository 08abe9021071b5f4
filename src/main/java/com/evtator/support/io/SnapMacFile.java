package com.evtator.support.io;

import com.evtator.support.util.ByteArray;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;

/**
 * A file abstraction with support for the Mac OS resource fork stored in a
 * special file. The file "<filename>..RF" in the same directory is interpreted
 * as containing the resource fork of the file.
 *
 * An abstract file should always be open in either data fork or resource fork
 * mode because it does not check the overall structure of the underlying file
 * system, i.e. every call leads to a file system access.
 *
 *
 */
public class SnapMacFile extends AppleDoubleMacFile {

	/**
	 * These two values go into the first two header ints.
	 */
	private static final int Magic = 0x00051600;
	private static final int Version = 0x00020000;

	/**
	 * Creates a Mac file from pathname.
	 *
	 * @param pathname the pathname of the file.
	 */
	public SnapMacFile(String pathname) {
		super(pathname);
	}

	/**
	 * Creates a Mac file from a File.
	 *
	 * @param file the file to create the Mac file from.
	 */
	public SnapMacFile(File file) {
		super(file);
	}

	/**
	 * Creates a Mac file from a fileURL relative to a given context fileURL.
	 *
	 * @param contextFileURL the context fileURL.
	 * @param fileURL file url pathname string.
	 * @throws MalformedURLException if the fileURL is not a well formed file
	 *         URL descriptor.
	 */
	public SnapMacFile(String contextFileURL, String fileURL) throws MalformedURLException {
		super(contextFileURL, fileURL);
	}

	/**
	 * Creates a Mac file from a fileURL relative to a given context fileURL.
	 *
	 * @param contextFileURL the context fileURL.
	 * @param fileURL fileURL pathname string.
	 * @throws MalformedURLException if the fileURL is not a well formed fileURL
	 *         file descriptor.
	 */
	public SnapMacFile(FileURL contextFileURL, String fileURL) throws MalformedURLException {
		super(getPathFromFileURL(contextFileURL.toString(), fileURL));
	}

	/**
	 * Gets the file object for the resource fork file (for reading or writing).
	 *
	 * @param file the file object for the data fork.
	 * @return File the file object for the resource fork.
	 */
	public static File getResourceFile(File file) {
		String name = file.getName();
		String parent = file.getParent();
		if (parent != null) {
			return new File(parent + File.separator + name + "..RF");
		} else {
			return new File(name + "..RF");
		}
	}

	@Override
	protected File getResourceFile() {
		return getResourceFile(this);
	}

	@Override
	protected int getMagic() {
		return Magic;
	}

	/**
	 * Gets an output stream for writing to the resource fork of the file.
	 *
	 * The resource fork is stored in a separate file located in the same
	 * directory as the infile, with a name of <infilename>..RF. This file
	 * contains a short header followed by the typeCreator and forkLen of the
	 * resource fork.
	 *
	 * @return a FileOutputStream for writing to the resource fork.
	 * @throws IOException if an I/O error has occurred.
	 */
	@Override
	public OutputStream getRsrcForkOutputStream() throws IOException {
		// The data file is created first when missing, so the data file and its ..RF file exist
		// together.
		if (!exists())
			createNewFile();
		// The header is 1024 bytes long. The resource fork bytes written by the caller start at
		// offset 1024, which the last entry records.
		ByteArray header = new ByteArray(1024);
		header.setIntAt(0, Magic); // magic
		header.setIntAt(4, Version); // version
		// The six entries take 12 bytes each (id, offset, len) starting at 26, ending at 26 + 6*12
		// = 98. Their data areas are contiguous: 218+32=250, 250+16=266, 266+8=274, 274+4=278,
		// 278+4=282.
		header.setShortAt(24, (short) 6); // number of entries
		header.setIntAt(26, ENTRY_FinderInfo); // id
		header.setIntAt(30, 218); // offset
		header.setIntAt(34, 32); // len
		header.setIntAt(38, ENTRY_FileDatesInfo); // id
		header.setIntAt(42, 250); // offset
		header.setIntAt(46, 16); // len
		header.setIntAt(50, ENTRY_MSDOSFileInfo); // id
		header.setIntAt(54, 266); // offset
		header.setIntAt(58, 8); // len
		header.setIntAt(62, ENTRY_AFPFileInfo); // id
		header.setIntAt(66, 274); // offset
		header.setIntAt(70, 4); // len
		header.setIntAt(74, ENTRY_DirectoryID); // id
		header.setIntAt(78, 278); // offset
		header.setIntAt(82, 4); // len
		header.setIntAt(86, ENTRY_ResourceFork); // id
		header.setIntAt(90, 1024); // offset
		// rsrcForkLen must be set before this call. The length is written up front and not patched
		// later, and the int cast limits it to int range.
		header.setIntAt(94, (int) rsrcForkLen); // len
		// finderInfo lands at 218, the offset recorded for the first entry.
		header.setBytesAt(218, finderInfo.getBytes());
		FileOutputStream out = new FileOutputStream(getResourceFile(this));
		// The caller writes the fork bytes after the header and must close the stream.
		out.write(header.getBytes());
		return out;
	}

	/* (non-Javadoc)
	 * Methods below return SnapMacFile objects instead of File objects. */

	@Override
	public SnapMacFile getParentFile() {
		File parent = getParentFileOrg();
		if (parent == null)
			return null;
		return new SnapMacFile(parent);
	}

	@Override
	public SnapMacFile getChildFile(String fileName) {
		return new SnapMacFile(new File(this, fileName));
	}

	@Override
	public SnapMacFile[] listFiles() {
		File[] files = listFilesOrg();
		if (files == null)
			return null;
		SnapMacFile[] result = new SnapMacFile[files.length];
		for (int i = 0; i < files.length; i++) {
			result[i] = new SnapMacFile(files[i]);
		}
		return result;
	}

	@Override
	public SnapMacFile[] listFiles(FileFilter filter) {
		File[] files = listFilesOrg(filter);
		if (files == null)
			return null;
		SnapMacFile[] result = new SnapMacFile[files.length];
		for (int i = 0; i < files.length; i++) {
			result[i] = new SnapMacFile(files[i]);
		}
		return result;
	}

	@Override
	public SnapMacFile[] listFiles(FilenameFilter filter) {
		File[] files = listFilesOrg(filter);
		if (files == null)
			return null;
		SnapMacFile[] result = new SnapMacFile[files.length];
		for (int i = 0; i < files.length; i++) {
			result[i] = new SnapMacFile(files[i]);
		}
		return result;
	}

	@Override
	public SnapMacFile newFile(String filePath) {
		File file = new File(this, filePath);
		return new SnapMacFile(file);
	}

}
