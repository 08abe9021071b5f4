package com.evtator.support.io;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.net.MalformedURLException;

/**
 * A plain file.
 *
 *
 */
public class PlainFile extends FileBase {

	/**
	 * Creates a plain file from pathname.
	 *
	 * @param pathname the pathname of the file.
	 */
	public PlainFile(String pathname) {
		super(pathname);
	}

	/**
	 * Creates a plain file from a File.
	 *
	 * @param f the file.
	 */
	public PlainFile(File f) {
		// The path is made absolute, so a relative File is resolved against the current working
		// directory.
		this(f.getAbsolutePath());
	}

	/**
	 * Creates a plain file from a fileURL relative to a given context fileURL.
	 *
	 * @param contextFileURL the context fileURL.
	 * @param fileURL fileURL pathname string.
	 * @throws MalformedURLException if the fileURL is not a well formed fileURL
	 *         file descriptor.
	 */
	public PlainFile(String contextFileURL, String fileURL) throws MalformedURLException {
		super(getPathFromFileURL(contextFileURL, fileURL));
	}

	/**
	 * Creates a plain file from a fileURL relative to a given context fileURL.
	 *
	 * @param contextFileURL the context fileURL.
	 * @param fileURL fileURL pathname string.
	 * @throws MalformedURLException if the fileURL is not a well formed fileURL
	 *         file descriptor.
	 */
	public PlainFile(FileURL contextFileURL, String fileURL) throws MalformedURLException {
		// Uses the string form so both URL constructors resolve in the same way.
		super(getPathFromFileURL(contextFileURL.toString(), fileURL));
	}

	/* (non-Javadoc)
	 * Methods below return PlainFile objects instead of File objects. */

	@Override
	public PlainFile getParentFile() {
		File parent = getParentFileOrg();
		if (parent == null)
			return null;
		return new PlainFile(parent);
	}

	@Override
	public FileBase getChildFile(String fileName) {
		return new PlainFile(new File(this, fileName));
	}

	@Override
	public PlainFile[] listFiles() {
		// A null listing is passed on as null, not turned into an empty array.
		File[] files = listFilesOrg();
		if (files == null)
			return null;
		PlainFile[] result = new PlainFile[files.length];
		for (int i = 0; i < files.length; i++) {
			result[i] = new PlainFile(files[i]);
		}
		return result;
	}

	@Override
	public PlainFile[] listFiles(FileFilter filter) {
		File[] files = listFilesOrg(filter);
		if (files == null)
			return null;
		PlainFile[] result = new PlainFile[files.length];
		for (int i = 0; i < files.length; i++) {
			result[i] = new PlainFile(files[i]);
		}
		return result;
	}

	@Override
	public PlainFile[] listFiles(FilenameFilter filter) {
		File[] files = listFilesOrg(filter);
		if (files == null)
			return null;
		PlainFile[] result = new PlainFile[files.length];
		for (int i = 0; i < files.length; i++) {
			result[i] = new PlainFile(files[i]);
		}
		return result;
	}

	@Override
	public PlainFile newFile(String filePath) {
		// filePath is resolved with this file as the parent directory, as java.io.File(File,
		// String) does.
		File file = new File(this, filePath);
		return new PlainFile(file);
	}

}
