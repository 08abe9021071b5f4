package com.evtator.support.io.zip;

import com.evtator.support.io.FileLocator;
import com.evtator.support.io.MacFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * ZipContainer can access both internal data from a zip file as well an external data from a folder hierarchy.
 */
public class ZipContainer {

	static final int BUF_SIZE = 64 * 1024;

	protected ZipFile zipFile;
	protected File tmpFile;
	protected File folder;

    /**
     * Keyed by content path; put replaces any earlier content for the same path, so each path maps
     * to at most one content object.
     */
    protected HashMap<String, ZipContent> contents = new HashMap<String, ZipContent>();

	/**
	 * Constructor.
	 */
	public ZipContainer() {
	}

	/**
	 * Constructor.
	 * @param zipFile	zip file
	 */
	public ZipContainer(ZipFile zipFile) {
        // folder stays null here, so getInputStream reads entries from the zip file.
        getZipFileEntries(zipFile);
	}

	/**
	 * Constructor.
	 * @param folder	base folder to be processed
	 * @throws IOException
	 */
	public ZipContainer(File folder) throws IOException {
		this.folder = folder;
		// folder is set before the walk so that getInputStream later resolves content paths
		// relative to it.
		getFolderEntries(folder, folder);
	}

	/**
	 * Both fields are nulled, so a second close does nothing; the temporary file is deleted only
	 * after the zip file that reads from it is closed.
	 */
	public void close() throws IOException {
		if (zipFile != null) {
			zipFile.close();
			zipFile = null;
		}
		if (tmpFile != null) {
			tmpFile.delete();
			tmpFile = null;
		}
	}

	/**
	 * Constructor.
	 * @param fl	FileLocator for the zip file
	 * @throws IOException
	 */
	public ZipContainer(FileLocator fl) throws IOException {
		if (fl.supportsFileAccess()) {
            getZipFileEntries(new ZipFile(fl.getFile()));
		}
		else {
			// no direct file access: copy the data to a temporary file first
			tmpFile = File.createTempFile("zip", ".zip");
			try (FileOutputStream out = new FileOutputStream(tmpFile);
					InputStream in = fl.getInputStream(0, 0)) {
				byte[] buf = new byte[BUF_SIZE];
				int count;
				while ((count = in.read(buf)) > 0) {
					out.write(buf, 0, count);
				}
			}
			catch (IOException e) {
				tmpFile.delete();
				tmpFile = null;
				throw e;
			}
            // tmpFile must outlive this constructor because the ZipFile reads from it until
            // close().
            getZipFileEntries(new ZipFile(tmpFile));
		}
	}

	/**
	 * Gets zip file entries
	 * @param zipFile	zip file
	 */
	private void getZipFileEntries(ZipFile zipFile) {
		this.zipFile = zipFile;

		// Every entry becomes a content, directory entries included.
		Enumeration<? extends ZipEntry> files = zipFile.entries();
		while (files.hasMoreElements()) {
			ZipEntry zipEntry = (ZipEntry)files.nextElement();
			String contentPath = zipEntry.getName();

			ZipContent content = new ZipContent(this, contentPath);
			contents.put(contentPath, content);
		}
	}

	/**
	 * Gets folder entries.
	 * @param folder 	base folder
	 * @param file		current file
	 * @throws IOException
	 */
	private void getFolderEntries(File folder, File file) throws IOException {
		if (file.isFile()) {
System.out.println("file: " + file);
			String folderPath = folder.getAbsolutePath();
			String contentPath = file.getAbsolutePath();
			if (!contentPath.startsWith(folderPath)) {
				throw new IllegalArgumentException("internal error, file path prefix mismatch: " + contentPath + ", " + folderPath);
			}
			// The +1 drops the separator after the base folder, e.g. folder /a/b and file
			// /a/b/c/d.txt give "c/d.txt"; paths keep the platform separator.
			contentPath = contentPath.substring(folderPath.length() + 1);
			ZipContent content;
if ((file instanceof MacFile)) {
System.out.println("mac file: " + file);
	content = new ZipContentMacFile(this, contentPath, (MacFile)file );
}
else {
			content = new ZipContent(this, contentPath);
}
			contents.put(contentPath, content);
		}
		else {
System.out.println("dir: " + file);
			File[] childs = file.listFiles();
			for (File f: childs) {
				getFolderEntries(folder, f);
			}
		}
	}


	public ZipContent getContent(String contentPath) {
		return contents.get(contentPath);
	}

	/**
	 * Gets content by content path, with type conversion
	 * @param contentPath			content path
	 * @return						type converted content
	 */
	@SuppressWarnings("unchecked")
	public <T extends ZipContent> T getContent(Class<T> cl, String contentPath) {
		ZipContent content = contents.get(contentPath);
		if (content == null) {
			return null;
		}
		// Content that already is the requested type, or a subtype of it, is returned without
		// conversion.
		if (cl.isAssignableFrom(content.getClass())) {
			return (T)content;
		}
		// Only a plain ZipContent can be converted; a content that already has a specific type is
		// never rewrapped.
		if (content.getClass() != ZipContent.class) {
			throw new IllegalArgumentException("cannot convert, already specific type: " + contentPath + ": " + content.getClass());
		}
		try {
			// Needs a public constructor taking a ZipContent. The converted object replaces the
			// plain one, so later lookups return the typed content.
			Constructor<T> constr = cl.getConstructor(ZipContent.class);
			T typedContent= constr.newInstance(content);
			contents.put(contentPath, typedContent);
			return typedContent;
		}
		catch (Throwable e) {
			Throwable error = e;
			// Unwrap so the message and cause are the constructor's own exception.
			if (error instanceof InvocationTargetException) {
				error = error.getCause();
			}
			IllegalArgumentException argX = new IllegalArgumentException(error.getMessage());
			argX.initCause(error);
			throw argX;
		}
	}

	/**
	 * Adds content under its own path.
	 * @param content			content
	 */
	public void addContent(ZipContent content) {
		contents.put(content.contentPath, content);
	}

	/**
	 * Creates content for a path, with type support.
	 * @param contentPath		content path
	 * @return 					typed content
	 */
	public <T extends ZipContent> T createContent(Class<T> cl, String contentPath) {
		try {
			Constructor<T> constr = cl.getConstructor(ZipContent.class);
			// Any content already stored under this path is replaced.
			T typedContent = constr.newInstance(new ZipContent(this, contentPath));
			contents.put(contentPath, typedContent);
			return typedContent;
		}
		catch (Exception e) {
			IllegalArgumentException argX = new IllegalArgumentException(e.getMessage());
			argX.initCause(e);
			throw argX;
		}
	}

	/**
	 * Gets input stream for raw data.
	 * @param contentPath		content path
	 * @return					stream, if any
	 * @throws IOException
	 */
	public InputStream getInputStream(String contentPath) throws IOException {
		if (folder != null) {
			// Folder mode opens the file even if it is not listed in contents. A missing file
			// throws FileNotFoundException, while a missing zip entry below returns null.
			File file = new File(folder, contentPath);
			return new FileInputStream(file);
		}
		else {
			ZipEntry zipEntry = zipFile.getEntry(contentPath);
			if (zipEntry == null) {
				return null;
			}
			return zipFile.getInputStream(zipEntry);
		}
	}

	/**
	 * Writes data to a file.
	 * @param file				file
	 * @throws IOException
	 */
	public void writeTo(File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		ZipOutputStream zipOut = new ZipOutputStream(out);
		try {
			// Entries are written in HashMap iteration order, not in the order they were read.
			for (ZipContent content: contents.values()) {
				content.writeZip(zipOut);
			}
		}
		finally {
			// Closing the ZipOutputStream also closes the FileOutputStream beneath it.
			zipOut.close();
		}
	}

	/**
	 * Writes data to an OutputStream.
	 * @param out				stream
	 * @throws IOException
	 */
	public void writeTo(OutputStream out) throws IOException {
		ZipOutputStream zipOut = new ZipOutputStream(out);
		for (ZipContent content: contents.values()) {
			content.writeZip(zipOut);
		}
		// This also closes the caller's stream.
		zipOut.close();
	}

	/**
	 * Export to a folder and all its subfolders.
	 * @param folder			base folder
	 * @throws IOException
	 */
	public void exportTo(File folder) throws IOException {
		for (ZipContent content: contents.values()) {
		    // Entries below __MACOSX are skipped because ZipContentMacFile reads them as part of
		    // the main file.
		    if (content.contentPath.startsWith("__MACOSX")) {
		        continue;
		    }
		    // Every path is checked before it is written, so a path resolving outside the folder
		    // aborts the export with IOException. Entries written before that remain.
		    checkInsideFolder(folder, content.contentPath);
		    // A directory entry creates the directory.
		    if (content.contentPath.endsWith("/")) {
		        new File(folder, content.contentPath).mkdirs();
		        continue;
		    }
		    // Plain contents are wrapped so that the data and the __MACOSX entry are both copied
		    // through MacFile.
		    if ((folder instanceof MacFile) && (content.getClass() == ZipContent.class)) {
		    	System.out.println("mode MacFile 1 " + content.contentPath);
		        MacFile mFolder = (MacFile) folder;
		        ZipContentMacFile mContent = new ZipContentMacFile(content);
		        MacFile mFile = mFolder.newFile(content.contentPath);
	            mFile.copyFrom(mContent.getMacFile());
		        continue;
		    }
		    if ((folder instanceof MacFile) && (content.getClass() == ZipContentMacFile.class)) {
                System.out.println("mode MacFile 2 " + content.contentPath);
                MacFile mFolder = (MacFile) folder;
                ZipContentMacFile mContent = (ZipContentMacFile) content;
                MacFile mFile = mFolder.newFile(content.contentPath);
                mFile.copyFrom(mContent.getMacFile());
                continue;
            }

            File file = new File(folder, content.contentPath);
			// Creates the intermediate folders needed for nested content paths.
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				content.write(out);
			}
			finally {
				out.close();
			}
		}
	}

	/**
	 * Ensures that a content path resolves to a location below the given folder.
	 * @param folder			base folder
	 * @param contentPath		content path
	 * @throws IOException
	 */
	private static void checkInsideFolder(File folder, String contentPath) throws IOException {
		String base = folder.getCanonicalPath();
		// The trailing separator keeps a sibling such as /out2 from passing as inside /out.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		String target = new File(folder, contentPath).getCanonicalPath();
		if (!target.startsWith(base)) {
			throw new IOException("content path outside of target folder: " + contentPath);
		}
	}

}
