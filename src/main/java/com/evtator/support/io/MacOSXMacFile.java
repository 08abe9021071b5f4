package com.evtator.support.io;

import com.apple.eio.FileManager;
import com.evtator.support.util.ByteArray;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;

/**
 * A file abstraction with support for the abstract fork file system used by
 * Mac OSX.
 *
 * This class is similar to {@link AppleDoubleMacFile} but makes use of special
 * file i/o supported by Mac OSX for handling resource forks.
 *
 */
public class MacOSXMacFile extends MacFile {

	/**
	 * A class to protect the non-macos file system against linking errors with
	 * non-mac classes.
	 */
	public static class Helper {

		/**
		 * Gets the finder file type and creator for a given file.
		 *
		 * @param path the path to the file.
		 * @param finderInfo the array to receive the type and creator.
		 * @throws IOException if an I/O error has occurred.
		 */
		public static void getTypeCreator(String path, ByteArray finderInfo) throws IOException {
			// Bytes 0 to 3 of finderInfo receive the type and bytes 4 to 7 the creator.
			// setTypeCreator reads back the same offsets, so the two methods must stay in step.
			finderInfo.setIntAt(FInfo_fdType, FileManager.getFileType(path));
			finderInfo.setIntAt(FInfo_fdCreator, FileManager.getFileCreator(path));
		}

		/**
		 * Sets the finder file type and creator for a given file.
		 *
		 * @param path the path to the file.
		 * @param finderInfo the array containing the type and creator.
		 * @throws IOException if an I/O error has occurred.
		 */
		static void setTypeCreator(String path, ByteArray finderInfo) throws IOException {
			// Reads the same offsets 0 and 4 that getTypeCreator writes.
			FileManager.setFileType(path, finderInfo.getIntAt(FInfo_fdType));
			FileManager.setFileCreator(path, finderInfo.getIntAt(FInfo_fdCreator));
		}
	} // End of class Helper

	/**
	 * Creates a Mac file from pathname.
	 *
	 * @param pathname the pathname of the file.
	 */
	public MacOSXMacFile(String pathname) {
		super(pathname);
	}

	/**
	 * Creates a Mac file from a File.
	 *
	 * @param f the file.
	 */
	public MacOSXMacFile(File f) {
		super(f);
	}

	/**
	 * Creates a Mac file from a fileURL relative to a given context fileURL.
	 *
	 * @param contextFileURL the context fileURL.
	 * @param fileURL fileURL pathname string.
	 * @throws MalformedURLException if the fileURL is not a well formed fileURL file
	 * descriptor.
	 */
	public MacOSXMacFile(String contextFileURL, String fileURL) throws MalformedURLException {
		super(contextFileURL, fileURL);
	}

	/**
	 * Creates a Mac file from a fileURL relative to a given context fileURL.
	 *
	 * @param contextFileURL the context fileURL.
	 * @param fileURL fileURL pathname string.
	 * @throws MalformedURLException if the fileURL is not a well formed fileURL file
	 * descriptor.
	 */
	public MacOSXMacFile(FileURL contextFileURL, String fileURL) throws MalformedURLException {
		super(contextFileURL, fileURL);
	}

	/**
	 * Gets an output stream for writing to the data fork of the file.
	 *
	 * @return a FileOutputStream for writing to the data fork.
	 * @throws IOException if an I/O error has occurred.
	 */
	@Override
	public OutputStream getDataForkOutputStream() throws IOException {
		return new FileOutputStream(this);
	}

	/**
	 * Gets an output stream for writing to the resource fork of the file.
	 *
	 * @return a FileOutputStream for writing to the resource fork.
	 * @throws IOException if an I/O error has occurred.
	 */
	@Override
	public OutputStream getRsrcForkOutputStream() throws IOException {
		// The "/..namedfork/rsrc" suffix addresses the resource fork of this same file on Mac OS
		// X, so no separate sidecar file is created.
		return new FileOutputStream(getAbsolutePath() + "/..namedfork/rsrc");
	}

	/**
	 * Gets an input stream for reading from the data fork of the file.
	 *
	 * @return a FileInputStream for reading from the data fork.
	 * @throws IOException if an I/O error has occurred.
	 */
	@Override
	public InputStream getDataForkInputStream() throws IOException {
		if (exists())
			return new FileInputStream(this);
		// A missing file yields null rather than an exception, so callers must check for null.
		return null;
	}

	/**
	 * Gets an input stream for reading from the resource fork of the file.
	 *
	 * @return a FileInputStream for reading from the resource fork.
	 * @throws IOException if an I/O error has occurred.
	 */
	@Override
	public InputStream getRsrcForkInputStream() throws IOException {
		// Returns null when the fork path does not exist, in the same way as the data fork.
		File rsrcFile = new File(getAbsolutePath() + "/..namedfork/rsrc");
		if (rsrcFile.exists())
			return new FileInputStream(rsrcFile);
		return null;
	}

	/**
	 * Reads the file information (length of forks, date, etc.) form the file
	 * system.
	 *
	 * @throws IOException if an I/O error has occurred.
	 */
	@Override
	public void getFileInfo() throws IOException {
		// Fails before any field is touched, so a missing file leaves the previous lengths and
		// dates in place.
		if (!exists())
			throw new FileNotFoundException(getAbsolutePath());
		dataForkLen = length();
		File rsrcFile = new File(getAbsolutePath() + "/..namedfork/rsrc");
		if (rsrcFile.exists())
			rsrcForkLen = rsrcFile.length();
		else
			rsrcForkLen = 0;
		// java.io.File exposes no creation time, so the last-modified time serves for both dates.
		dateCreated = toMacTime(lastModified());
		dateModified = dateCreated;
		// Throwable is caught so that linkage errors from the Mac-only classes also leave
		// finderInfo unchanged instead of failing the whole call.
		try {
			Helper.getTypeCreator(getAbsolutePath(), finderInfo);
		} catch (Throwable ignored) {
		}
	}

	@Override
	public boolean hasFileInfo() {
		// Always true, because getFileInfo reads every value from the file system.
		return true;
	}

	/**
	 * Creates a new empty Mac file and sets the finder type and creator.
	 *
	 * @return True if the named file does not exist and was successfully
	 *         created; false if the named file already exists.
	 * @throws IOException if an I/O error occurred.
	 */
	@Override
	public boolean createNewMacFile() throws IOException {
		// The file must exist before type and creator can be set. They are set even when the file
		// already existed, but the result reflects only whether it was newly created.
		boolean created = createNewFile();
		try {
			Helper.setTypeCreator(getAbsolutePath(), finderInfo);
		} catch (Throwable ignored) {
		}
		return created;
	}

	/* (non-Javadoc)
	 * Methods below return MacOSXMacFile objects instead of File objects. */

	@Override
	public MacOSXMacFile getParentFile() {
		// Wraps the parent in this class so fork handling is kept along the path. A null parent
		// passes through unchanged.
		File parent = getParentFileOrg();
		if (parent == null)
			return null;
		return new MacOSXMacFile(parent);
	}

	@Override
	public MacOSXMacFile getChildFile(String fileName) {
		return new MacOSXMacFile(new File(this, fileName));
	}

	@Override
	public MacOSXMacFile[] listFiles() {
		// A null listing is passed on as null, not turned into an empty array.
		File[] files = listFilesOrg();
		if (files == null)
			return null;
		MacOSXMacFile[] result = new MacOSXMacFile[files.length];
		for (int i = 0; i < files.length; i++) {
			result[i] = new MacOSXMacFile(files[i]);
		}
		return result;
	}

	@Override
	public MacOSXMacFile[] listFiles(FileFilter filter) {
		File[] files = listFilesOrg(filter);
		if (files == null)
			return null;
		MacOSXMacFile[] result = new MacOSXMacFile[files.length];
		for (int i = 0; i < files.length; i++) {
			result[i] = new MacOSXMacFile(files[i]);
		}
		return result;
	}

	@Override
	public MacOSXMacFile[] listFiles(FilenameFilter filter) {
		File[] files = listFilesOrg(filter);
		if (files == null)
			return null;
		MacOSXMacFile[] result = new MacOSXMacFile[files.length];
		for (int i = 0; i < files.length; i++) {
			result[i] = new MacOSXMacFile(files[i]);
		}
		return result;
	}

	@Override
	public MacOSXMacFile newFile(String filePath) {
		File file = new File(this, filePath);
		return new MacOSXMacFile(file);
	}

}
