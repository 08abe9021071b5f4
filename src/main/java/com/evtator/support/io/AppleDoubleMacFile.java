/*
 * Keeps a file's data fork in the file itself and its resource fork and Finder info in a companion
 * file beside it, whose name adds a "._" prefix. Writing the resource fork first writes an 82-byte
 * header with two entries: Finder info at 50 and the fork at 82. The stream it returns then
 * appends the fork bytes. Reading parses that header's entry table to find the fork and Finder
 * info, and caches the fork offset in rsrcOffset until a write or getFileInfo resets it. Rename
 * and delete move or remove the companion file along with the data file, and navigation methods
 * wrap their results in this class.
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

/**
 * Mac file with Apple double semantic
 * 
 * <p>
 * The Apple double Mac file has a data fork and a resource fork in 
 * two separate files. The data file is the original file and the 
 * resource file starts with ._ and so on.
 * </p>   
 * 
 */
public class AppleDoubleMacFile extends MacFile {
	/**
	 * Entry IDs for the AppleDouble entry table.
	 */
	static final int ENTRY_DataFork = 1;
	static final int ENTRY_ResourceFork = 2;
	static final int ENTRY_RealName = 3;
	static final int ENTRY_Comment = 4;
	static final int ENTRY_IconBW = 5;
	static final int ENTRY_IconColor = 6;
	static final int ENTRY_FileDatesInfo = 8;
	static final int ENTRY_FinderInfo = 9;
	static final int ENTRY_MacintoshFileInfo = 10;
	static final int ENTRY_ProDOSFileInfo = 11;
	static final int ENTRY_MSDOSFileInfo = 12;
	static final int ENTRY_ShortName = 13;
	static final int ENTRY_AFPFileInfo = 14;
	static final int ENTRY_DirectoryID = 15;

    /**
     * Written at offset 0 of each header this class writes; reads compare against getMagic()
     * instead, which a subclass may override.
     */
    private static final int Magic = 0x00051607;
    /**
     * Written at offset 4; reading accepts any version value of at least 0x20000.
     */
    private static final int Version = 0x00020000;
    
    /**
     * Cached byte offset of the fork data inside the resource file; -1 means unknown, so the next
     * read re-parses the header.
     */
    private int rsrcOffset = -1;

	public AppleDoubleMacFile(String pathname) {
		super(pathname);
	}

	public AppleDoubleMacFile(File file) {
		super(file);
	}

	public AppleDoubleMacFile(String contextFileURL, String fileURL)
		throws MalformedURLException {
		super(contextFileURL, fileURL);
	}

	public AppleDoubleMacFile(FileURL contextFileURL, String fileURL)
		throws MalformedURLException {
		super(getPathFromFileURL(contextFileURL.toString(), fileURL));
	}

	/**
	 * Builds the sibling path by prefixing the name: /a/b/doc.txt gives /a/b/._doc.txt, and a bare
	 * doc.txt gives the relative ._doc.txt.
	 */
	public static File getResourceFile(File file) {
		String name = file.getName();
		String parent = file.getParent();
		if (parent != null) {
			return new File(parent + File.separator + "._" + name);
		} else {
			return new File("._" + name);
		}
	}

	/**
	 * The file holding the resource fork of this file. The static getResourceFile cannot be
	 * overridden, so the fork and header methods below go through this one.
	 */
	protected File getResourceFile() {
		return getResourceFile(this);
	}

	/** The magic number at the start of the resource file. */
	protected int getMagic() {
		return Magic;
	}
	
    @Override
	public OutputStream getDataForkOutputStream() throws IOException {
		// Opens without append, so any existing data fork is truncated.
		return new FileOutputStream(this);
	}

    @Override
	public OutputStream getRsrcForkOutputStream() throws IOException {
		// Creates an empty data file so the pair exists even when only the resource fork is
		// written.
		if (!exists()) {
			createNewFile();
		}

		// Layout: 26-byte fixed part (magic, version, untouched filler, entry count at 24), two
		// 12-byte entries at 26 and 38, Finder info at 50, so fork data starts at 50 + 32 = 82.
		ByteArray header = new ByteArray(82);
		header.setIntAt(0, Magic);
		header.setIntAt(4, Version);
		header.setShortAt(24, (short) 2);

		header.setIntAt(26, ENTRY_FinderInfo);
		header.setIntAt(30, 50);
		header.setIntAt(34, 32);

		header.setIntAt(38, ENTRY_ResourceFork);
		header.setIntAt(42, 82);
		// Records the fork length known at this moment, cast to int, not the number of bytes the
		// caller later writes.
		header.setIntAt(46, (int) rsrcForkLen);

		header.setBytesAt(50, finderInfo.getBytes());

		FileOutputStream out = new FileOutputStream(getResourceFile());
		out.write(header.getBytes());
		// The header was just rewritten, so the cached offset is dropped and the next read parses
		// it again.
		rsrcOffset = -1;
		// The caller owns this stream and must close it; its bytes land after the 82-byte header.
		return out;
	}

    @Override
	public InputStream getDataForkInputStream() throws IOException {
		// A missing data file yields null rather than an exception.
		if (exists()) {
			return new FileInputStream(this);
		}
		return null;
	}

    @Override
	public InputStream getRsrcForkInputStream() throws IOException {
		File rsrcFile = getResourceFile();
		if (!rsrcFile.exists()) {
			return null;
		}
		// The offset is parsed lazily; a header without a resource fork entry gives -1, which
		// turns into a null stream below.
		if (rsrcOffset < 0) {
			rsrcOffset = getFileInfoIntern();
		}
		if (rsrcOffset < 0) {
			return null;
		}
		FileInputStream in = new FileInputStream(rsrcFile);
		// Positions the stream at the first byte of the fork data.
		in.skip(rsrcOffset);
		return in;
	}

    /**
     * Validates the magic, the version and the entry table, and takes the fork length and the
     * Finder info from their entries. It returns the fork offset, -1 if no fork entry exists, or 0
     * if the resource file is absent. A short read, a wrong magic, a version below 2 or a missing
     * Finder info entry throws IOException.
     */
    private int getFileInfoIntern() throws IOException {
		RandomAccessFile in = null;
		try {
			File rsrcFile = getResourceFile();
			if (!rsrcFile.exists()) {
				return 0;
			}

			in = new RandomAccessFile(rsrcFile, "r");

			// One 26-byte buffer serves both the fixed header and each 12-byte entry read below.
			ByteArray header = new ByteArray(26);
			// Check header
			int count = in.read(header.getBytes(), 0, 26);
			if (count != 26) {
				throw new IOException(
					"Resource header check failed (cannot read first header bytes)");
			}
			if (header.getIntAt(0) != getMagic()) {
				throw new IOException(
					"Resource header check failed (does not contain magic number)");
			}
			if (header.getIntAt(4) < 0x20000) {
				throw new IOException(
					"Resource header check failed (version < 2)");
			}

			// Check entries
			int finderInfoOffset = -1;
			int rsrcOffset = -1;
			// The entry count is read as a signed short.
			int numEntries = header.getShortAt(24);

			// Entries with other IDs are skipped; if an ID appears twice, the later entry wins.
			for (int i = 0; i < numEntries; i++) {
				count = in.read(header.getBytes(), 0, 12);
				if (count != 12) {
					throw new IOException("Resource header check failed (cannot read entry)");
				}
				int entryID = header.getIntAt(0);
				int offset = header.getIntAt(4);
				int length = header.getIntAt(8);

				switch (entryID) {
					case ENTRY_FinderInfo: {
						finderInfoOffset = offset;
						break;
					}
					case ENTRY_ResourceFork: {
						rsrcOffset = offset;
						rsrcForkLen = length;
						break;
					}
				}
			}

			if (finderInfoOffset < 0) {
				throw new IOException("Resource header check failed (cannot read entry)");
			}

			// The Finder info buffer is filled from its offset and must receive exactly 32 bytes.
			in.seek(finderInfoOffset);
			count = in.read(finderInfo.getBytes());
			if (count != 32) {
				throw new IOException("Resource header check failed (cannot read finder info)");
			}

			// Both dates come from the data file's modification time; date entries in the header
			// are not read.
			dateCreated = toMacTime(lastModified());
			dateModified = dateCreated;
			
			return rsrcOffset;
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

    @Override
	public void getFileInfo() throws IOException {
		// The data file must exist; the resource file is optional.
		if (!exists()) {
			throw new FileNotFoundException("file not found: " + getAbsolutePath());
		}

		dataForkLen = length();
		dateModified = toMacTime(lastModified());

		int offset = getFileInfoIntern();
		// Both 0 (no resource file) and -1 (no fork entry) become -1, so a later fork read parses
		// again.
		rsrcOffset = offset > 0 ? offset : -1;
	}

    @Override
	public boolean hasFileInfo() {
		// Presence of the companion file alone counts; its header is not checked here.
		return getResourceFile().exists();
	}

    @Override
	public void putFileInfo() throws IOException {
		throw new IOException("putFileInfo not supported");
	}

    @Override
    public void renameFrom(FileBase srcFile) throws IOException {
        // Canonical paths catch two spellings of the same file before anything is moved.
        if (this.getCanonicalPath().equals(srcFile.getCanonicalPath())) {
            throw new IOException("cannot rename to itself: " + this.getCanonicalPath());
        }

        super.renameFrom(srcFile);

        // Another AppleDoubleMacFile supplies its own overridable resource path; any other file
        // uses the static "._" sibling.
        File srcRsrcFile = srcFile instanceof AppleDoubleMacFile ? ((AppleDoubleMacFile) srcFile).getResourceFile() : getResourceFile(srcFile);
        // The data file has already moved at this point, so a failure here leaves it moved while
        // the resource file stays behind.
        if (srcRsrcFile.exists()) {
            File rsrcFile = getResourceFile();
            if (!srcRsrcFile.renameTo(rsrcFile)) {
                throw new IOException("Can't rename (or move) file " + srcRsrcFile + " to " + rsrcFile);
            }
        }
    }

    /**
     * Deletes the file.
     * <p>
     * Thouroghly deletes the file (data and rsrc fork) from disc.
     * </p>
     * 
     * @return true if file has been deleted, false if not.
     */
    @Override
    public boolean delete() {
        // The result reflects only the data file; the companion file's deletion result is ignored.
        boolean ret = super.delete();
        File rsrcSource = getResourceFile();
        if (rsrcSource.exists()) {
            rsrcSource.delete();
        }
        return ret;
    }

    @Override
    public AppleDoubleMacFile getParentFile() {
        File parent = getParentFileOrg();
        if (parent == null) {
            return null;
        }
        // Wrapping keeps AppleDouble handling when walking up; null is returned past the root.
        return new AppleDoubleMacFile(parent);
    }

    @Override
    public AppleDoubleMacFile getChildFile(String fileName) {
        return new AppleDoubleMacFile(new File(this, fileName));
    }

    @Override
    public AppleDoubleMacFile[] listFiles() {
        // Each entry is wrapped in this class, and a null listing passes through unchanged.
        File[] files = listFilesOrg();
        if (files == null) {
            return null;
        }
        AppleDoubleMacFile[] result = new AppleDoubleMacFile[files.length];
        for (int i = 0; i < files.length; i++) {
            result[i] = new AppleDoubleMacFile(files[i]);
        }
        return result;
    }

    @Override
    public AppleDoubleMacFile[] listFiles(FileFilter filter) {
        File[] files = listFilesOrg(filter);
        if (files == null) {
            return null;
        }
        AppleDoubleMacFile[] result = new AppleDoubleMacFile[files.length];
        for (int i = 0; i < files.length; i++) {
            result[i] = new AppleDoubleMacFile(files[i]);
        }
        return result;
    }

    @Override
    public AppleDoubleMacFile[] listFiles(FilenameFilter filter) {
        File[] files = listFilesOrg(filter);
        if (files == null) {
            return null;
        }
        AppleDoubleMacFile[] result = new AppleDoubleMacFile[files.length];
        for (int i = 0; i < files.length; i++) {
            result[i] = new AppleDoubleMacFile(files[i]);
        }
        return result;
    }

    @Override
    public AppleDoubleMacFile newFile(String filePath) {
        File file = new File(this, filePath);
        return new AppleDoubleMacFile(file);
    }

}
