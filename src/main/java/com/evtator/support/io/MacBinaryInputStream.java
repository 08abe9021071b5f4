/*
 * Presents a MacFile as a single MacBinary byte stream made of the header, the data fork, zero
 * padding to a 128-byte boundary, the resource fork and its padding, in that order. The
 * constructor loads the file info and builds the header up front. read() then maps the running
 * position currPos onto those consecutive windows and opens each fork stream lazily when its
 * window is first reached. Callers must read until -1 is returned before calling close(), because
 * close() throws when the end was never reached.
 */
package com.evtator.support.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Conventional InputStream into MacBinary file. Call close() when done reading.
 * 
 */
public class MacBinaryInputStream extends InputStream
{
    protected MacFile   macFile;        // MacFile object giving access to file Info and ForkStreams
    protected byte[]    header;         // Contains MacBinary header prior to read
    protected long      currPos;        // Next position in stream
    protected InputStream dataForkIn;       // Create if required when streaming data fork
    protected InputStream rsrcForkIn;       // Create if required when streaming Mac Resource fork
    protected boolean   done;           // Set when stream ended

    public MacBinaryInputStream( MacFile macFile ) throws IOException
    {
        this( macFile, null );
    }

    public MacBinaryInputStream( MacFile macFile, String otherName ) throws IOException
    {
        this.macFile = macFile;
        currPos = 0L;
        dataForkIn = null;
        rsrcForkIn = null;
        done = false;

        // Get the header and save
        macFile.getFileInfo();
        // The header is built after getFileInfo() above, so the fork lengths that getSize and
        // read() rely on are already filled in. For a plain MacFile that call throws
        // FileNotFoundException when the file is missing.
        header = MacBinaryUtil.getHeader( macFile, otherName );
    }

    /**
     * Total stream length is the header plus each fork rounded up to a multiple of 128. Example: a
     * 300-byte data fork gives (128 - 44) % 128 = 84 pad bytes, 384 in all. A 256-byte fork gives
     * (128 - 0) % 128 = 0, so it gets no pad block.
     */
    public long getSize()
    {
        long size = MacBinaryUtil.HEADER_SIZE;
        size += macFile.dataForkLen;
        size += ( 128 - ( macFile.dataForkLen % 128 ) ) % 128;
        size += macFile.rsrcForkLen;
        size += ( 128 - ( macFile.rsrcForkLen % 128 ) ) % 128;
        return size;
    }

    /**
     * Each call fills b from whichever window holds currPos and moves on to the next window only
     * when the current one is used up and len remains. winStart and winEnd are recomputed from
     * zero on every call, so the windows follow the current fork lengths. The method returns the
     * number of bytes copied, or sets done and returns -1 once currPos is past every window.
     */
    public int read( byte[] b, int offset, int len ) throws IOException
    {
        int totalCount = 0;

        long winStart = 0l;
        long winEnd = winStart + MacBinaryUtil.HEADER_SIZE;

        /*
         * Header
         */
        if( currPos >= winStart && currPos < winEnd )
        {
            long endCount = winEnd - currPos;

            // Read from byte range in buffer
            long countToRead = Math.min( len, endCount );
            System.arraycopy( header, (int) currPos, b, offset, (int) countToRead );
            currPos += countToRead;
            offset += countToRead;
            totalCount += countToRead;
            len -= countToRead;
        }
        if( len <= 0 )
        {
            return totalCount;
        }

        winStart = winEnd;
        winEnd = winStart + macFile.dataForkLen;

        /*
         * Data Fork
         */
        if( currPos >= winStart && currPos < winEnd )
        {
            // The data fork stream is opened once, on first entry into this window, and is kept
            // until close().
            if( dataForkIn == null )
            {
                dataForkIn = macFile.getDataForkInputStream();
                if( dataForkIn == null )
                {
                    throw new IOException( "Couldn't get DataForkInputStream" );
                }
            }
            long endCount = winEnd - currPos;
            // Read from byte range in stream
            long countToRead = Math.min( len, endCount );
            // A short read from a fork advances currPos by the actual count; the later windows then
            // do not match, so the call returns what it has read so far.
            int count = dataForkIn.read( b, offset, (int) countToRead );
            // A fork that ends before dataForkLen bytes is an error rather than an early end of
            // stream, since getSize and the later windows assume the full length.
            if( count <= 0 )
            {
                throw new IOException( "Unexpected end of data fork" );
            }
            countToRead = count;
            currPos += countToRead;
            offset += countToRead;
            totalCount += countToRead;
            len -= countToRead;
        }
        if( len <= 0 )
        {
            return totalCount;
        }

        /*
         * Data Fork Padding
         */
        if( ( macFile.dataForkLen % 128 ) > 0 )
        {
            // This window is skipped entirely when the fork is already a multiple of 128, which
            // leaves winEnd at the fork's end so the resource fork window starts there. Example:
            // dataForkLen 300 gives a pad window of 128 - 44 = 84 bytes.
            winStart = winEnd;
            winEnd = winStart + 128 - ( macFile.dataForkLen % 128 );

            if( currPos >= winStart && currPos < winEnd )
            {
                // The padding comes from a fresh zero-filled array, and at most 127 of its bytes
                // are ever copied.
                byte[] padBytes = new byte[128];
                long endCount = winEnd - currPos;
                // Read from byte range count endCount
                long countToRead = Math.min( len, endCount );
                System.arraycopy( padBytes, 0, b, offset, (int) countToRead );
                currPos += countToRead;
                offset += countToRead;
                totalCount += countToRead;
                len -= countToRead;
            }
        }
        if( len <= 0 )
        {
            return totalCount;
        }

        winStart = winEnd;
        winEnd = winStart + macFile.rsrcForkLen;

        /*
         * Resource Fork
         */
        if( currPos >= winStart && currPos < winEnd )
        {
            if( rsrcForkIn == null )
            {
                // A plain MacFile returns null here, so a nonzero rsrcForkLen with no resource
                // fork stream fails at this point.
                rsrcForkIn = macFile.getRsrcForkInputStream();
                if( rsrcForkIn == null )
                {
                    throw new IOException( "Couldn't get RsrcForkInputStream" );
                }
            }
            long endCount = winEnd - currPos;
            // Read from byte range endCount
            long countToRead = Math.min( len, endCount );
            // As with the data fork, a short read advances currPos by the actual count and returns
            // early.
            int count = rsrcForkIn.read( b, offset, (int) countToRead );
            if( count <= 0 )
            {
                throw new IOException( "Unexpected end of resource fork" );
            }
            countToRead = count;
            currPos += countToRead;
            offset += countToRead;
            totalCount += countToRead;
            len -= countToRead;
        }
        if( len <= 0 )
        {
            return totalCount;
        }

        /*
         * Resource Fork Padding
         */
        if( ( macFile.rsrcForkLen % 128 ) > 0 )
        {
            winStart = winEnd;
            winEnd = winStart + 128 - ( macFile.rsrcForkLen % 128 );

            if( currPos >= winStart && currPos < winEnd )
            {
                byte[] padBytes = new byte[128];
                long endCount = winEnd - currPos;
                // Read from byte range endCount
                long countToRead = Math.min( len, endCount );
                System.arraycopy( padBytes, 0, b, offset, (int) countToRead );
                currPos += countToRead;
                offset += countToRead;
                totalCount += countToRead;
                len -= countToRead;
            }
        }

        // Reaching this point with nothing copied means currPos is past every window. Setting done
        // lets close() succeed afterwards.
        if( totalCount > 0 )
        {
            return totalCount;
        }
        else
        {
            done = true;
            return -1;
        }
    }

    /**
     * Closes any fork streams that were opened, then throws if the stream was not read to its end;
     * the forks are closed even in that case.
     */
    public void close() throws IOException
    {
        if( dataForkIn != null )
        {
            dataForkIn.close();
        }
        if( rsrcForkIn != null )
        {
            rsrcForkIn.close();
        }

        if( !done )
        {
            throw new IOException( "Close before end of MacBinary stream" );
        }
    }

    public int read( byte[] b ) throws IOException
    {
        return read( b, 0, b.length );
    }

    /**
     * This single-byte read is built on the array version. Masking with 0xFF yields 0 to 255, so a
     * 0xFF byte is not mistaken for the -1 end marker.
     */
    public int read() throws IOException
    {
        byte[] buf = new byte[1];
        int count = read( buf, 0, 1 );
        if( count < 1 )
        {
            return -1;
        }
        else
        {
            return buf[0] & 0xFF;
        }
    }

    /**
     * Closes the forks on garbage collection; the exception that close() raises for an unfinished
     * stream is swallowed.
     */
    @Override
    protected void finalize()
    {
        try
        {
            close();
        }
        catch( Exception ex )
        {
            // ignored
        }
    }
}
