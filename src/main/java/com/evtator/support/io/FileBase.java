/*
 * Common base for the program's file kinds, built on FileURL as a java.io.File subclass. It maps
 * type names to numeric codes and layers checked copy, rename, rename-or-copy, directory creation
 * and recursive delete over the plain File operations. Subclasses return their own type from the
 * abstract navigation and factory methods, and reach the inherited File versions through the
 * protected *Org methods. Because copyFrom and renameFrom call getParentFile().makeDirs(), a
 * subclass's directory handling also applies to the target's parent.
 */
package com.evtator.support.io;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Hashtable;

public abstract class FileBase extends FileURL
{
	public static final int TYPE_PLAIN = 0; // ~FILE_TYPE_ENUM
	/**
	 * @deprecated
	 */
	@Deprecated
	public static final int TYPE_MACOS_MACFILE = 1; // ~FILE_TYPE_ENUM
	public static final int TYPE_MACOSX_MACFILE = 2; // ~FILE_TYPE_ENUM
	public static final int TYPE_WIN_MACFILE = 3; // ~FILE_TYPE_ENUM
	public static final int TYPE_ETHERSHARE_MACFILE = 4; // ~FILE_TYPE_ENUM
	public static final int TYPE_APPLEDOUBLE_MACFILE = 5; // ~FILE_TYPE_ENUM
	public static final int TYPE_SNAP_MACFILE = 6; // ~FILE_TYPE_ENUM
	
	public static final String NAME_PLAIN = "plain"; // ~FILE_TYPE_NAME
	/**
	 * @deprecated
	 */
	@Deprecated
	public static final String NAME_MACOS_MACFILE = "macos"; // ~FILE_TYPE_NAME
	public static final String NAME_MACOSX_MACFILE = "macosx"; // ~FILE_TYPE_NAME
	public static final String NAME_WIN_MACFILE = "windows"; // ~FILE_TYPE_NAME
	public static final String NAME_ETHERSHARE_MACFILE = "ethershare"; // ~FILE_TYPE_NAME
	public static final String NAME_APPLEDOUBLE_MACFILE = "appledouble"; // ~FILE_TYPE_NAME
	public static final String NAME_SNAP_MACFILE = "snap"; // ~FILE_TYPE_NAME
	
	// Note: when adding a new TYPE/NAME add it to this map also 
	public static final Hashtable<String, Integer> NAME_MAP = new Hashtable<String, Integer>();
	static {
		NAME_MAP.put(NAME_PLAIN, new Integer(TYPE_PLAIN));
		NAME_MAP.put(NAME_MACOS_MACFILE, new Integer(TYPE_MACOS_MACFILE));
		NAME_MAP.put(NAME_MACOSX_MACFILE, new Integer(TYPE_MACOSX_MACFILE));
		NAME_MAP.put(NAME_WIN_MACFILE, new Integer(TYPE_WIN_MACFILE));
		NAME_MAP.put(NAME_ETHERSHARE_MACFILE, new Integer(TYPE_ETHERSHARE_MACFILE));
		NAME_MAP.put(NAME_APPLEDOUBLE_MACFILE, new Integer(TYPE_APPLEDOUBLE_MACFILE));
		NAME_MAP.put(NAME_SNAP_MACFILE, new Integer(TYPE_SNAP_MACFILE));
	}

	/**
	 * Get type by name.
	 */
	public static int getType(String name) throws IOException
	{
		// Hashtable rejects null keys, so a null name raises NullPointerException instead of the
		// IOException for unknown names.
		Integer type = NAME_MAP.get(name);
		if (type != null)
			return type.intValue();
		else 
			throw new IOException("unknown file type: " + name);
	}
	
	/**
	 * Get a value whether the type is a MacFile type.
	 */
	public static boolean isMacFile(int type)
	{
		// Every code other than TYPE_PLAIN counts, including values with no constant, e.g. 99
		// gives true.
		return type != TYPE_PLAIN;
	}

	protected FileBase(String pathname)
	{
			super(pathname);
	}

	protected FileBase(File f)
	{
			this(f.getAbsolutePath());
	}

	protected FileBase(String contextFileURL, String fileURL) throws MalformedURLException
	{
		super(getPathFromFileURL(contextFileURL, fileURL));
	}

	protected FileBase(FileURL contextFileURL, String fileURL) throws MalformedURLException
	{
		super(getPathFromFileURL(contextFileURL.toString(), fileURL));
	}

	public void copyFrom(FileBase srcFile) throws IOException
	{
		// Comparing canonical paths catches the same file reached through different spellings or
		// links. Opening the output on the source would truncate it before it is read.
		if (this.getCanonicalPath().equals(srcFile.getCanonicalPath()))
			throw new IOException("cannot copy to itself: "+ this.getCanonicalPath());

		InputStream in = null;
		OutputStream out = null;
		FileBase parentDir = getParentFile();
		if (parentDir != null)
			parentDir.makeDirs();
		try {
			in = new FileInputStream(srcFile);
			out = new FileOutputStream(this);
			// Only the plain byte content is copied, in 32 KB chunks; read returns -1 at end of
			// stream.
			byte[] b = new byte[32768];
			int count;
			while ((count = in.read(b)) >= 0)
				out.write(b, 0, count);
			out.flush();
		} finally {
			if (in != null) in.close();
			if (out != null) out.close();
		}
	}
	public void renameFrom(FileBase srcFile) throws IOException
	{
		if (this.getCanonicalPath().equals(srcFile.getCanonicalPath()))
			throw new IOException("cannot rename to itself: "+ this.getCanonicalPath());

		FileBase parentDir = getParentFile();
		if (parentDir != null)
			parentDir.makeDirs();
		// renameTo here forwards to renameToOrg, and a false result becomes the IOException that
		// renameFromOrCopy relies on.
		if (!srcFile.renameTo(this))
			throw new IOException("Can't rename (or move) file " + srcFile + " to " + this);
	}

	/**
	 * Falls back to copying whenever renameFrom throws, then carries over the modification time
	 * and deletes the source. A same-path call fails in copyFrom too, so its IOException still
	 * reaches the caller.
	 */
	public void renameFromOrCopy(FileBase srcFile) throws IOException
	{
		try {
			renameFrom(srcFile);
		}
		catch (IOException e) {
			copyFrom(srcFile);
			setLastModified(srcFile.lastModified()); // preserve modified time
			srcFile.delete();
		}
	}

	/**
	 * mkdirs also returns false when the directory appeared in between, so existence is rechecked
	 * before a second attempt. An existing non-directory path always throws.
	 */
	public void makeDirs() throws IOException
	{
		if (!exists())
		{
			// if the first attempt fails, retry once before giving up
			if (!mkdirs() && !exists())
				if (!mkdirs() && !(exists() && isDirectory()))
					throw new IOException("Can't create directory: " + getAbsolutePath());
		}
		else
		{
			if (!isDirectory())
				throw new IOException("Can't create directory (not a directory): " + getAbsolutePath());
		}
	}

	/**
	 * Delete recursive.
	 */
	public static boolean deleteAll(File dest)
	{
		// Children go first, so the directory is empty when it is removed. The result reflects
		// only the top-level delete.
		if (dest.isDirectory())
		{
			File[] files = dest.listFiles();
			if (files != null)
			{
				for (int i = 0; i < files.length; i++)
					deleteAll(files[i]);
			}
		}
		return dest.delete();
	}
	/**
	 * Delete recursive.
	 */
	public static void deleteAllOnExit(File dest)
	{
		if (dest.isDirectory())
		{
			File[] files = dest.listFiles();
			if (files != null)
			{
				for (int i = 0; i < files.length; i++)
					deleteAllOnExit(files[i]);
			}
		}
		dest.deleteOnExit();
	}
	
	/**
	 * A path that is already gone is not an error. The first entry that exists but cannot be
	 * deleted raises an IOException and stops the walk.
	 */
	public static void deleteAllEx(File dest) throws IOException {
		
		if (dest.isDirectory()) {
			File[] files = dest.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++)
					deleteAllEx(files[i]);
			}
		}
		
		if(dest.exists()) {
			if (!dest.delete()) {
				throw new IOException("Cannot delete file " + dest);
			}
		}
	}

	/**
	 * Delete recursive.
	 */
	public final void deleteAllOnExit()
	{
		deleteAllOnExit(this);
	}

	/**
	 * Delete recursive.
	 */
	public final boolean deleteAll()
	{
		return deleteAll(this);
	}
	
	/**
	 * Delete recursive and throw exception if deletion fails.
	 * @throws IOException in the deletion fails.
	 */
	public final void deleteAllEx() throws IOException
	{
		deleteAllEx(this);
	}

	public abstract FileBase getParentFile();

	public abstract FileBase getChildFile(String fileName);

	public abstract FileBase[] listFiles();

	public abstract FileBase[] listFiles(FileFilter filter);

	public abstract FileBase[] listFiles(FilenameFilter filter);

	public abstract FileBase newFile(String filePath);

	public boolean delete() {
		return super.deleteOrg();
	}
	
	/**
	 * A missing file is accepted silently. delete dispatches to any subclass override, so
	 * EtherShareMacFile also removes its sidecar here.
	 */
	public void deleteEx() throws IOException 
	{
		if (exists())
		{
			if (!delete()) {
				throw new IOException("Cannot delete file " + this);
			}
		}
	}

	public boolean createNewFile() throws IOException {
		return super.createNewFileOrg();
	}

	public boolean mkdir() {
		return super.mkdirOrg();
	}

	public boolean mkdirs() {
		return super.mkdirsOrg();
	}

	/* (non-Javadoc)
	 * @deprecated Use {@link #renameFrom(FileBase)} or {@link #renameFromOrCopy(FileBase)} instead.
	 */
	@Deprecated
	public boolean renameTo(File dest) {
		return super.renameToOrg(dest);
	}

	/**
	 * Method needed for the implementing classes to access the inherited getParentFile() through 
	 * super.
	 */
	protected File getParentFileOrg()
	{
		return super.getParentFile();
	}
	
	/**
	 * Method needed for the implementing classes to access the inherited listFiles() through 
	 * super.
	 */
	protected File [] listFilesOrg()
	{
		return super.listFiles();
	}

	/**
	 * Method needed for the implementing classes to access the inherited listFiles(FileFilter) through 
	 * super.
	 */
	protected File [] listFilesOrg(FileFilter filter)
	{
		return super.listFiles(filter);
	}

	/**
	 * Method needed for the implementing classes to access the inherited listFiles(FilenameFilter) through 
	 * super.
	 */
	protected File [] listFilesOrg(FilenameFilter filter)
	{
		return super.listFiles(filter);
	}
	
}
