/*
 * Presents a zip or folder entry as a Mac file whose resource fork and Finder info live in a
 * companion entry under the __MACOSX prefix. For reading, the inner ZipMacFile takes its data fork
 * from the container entry at contentPath and parses the companion header to find the resource
 * fork and the Finder info. For writing, writeZip emits the data entry and then a companion entry
 * made of an 82-byte header followed by the resource fork bytes. writeZip calls getFileInfo first,
 * so that rsrcForkLen and finderInfo are filled before the header is built.
 */
package com.evtator.support.io.zip;

import com.evtator.support.io.MacFile;
import com.evtator.support.util.ByteArray;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zip content for a Mac file; resource fork and Finder info are kept in a separate
 * AppleDouble entry below the __MACOSX prefix.
 */
public class ZipContentMacFile extends ZipContent {

    /**
     * Inner class reading from the outer content's container; its data fork is the entry at the
     * outer contentPath, and the path passed to super names the companion entry through
     * getResourceFilePath.
     */
    public class ZipMacFile extends MacFile {
        /**
         * -1 means not yet parsed or no resource fork descriptor; after a parse it caches the
         * offset for later stream requests.
         */
        private int rsrcOffset = -1;
        public ZipMacFile(String path) {
            super(path);
        }
        public InputStream getDataForkInputStream() throws IOException {
            return container.getInputStream(contentPath);
        }
        public InputStream getRsrcForkInputStream() throws IOException {
            InputStream in = container.getInputStream(getResourceFilePath(this));
            // An entry without a __MACOSX companion has no resource fork.
            if (in == null) {
                return null;
            }
            // The header is parsed lazily, once; on failure the already opened stream is closed
            // before rethrowing.
            if (rsrcOffset < 0) {
                try {
                    rsrcOffset = getFileInfoIntern();
                } catch (IOException e) {
                    in.close();
                    throw e;
                }
            }
            // Still negative after parsing means the companion has no ENTRY_ResourceFork
            // descriptor.
            if (rsrcOffset < 0) {
                in.close();
                return null;
            }
            // The fresh stream starts at byte 0 of the companion, so skipping the offset leaves it
            // at the first resource fork byte.
            in.skip(rsrcOffset);
            return in;
        }
        public void getFileInfo() throws IOException {
            rsrcOffset = getFileInfoIntern();
        }
        public boolean hasFileInfo() {
            return container.getContent(getResourceFilePath(this)) != null;
        }
        public void putFileInfo() throws IOException {
            throw new IOException("putFileInfo not supported");
        }
        /**
         * Returns the resource fork offset or -1 and, as a side effect, fills rsrcForkLen,
         * finderInfo and both dates.
         */
        private int getFileInfoIntern() throws IOException {
            InputStream in = null;
            try {
                in = container.getInputStream(getResourceFilePath(this));
                // Without a __MACOSX companion there is no resource fork and no Finder info.
                if (in == null) {
                    return -1;
                }
                int pos = 0;
                int rsrcOffset = -1;
                {
                    // The fixed header is 26 bytes: magic at 0, version at 4, descriptor count as
                    // a short at 24.
                    ByteArray header = new ByteArray(26);
                    int count = in.read(header.getBytes(), 0, 26);
                    if (count != 26) {
                        throw new IOException("Resource header check failed (cannot read first header bytes)");
                    }
                    if (header.getIntAt(0) != Magic) {
                        throw new IOException("Resource header check failed (does not contain magic number)");
                    }
                    if (header.getIntAt(4) < Version) {
                        throw new IOException("Resource header check failed (version < 2)");
                    }
                    pos = count;
                    int finderInfoOffset = -1;
                    int numEntries = header.getShortAt(24);
                    // Each descriptor is 12 bytes (id, offset, length), and pos counts bytes
                    // consumed so the later skip is relative; with two descriptors pos ends at 26
                    // + 24 = 50, so a Finder info offset of 50 skips nothing.
                    for (int i= 0; i < numEntries; i++) {
                        count = in.read(header.getBytes(), 0, 12);
                        if (count != 12) {
                            throw new IOException("Resource header check failed (cannot read entry)");
                        }
                        pos += count;
                        int entryID = header.getIntAt(0);
                        int offset = header.getIntAt(4);
                        int length = header.getIntAt(8);
                        switch (entryID) {
                        case ENTRY_ResourceFork:
                            rsrcOffset = offset;
                            rsrcForkLen = length;
                            break;
                        case ENTRY_FinderInfo:
                            finderInfoOffset = offset;
                            break;
                        }
                    }
                    // A Finder info descriptor is required, while a missing resource fork only
                    // yields -1.
                    if (finderInfoOffset < 0) {
                        throw new IOException("Resource header check failed (cannot read entry)");
                    }
                    in.skip(finderInfoOffset - pos);
                    count = in.read(finderInfo.getBytes());
                    if (count != 32) {
                        throw new IOException("Resource header check failed (cannot read finder info)");
                    }
                    // Both dates come from this file object's lastModified, so created and
                    // modified are equal.
                    dateCreated = toMacTime(lastModified());
                    dateModified = dateCreated;
                }
                return rsrcOffset;
            }
            finally {
                if (in != null) {
                	in.close();
                }
            }
        }
    }

	/**
	 * Wraps plain content of the same container and path; the reflective conversion in getContent
	 * and exportTo build it this way.
	 */
	public ZipContentMacFile(ZipContent content) {
		super(content.container, content.contentPath);
		macFile = new ZipMacFile(content.contentPath);
	}

	/**
	 * Used for a MacFile found during a folder scan, so forks are read from that file instead of
	 * the container.
	 */
	public ZipContentMacFile(ZipContainer container, String path, MacFile macFile) {
		super(container, path);
		this.macFile = macFile;
	}

	public MacFile getMacFile() {
		return macFile;
	}

    public static final String MAC_PREFIX = "__MACOSX";
    static final int ENTRY_ResourceFork  = 0x2;
    static final int ENTRY_FinderInfo  = 0x9;

	@Override
    public void writeZip(ZipOutputStream zipOut) throws IOException {
		ZipEntry zipEntry = new ZipEntry(contentPath);
        zipOut.putNextEntry(zipEntry);
        // data fork
        macFile.getFileInfo();
        byte[] buf = new byte[ZipContainer.BUF_SIZE];
        InputStream in = macFile.getDataForkInputStream();
        int count;
        try {
            while ((count = in.read(buf)) > 0) {
                zipOut.write(buf, 0, count);
            }
        } finally {
            in.close();
        }
        // rsrc fork
        zipEntry = new ZipEntry(getResourceFilePath(new File(contentPath)));
       	zipOut.putNextEntry(zipEntry);
       	// Layout: 26-byte header, two 12-byte descriptors at 26 and 38 ending at 50, 32-byte
       	// Finder info at 50 to 81, resource fork from 82; hence the offsets 50 and 82.
       	ByteArray header = new ByteArray(82);
        header.setIntAt(0, Magic);
        header.setIntAt(4, Version);
        header.setShortAt(24, (short)2);			// 2 entries
        header.setIntAt(26, ENTRY_FinderInfo);
        header.setIntAt(30, 50);
        header.setIntAt(34, 32);
        header.setIntAt(38, ENTRY_ResourceFork);
        header.setIntAt(42, 82);
        header.setIntAt(46, (int)macFile.rsrcForkLen);

        // Finder info bytes are copied only when a companion entry exists in the container.
        if (macFile.hasFileInfo()) {
        	header.setBytesAt(50, macFile.finderInfo.getBytes());
        }
        zipOut.write(header.getBytes());
        // A null stream means no resource fork, so the companion entry holds only the header.
        InputStream rsrcForkIn = macFile.getRsrcForkInputStream();
        if (rsrcForkIn != null) {
            try {
                while ((count = rsrcForkIn.read(buf)) > 0) {
                    zipOut.write(buf, 0, count);
                }
            } finally {
                rsrcForkIn.close();
            }
        }
        zipOut.closeEntry();
    }


    /**
     * Example: "docs/a.txt" gives "__MACOSX/docs/._a.txt", and "a.txt" with no parent gives
     * "__MACOSX/._a.txt"; platform separators become '/'.
     */
    public String getResourceFilePath(java.io.File p_file) {
        String name = p_file.getName();
        String parent = p_file.getParent();
        if (parent != null) {
            return MAC_PREFIX + "/" + parent.replace(File.separatorChar, '/') + "/" + "._" + name;
        } else {
            return MAC_PREFIX + "/" + "._" + name;
        }
    }

	/**
	 * Source of forks and info for writeZip, set by both constructors.
	 */
	MacFile macFile;

    private static final int Magic = 0x00051607;
	private static final int Version = 0x00020000;
}
