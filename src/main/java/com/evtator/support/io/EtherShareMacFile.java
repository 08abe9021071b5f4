/*
 * Stores a Mac-style file as a plain data file plus a sidecar in a sibling ".rsrc" folder. The
 * sidecar holds a 512-byte header (magic, version, creation time, type and creator codes) followed
 * by the resource fork bytes. putFileInfo writes that header and getFileInfo reads it back into
 * the inherited fields, while the fork streams skip or rewrite it so callers see only fork data.
 * Navigation and listing methods wrap their results in this class, so the sidecar handling carries
 * over to related paths.
 */
package com.evtator.support.io;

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
import java.io.RandomAccessFile;
import java.net.MalformedURLException;

public class EtherShareMacFile extends MacFile {

	protected final static short Version = 0x102;
	/**
	 * Stored at header offset 0; readers reject a sidecar whose first four bytes hold any other
	 * value.
	 */
	protected final static int Magic = 57151635;
	
	public EtherShareMacFile(String pathname) {
		super(pathname);
	}

	public EtherShareMacFile(File file) {
		super(file);
	}

	public EtherShareMacFile(String contextFileURL, String fileURL) throws MalformedURLException {
		super(contextFileURL, fileURL);
	}

	public EtherShareMacFile(FileURL contextFileURL, String fileURL) throws MalformedURLException {
		super(getPathFromFileURL(contextFileURL.toString(), fileURL));
	}

	/**
	 * Inserts ".rsrc" between parent and name, e.g. "/a/b.txt" gives "/a/.rsrc/b.txt" and a bare
	 * "b.txt" gives ".rsrc/b.txt".
	 */
	public static File getResourceFile(File file)
	{
		String base = file.getName();
		String parent = file.getParent();
		if (parent != null)
			return new File(parent + File.separator + ".rsrc" + File.separator + base);
		else
			return new File(".rsrc" + File.separator + base);
	}

	public OutputStream getDataForkOutputStream() throws IOException
	{
		return new FileOutputStream(this);
	}

	/**
	 * Reads the existing header and checks its magic, so putFileInfo must have run first. It then
	 * reopens the sidecar for writing, which truncates it, and writes the header back so the
	 * caller's bytes land after offset 512.
	 */
	public OutputStream getRsrcForkOutputStream() throws IOException
	{
		if (!exists())
			createNewFile();
		
		FileInputStream rsrcIn = new FileInputStream(getResourceFile(this));
		ByteArray header = new ByteArray(512);
		rsrcIn.read(header.getBytes());
		rsrcIn.close();

		if (header.getIntAt(0) != Magic)
			throw new IOException("Resource header check failed (does not contain magic number)");

		FileOutputStream out = new FileOutputStream(getResourceFile(this));
		out.write(header.getBytes());
		return out;
	}
	
	public InputStream getDataForkInputStream() throws IOException
	{
		if (exists())
			return new FileInputStream(this);
		else 
			return null;
	}

	/**
	 * Skips the 512-byte header so the caller reads only fork data. Returns null when there is no
	 * sidecar, and rejects the file when fewer than 64 bytes were reported skipped.
	 */
	public InputStream getRsrcForkInputStream() throws IOException
	{
		File rsrcFile = getResourceFile(this); 
		if (rsrcFile.exists())
		{
			FileInputStream in = new FileInputStream(rsrcFile);
			long len = in.skip(512);
			if (len < 64) // should at least be 64 (= header)...
			{
				in.close();
				throw new IOException("Resource header does not contain expected 64 bytes");
			}

			return in;
		} else 
		{
			return null;
		}
	}
	
	/**
	 * The resource fork length is the sidecar length minus the header, clamped at zero, so 600
	 * bytes gives 88 and 100 gives 0. Type and creator come from offsets 32 and 36, and creation
	 * time from offset 24. Without a sidecar these fields keep their previous values.
	 */
	public void getFileInfo() throws IOException
	{
		if (!exists())
			throw new FileNotFoundException(this.getAbsolutePath());

		dataForkLen = length();
		
		File rsrcFile = getResourceFile(this); 
		if (rsrcFile.exists())
		{
			rsrcForkLen = rsrcFile.length() - 512;
			if (rsrcForkLen < 0)
				rsrcForkLen = 0;
			FileInputStream in = new FileInputStream(rsrcFile);
			ByteArray header = new ByteArray(512);
			in.read(header.getBytes());
			in.close();

			if (header.getIntAt(0) != Magic)
				throw new IOException("Resource header check failed (does not contain magic number)");

			finderInfo.setBytesAt(FInfo_fdType, header.getBytesAt(32, 4));
			finderInfo.setBytesAt(FInfo_fdCreator, header.getBytesAt(36, 4));

			dateCreated = toMacTime(header.getIntAt(24));
		}
	}

	public boolean hasFileInfo()
	{
		return getResourceFile(this).exists();
	}

	public boolean createNewMacFile() throws IOException
	{
		boolean created = createNewFile();
		putFileInfo();
		return created;
	}

	public void postCreateNewMacFile() throws IOException
	{
	}

	/**
	 * Bytes not set below stay zero in the written header.
	 */
	public void putFileInfo() throws IOException
	{
		ByteArray header = new ByteArray(512);
		header.setIntAt(0, Magic);
		header.setShortAt(8, Version);
		header.setBytesAt(32, finderInfo.getBytesAt(FInfo_fdType, 4));
		header.setBytesAt(36, finderInfo.getBytesAt(FInfo_fdCreator, 4));
		header.setIntAt(24, (int)fromMacTime(dateCreated));

		File rsrcFile = getResourceFile(this); 
		rsrcFile.getParentFile().mkdir();
		// Writing at offset 0 through RandomAccessFile replaces only the first 512 bytes, so fork
		// data already stored after the header survives.
		RandomAccessFile rFile = new RandomAccessFile(rsrcFile, "rw");
		rFile.seek(0);
		rFile.write(header.getBytes());
		rFile.close();
	}
	
	/**
	 * Ancestors are created first, and then this directory's header is written into the parent's
	 * ".rsrc". After that the directory itself is created, along with its own ".rsrc" folder to
	 * hold the headers of entries made inside it.
	 */
	public void makeDirs() throws IOException
	{
		if (!exists())
		{
			FileBase parent = getParentFile();
			if (parent == null)
				throw new IOException("Can't create directory: " + this);
			parent.makeDirs();
			EtherShareMacFile parentES = new EtherShareMacFile(this);
			parentES.putFileInfo();
			
			if (!mkdir())
				throw new IOException("Can't create directory: " + this);
			FileBase rsrcDir = getChildFile(".rsrc");
			if (!rsrcDir.mkdir())
				throw new IOException("Can't create directory: " + rsrcDir);
		} else
		{
			if (!isDirectory())
				throw new IOException("Can't create directory (not a directory): " + this);
			
		}
	}

	/**
	 * Copies type, creator, lengths and dates from the source and writes this file's header before
	 * the fork copy, which lets getRsrcForkOutputStream pass its magic check. The source's fork is
	 * then appended, the source sidecar is deleted, and the base class moves the data file last.
	 */
	public void renameFrom(FileBase srcFile) throws IOException
	{
		if (this.getCanonicalPath().equals(srcFile.getCanonicalPath()))
			throw new IOException("cannot rename to itself: "+ this.getCanonicalPath());
	
		InputStream in = null;
		OutputStream out = null;
		byte [] b = new byte[32768];
		MacFile srcMacFile;
		if (srcFile instanceof MacFile)
			srcMacFile = (MacFile) srcFile;
		else
			srcMacFile = new MacFile(srcFile);
		srcMacFile.getFileInfo();
	
		// Copy attributes
		setFileType(srcMacFile.getFileType());
		setFileCreator(srcMacFile.getFileCreator());
		
		dataForkLen = srcMacFile.dataForkLen;
		rsrcForkLen = srcMacFile.rsrcForkLen;
		dateCreated = srcMacFile.dateCreated;
		dateModified = srcMacFile.dateModified;
		
		putFileInfo();
		
		try {
	
			// If there's a resource fork, copy it
			in = srcMacFile.getRsrcForkInputStream();
			if (in != null)
			{
				out = getRsrcForkOutputStream();
				int count;
				while ((count = in.read(b)) >= 0)
					out.write(b, 0, count);
				in.close();
				out.close();
			}
			
			// Remove rsrc file for src
			File rsrcSrcFile = getResourceFile(srcMacFile);
			if (rsrcSrcFile.exists()) rsrcSrcFile.delete();
		} finally {        
			if (in != null) in.close();
			if (out != null) out.close();
		}

		// Now we can rename/move the original file to this file
		super.renameFrom(srcFile);
	}
	
	/**
	 * Returns only the outcome of the data-file delete; the sidecar is removed regardless.
	 */
	public boolean delete()
	{
		boolean ret = super.delete();

		File rsrcSource = getResourceFile(this);
		if (rsrcSource.exists())
		{
			rsrcSource.delete();
		}
		
		return ret;
	}
	
	public EtherShareMacFile getParentFile()
	{
		File parent = getParentFileOrg();
		if (parent == null)
			return null;
		return new EtherShareMacFile(parent);
	}

	public EtherShareMacFile getChildFile(String fileName)
	{
		return new EtherShareMacFile(new File(this, fileName));
	}

	/**
	 * A null listing (not a directory, or an I/O error) is passed through as null.
	 */
	public EtherShareMacFile[] listFiles()
	{
		File [] files = listFilesOrg();
		if (files == null) return null;

		EtherShareMacFile [] result = new EtherShareMacFile[files.length];
		for (int i = 0; i < files.length; i++)
			result[i] = new EtherShareMacFile(files[i]);
		return result;
	}

	public EtherShareMacFile[] listFiles(FileFilter filter)
	{
		File [] files = listFilesOrg(filter);
		if (files == null) return null;

		EtherShareMacFile [] result = new EtherShareMacFile[files.length];
		for (int i = 0; i < files.length; i++)
			result[i] = new EtherShareMacFile(files[i]);
		return result;
	}

	public EtherShareMacFile[] listFiles(FilenameFilter filter)
	{
		File [] files = listFilesOrg(filter);
		if (files == null) return null;

		EtherShareMacFile [] result = new EtherShareMacFile[files.length];
		for (int i = 0; i < files.length; i++)
			result[i] = new EtherShareMacFile(files[i]);
		return result;
	}

	public EtherShareMacFile newFile(String filePath) {
		File file = new File(this, filePath);
		return new EtherShareMacFile(file);
	}

}
