/*
 * Models a file with Mac metadata on top of FileBase: creation and modification dates as Mac time
 * stamps, data and resource fork lengths, and a 32-byte Finder info block. In this base form the
 * ordinary file is the data fork, and there is no resource fork because the resource fork stream
 * getters return null. getFileInfo fills only the data length and the dates. The MacBinary streams
 * and copyFrom work through these hooks. The File-returning methods are overridden to wrap their
 * results as MacFile.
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
import java.net.MalformedURLException;
import java.util.Calendar;

public class MacFile extends FileBase
{
	/** Seconds between the Mac epoch (January 1, 1904) and the UNIX epoch */
	public static final long MAC_TIME_OFFSET = 2082844800;

	public long dateCreated = MAC_TIME_OFFSET;
	public long dateModified = MAC_TIME_OFFSET;
	public long dataForkLen = 0;
	public long rsrcForkLen = 0;
	/**
	 * In the Finder info block, bytes 0 to 15 hold the FInfo fields and bytes 16 to 31 hold the
	 * FXInfo fields, at the offsets defined below.
	 */
	public ByteArray finderInfo = new ByteArray( 32 );

	/** Offset of the 4 byte file type */
	public static final int FInfo_fdType = 0;
	/** Offset of the 4 byte file creator */
	public static final int FInfo_fdCreator = 4;
	public static final int FInfo_fdFlags = 8;
	public static final int FInfo_fdLocation_v = 10;
	public static final int FInfo_fdLocation_h = 12;
	public static final int FInfo_fdFldr = 14;

	public static final int FXInfo_fdIconID = 16;
	public static final int FXInfo_reserved = 18;
	public static final int FXInfo_fdScript = 20;
	public static final int FXInfo_fdXFlags = 21;
	public static final int FXInfo_fdComment = 22;
	public static final int FXInfo_fdPutAway = 24;

	public MacFile( File file )
		{
		super( file );
		}

	public MacFile( String pathname )
		{
		super( pathname );
		}

	public MacFile( String contextFileURL, String fileURL ) throws MalformedURLException
		{
		super( contextFileURL, fileURL );
		}

	public MacFile( FileURL contextFileURL, String fileURL ) throws MalformedURLException
		{
		super( contextFileURL, fileURL );
		}

	public String getFileType()
		{
		// Reads the 4 type bytes and decodes them with the platform default charset.
		return new String( finderInfo.getBytesAt( FInfo_fdType, 4 ) );
		}

	public void setFileType( String fileType )
		{
		byte[] b = fileType.getBytes();
		finderInfo.setBytesAt( FInfo_fdType, 4, b );
		}

	public String getFileCreator()
		{
		return new String( finderInfo.getBytesAt( FInfo_fdCreator, 4 ) );
		}

	public void setFileCreator( String fileCreator )
		{
		byte[] b = fileCreator.getBytes();
		finderInfo.setBytesAt( FInfo_fdCreator, 4, b );
		}

	/**
	 * Converts given Mac time stamp to Java time in milliseconds.
	 */
	public static long fromMacTime( long macTime )
		{
		long offset = 0;

		// A zero time stamp is converted without the zone offset, so fromMacTime(0) is a fixed
		// value that toMacTime maps back to 0.
		if( macTime != 0 )
			{
			Calendar calendar = Calendar.getInstance();
			// Mac time stamps are treated as local time: the current zone plus daylight offset, in
			// milliseconds, is taken off after converting to seconds. Example: with a one-hour
			// offset, a macTime of MAC_TIME_OFFSET + 3600 gives 3600 - 3600 = 0 seconds, the UNIX
			// epoch.
			offset = calendar.get( Calendar.ZONE_OFFSET ) + calendar.get( Calendar.DST_OFFSET );
			}

		macTime -= MAC_TIME_OFFSET + offset / 1000;
		return 1000 * macTime;
		}

	/**
	 * Converts given Java time in milliseconds to Mac time stamp.
	 * <p>
	 * Utility method used for {@link #getFileInfo()}.
	 */
	public static long toMacTime( long javaTime )
		{
		// This is the inverse of fromMacTime and uses the offset in effect now, not the offset at
		// javaTime's date; the division drops the milliseconds.
		if( javaTime == fromMacTime( 0L ) )
			return 0;

		Calendar calendar = Calendar.getInstance();
		long offset = calendar.get( Calendar.ZONE_OFFSET ) + calendar.get( Calendar.DST_OFFSET );

		return javaTime / 1000 + MAC_TIME_OFFSET + offset / 1000;
		}


	public InputStream getDataForkInputStream() throws IOException
		{
		// Data fork is normal file
		return new FileInputStream( this );
		}

	public InputStream getRsrcForkInputStream() throws IOException
		{
		// Default is no resource fork
		return null;
		}

	public OutputStream getDataForkOutputStream() throws IOException
		{
		// Data fork is normal file
		return new FileOutputStream( this );
		}

	public OutputStream getRsrcForkOutputStream() throws IOException
		{
		// Default is no resource fork
		return null;
		}

	public void getFileInfo() throws IOException
		{
		// Throws FileNotFoundException for a missing file, which also makes MacBinaryInputStream
		// construction fail.
		if( !exists() ) throw new FileNotFoundException( toString() );

		dataForkLen = length();
		dateModified = toMacTime( lastModified() );
		// Only the modification time is read, so the creation date copies it; rsrcForkLen is left
		// unchanged.
		dateCreated = dateModified;
		}

	public boolean hasFileInfo()
		{
		// Because this returns false, copyFrom copies no type, creator, lengths or dates from a
		// plain MacFile source.
		return false;
		}

	public boolean createNewMacFile() throws IOException
		{
		return createNewFile();
		}

	public void postCreateNewMacFile() throws IOException
	{
	}

	public void putFileInfo() throws IOException
		{
		}

	@Override
    public void copyFrom( FileBase srcFile ) throws IOException
		{
		// Comparing canonical paths stops a copy onto the same file, because opening the data fork
		// output stream would truncate the source before it is read.
		if( this.getCanonicalPath().equals( srcFile.getCanonicalPath() ) )
			{
			throw new IOException( "cannot copy to itself: " + this.getCanonicalPath() );
			}

		FileBase parentDir = getParentFile();
		if( parentDir != null )
			{
			parentDir.makeDirs();
			}

		boolean srcHasFileInfo = false;
		MacFile srcMacFile = null;
		if( srcFile instanceof MacFile )
			{
			srcMacFile = (MacFile)srcFile;
			}
		else
			{
			// A plain source is wrapped so that its content is read through the same fork stream
			// methods.
			srcMacFile = new MacFile( srcFile );
			}
		srcHasFileInfo = srcMacFile.hasFileInfo();
		if( srcHasFileInfo )
			{
			srcMacFile.getFileInfo();

			// Copy MacFile parameters from srcFile to this
			this.setFileType( srcMacFile.getFileType() );
			this.setFileCreator( srcMacFile.getFileCreator() );
			this.dataForkLen = srcMacFile.dataForkLen;
			this.rsrcForkLen = srcMacFile.rsrcForkLen;
			this.dateCreated = srcMacFile.dateCreated;
			this.dateModified = srcMacFile.dateModified;
			}

		// Create this file on disk
		this.createNewMacFile();

		/*
		 * Copy the file content streams
		 */

		InputStream in = null;
		OutputStream out = null;
		byte[] b = new byte[32 * 1024];
		int count;
		try
			{
			// Copy DataFork
			in = srcMacFile.getDataForkInputStream();
			if( in != null )
				{
				// The result of createNewMacFile above is ignored, so an existing target is
				// overwritten here, since FileOutputStream truncates it.
				out = this.getDataForkOutputStream();
				while( (count = in.read( b )) >= 0 )
					{
					out.write( b, 0, count );
					}
				in.close();
				out.close();
				}
			// Copy Resource Fork
			in = srcMacFile.getRsrcForkInputStream();
			if( in != null )
				{
				out = this.getRsrcForkOutputStream();
				// When this file has no resource fork stream the loop never runs, and the source
				// resource fork is only closed.
				while( out != null && (count = in.read( b )) >= 0 )
					{
					out.write( b, 0, count );
					}
				in.close();
				if( out != null )
					out.close();
				}
			}
		finally
			{
			// Closes again whichever streams the last step opened, so they are released when a
			// read or write throws partway through.
			if( in != null )
				in.close();
			if( out != null )
				out.close();
			}

		// This runs only after both forks are copied and their streams closed.
		this.postCreateNewMacFile();
		}


	@Override
	public MacFile getParentFile()
		{
		// The parent is wrapped as a MacFile, and null is passed through when there is no parent.
		File parent = getParentFileOrg();
		if(parent == null) {
			return null;
		}
		return new MacFile(parent);
		}

	@Override
	public MacFile getChildFile(String fileName) {
		return new MacFile(new File(this, fileName));
	}
	
	@Override
	public MacFile[] listFiles()
		{
		// Each entry is wrapped as a MacFile; a null listing from listFilesOrg is returned as
		// null. The two filtered overloads below work the same way.
		File[] files = listFilesOrg();
		if(files == null) {
			return null;
		}
		MacFile[] result = new MacFile[files.length];
		for (int i = 0; i < files.length; i++) {
			result[i] = new MacFile(files[i]);
		}
		return result;
		}

	@Override
	public MacFile[] listFiles( FileFilter filter )
		{
		File[] files = listFilesOrg(filter);
		if(files == null) {
			return null;
		}
		MacFile[] result = new MacFile[files.length];
		for (int i = 0; i < files.length; i++) {
			result[i] = new MacFile(files[i]);
		}
		return result;
		}

	@Override
	public MacFile[] listFiles( FilenameFilter filter )
		{
		File[] files = listFilesOrg(filter);
		if(files == null) {
			return null;
		}
		MacFile[] result = new MacFile[files.length];
		for (int i = 0; i < files.length; i++) {
			result[i] = new MacFile(files[i]);
		}
		return result;
		}

	@Override
	public MacFile newFile(final String filePath) {
		// filePath is resolved against this file, as in getChildFile.
		File file = new File(this, filePath);
		return new MacFile(file);
		}

}
