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

/**
 * Implements Apple MacFile encapsulation under Microsoft Windows platforms. <p>
 * WinMacFile's contain MacBinary compatible File Info attributes and two forks, the Data fork and the Resource fork.
 * Under Windows the Data Fork is refered to as "name" and the Resource fork is refered to as a ':AFP_Resource' 'stream' attached to the file <p>
 * To get the file info information the special 'stream' ':AFP_AfpInfo' is used. 
 */  
 
public class WinMacFile extends MacFile
{
    // AFP_AfpInfo type specific constants
    protected static final int Signature  = 0x00504641;       // 'AFP' signature
    protected static final int Version    = 0x00010000;       // 1.0              
    protected static final int BackupTime = 0x80000000;       // no backup         
    
    // offsets of AFP_AfpInfo contents
    public static final int afpi_Signature   = 0;             
    public static final int afpi_Version     = 4;             
    /**
     * Written from BackupTime on output; not read back by getFileInfo.
     */
    public static final int afpi_BackupTime  = 12;            // mac backup time, win creation time
    public static final int afpi_FinderInfo  = 16;            // 32 byte finder info (type/creator/flags ...)         
    
    
    /**
     * putFileInfo makes at most 20 attempts with 500 ms after each failure, i.e. about 10 s in
     * all.
     */
    public static final int MAX_RETRIES = 20;                 // number of retries for error prone AFP_AfpInfo operations
    
    public static final long RETRY_SLEEP = 500L;              // millisecond to sleep between retry
    
    
    public WinMacFile(String pathname)
    {
        super(pathname);
    }
        
    public WinMacFile(File f)
    {
        this(f.getAbsolutePath());
    }
    
    public WinMacFile(String contextFileURL, String fileURL) throws MalformedURLException
    {
        super(contextFileURL, fileURL);
    }
    
    public WinMacFile(FileURL contextFileURL, String fileURL) throws MalformedURLException
    {
        super(getPathFromFileURL(contextFileURL.toString(), fileURL));
    }
    
    /**
     * Get the OutputStream for the Data Fork. <p>
     * The MacFile specific version also sets the AFP_AfpInfo contents.
     */
    @Override
    public OutputStream getDataForkOutputStream() throws IOException
    {
        // Opening the data fork creates or truncates the file before its info stream is written.
        OutputStream out = new FileOutputStream(this);
        putFileInfo();
        return out;
    }
    
    /**
     * Get the OutputStream for the Resource Fork.
     */
    @Override
    public OutputStream getRsrcForkOutputStream() throws IOException
    {
        // The resource fork is the ':AFP_Resource' stream of the same path.
        return new FileOutputStream(getAbsolutePath() + ":AFP_Resource");
    }
    
    /**
     * Get the InputStream for the Data Fork.
     */
    @Override
    public InputStream getDataForkInputStream() throws IOException
    {
        if (exists())
        {
            return new FileInputStream(this);
        }
        else
        {
            // A missing file gives null, not an exception.
            return null;
        }
    }
    
    /**
     * Get the InputStream for the Resource Fork.
     */
    @Override
    public InputStream getRsrcForkInputStream() throws IOException
    {
        File rsrcFile = new File(getAbsolutePath() + ":AFP_Resource");
        if (rsrcFile.exists())
        {
            return new FileInputStream(rsrcFile);
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Get the file info from the AFP_AfpInfo attribute.
     */
    @Override
    public void getFileInfo() throws IOException
    {
        if (!exists())
        {
            throw new FileNotFoundException();
        }
        
        dataForkLen = length();
        
        // get rsrc fork length
        File rsrcFile = new File(getAbsolutePath() + ":Afp_Resource");
        if (rsrcFile.exists())
        {
            FileInputStream in = new FileInputStream(rsrcFile);
            // The resource fork length is taken from available() on a freshly opened stream.
            rsrcForkLen = in.available();
            in.close();
        }
        else
        {
            rsrcForkLen = 0;
        }
        
        // get afp info type and finder info
        File afpInfoFile = new File(getAbsolutePath() + ":AFP_AfpInfo");
        if (afpInfoFile.exists())
        {
            ByteArray afpInfo = new ByteArray(60);
            FileInputStream afpInfoIn = new FileInputStream(afpInfoFile);
            int len = afpInfoIn.read(afpInfo.getBytes());
            // The info stream must deliver all 60 bytes in one read; a shorter read throws.
            if (len < 60)
            {
                afpInfoIn.close();
                throw new IOException(":AFP_AfpInfo stream does not contain expected 60 Bytes");
            }
            afpInfoIn.close();
            
            // Only the 32 Finder info bytes at offset 16 are kept; signature and version are not
            // checked.
            finderInfo  = new ByteArray(afpInfo.getBytesAt(afpi_FinderInfo, 32));
        }
        
        // Both dates come from the last-modified time, converted to Mac time.
        dateCreated  = toMacTime(lastModified());
        dateModified = dateCreated;
    }
    
    /**
     * Test if this MacFile has an AFP_AfpInfo attribute.
     */       
    @Override
    public boolean hasFileInfo()
    {
        File afpInfoFile = new File(getAbsolutePath() + ":AFP_AfpInfo");
        return afpInfoFile.exists();
    }
    
    /**
     * Set the file info in the AFP_AfpInfo attribute. <p>
     * If this does not succeed, wait and retry if there are retries left
     */
    @Override
    public void putFileInfo() throws IOException
    {
        // get afp info type
        ByteArray afpInfo = new ByteArray(60);
        // Builds the 60-byte record: signature at 0, version at 4, backup time at 12, Finder info
        // at 16, the rest left as created.
        afpInfo.setSystemIntAt(afpi_Signature, Signature);
        afpInfo.setSystemIntAt(afpi_Version,   Version);
        afpInfo.setSystemIntAt(afpi_BackupTime, BackupTime);
        
        // finderInfo must be set before this call; its bytes go in at offset 16.
        afpInfo.setBytesAt(afpi_FinderInfo, finderInfo.getBytes());
        
        int retries = 1;
        IOException lastError = null;
        // retries starts at 1 and is tested before the increment, giving exactly MAX_RETRIES
        // attempts.
        while (retries++ <= MAX_RETRIES)
        {
            try
            {
                FileOutputStream afpInfoOut = new FileOutputStream(getAbsolutePath() + ":AFP_AfpInfo");   
                try
                {
                    afpInfoOut.write(afpInfo.getBytes()); 
                }
                finally
                {
                    afpInfoOut.close();
                }
                return;
            }
            catch (IOException e)
            {
                lastError = e;
                try
                {
                    Thread.sleep(RETRY_SLEEP);
                }
                catch (InterruptedException ie)
                {
                } 
            }  
        }
        throw new IOException("cannot write :AFP_AfpInfo stream", lastError);
    }
    
    /**
     * Create a file and put the File Info information in the attribute stream. 
     */
    @Override
    public boolean createNewMacFile() throws IOException
    {
        // The info stream is written even if the file already existed; the result only tells
        // whether createNewFile made it.
        boolean created = createNewFile();
        putFileInfo();
        return created;
    }
    
    /**
     * Rename method for MacFile. <p>
     * Renames the file and then copies the File Info values.
     */
    @Override
    public void renameFrom(FileBase srcFile) throws IOException
    {
        // Canonical paths catch different spellings of the same file.
        if (getCanonicalPath().equals(srcFile.getCanonicalPath()))
        {
            throw new IOException("cannot rename to itself: " + getCanonicalPath());
        }

        MacFile srcMacFile;
        if (srcFile instanceof MacFile)
        {
            srcMacFile = (MacFile)srcFile;
        }
        else
        {
            srcMacFile = new MacFile(srcFile);  
        }
        
        // Must run before the rename, because the source path no longer exists afterwards.
        srcMacFile.getFileInfo(); // read the file info before the rename

        super.renameFrom(srcFile);

        // copy the attributes after the rename
        setFileType(srcMacFile.getFileType()); 
        setFileCreator(srcMacFile.getFileCreator());
        dataForkLen  = srcMacFile.dataForkLen;
        rsrcForkLen  = srcMacFile.rsrcForkLen;
        dateCreated  = srcMacFile.dateCreated;
        dateModified = srcMacFile.dateModified;

        // Writes the copied type, creator and dates into this file's info stream.
        putFileInfo();
    }
    
    /**
     * Replacement for {@link FileBase#getParentFile()}
     * returning a WinMacFile. 
     */
    @Override
    public WinMacFile getParentFile()
    {
        // A null parent is passed on as null; otherwise it is wrapped as a WinMacFile.
        File parent = getParentFileOrg();
        if (parent == null)
        {
            return null;
        }
        return new WinMacFile(parent);
    }
    
    /**
     * Returns the child with the given name as a WinMacFile. 
     */
    @Override
    public WinMacFile getChildFile(String fileName)
    {
        return new WinMacFile(new File(this, fileName));
    }
    
    /** 
     * Returns the file at the given path relative to this one as a WinMacFile. 
     */
    @Override
    public WinMacFile newFile(String filePath)
    {
        File file =  new File(this, filePath);
        return new WinMacFile(file);
    }
    
    /** 
     * Replacement for {@link File#listFiles()}
     * returning WinMacFiles. 
     */
	@Override
	public WinMacFile[] listFiles() 
	{
		// A null listing is passed on as null; each entry is wrapped as a WinMacFile.
		File[] files = listFilesOrg();
		if (files == null)
		{
			return null;
		}
		
		WinMacFile[] result = new WinMacFile[files.length];
		for (int i = 0; i < files.length; i++)
		{
			result[i] = new WinMacFile(files[i]);
		}
		return result;
	}

    /** 
     * Replacement for {@link File#listFiles(FileFilter)}
     * returning WinMacFiles. 
     */
	@Override
	public WinMacFile[] listFiles(FileFilter filter) 
	{
		File[] files = listFilesOrg(filter);
		if (files == null)
		{
			return null;
		}
		
		WinMacFile[] result = new WinMacFile[files.length];
		for (int i = 0; i < files.length; i++)
		{
			result[i] = new WinMacFile(files[i]);
		}
		return result;
	}


    /** 
     * Replacement for {@link File#listFiles(FilenameFilter)}
     * returning WinMacFiles. 
     */
	@Override
	public WinMacFile[] listFiles(FilenameFilter filter) 
	{
		File[] files = listFilesOrg(filter);
		if (files == null)
		{
			return null;
		}
		
		WinMacFile[] result = new WinMacFile[files.length];
		for (int i = 0; i < files.length; i++)
		{
			result[i] = new WinMacFile(files[i]);
		}
		return result;
	}
}
