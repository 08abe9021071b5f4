/*
 * Parses a MacBinary byte stream into a MacFile. The first HEADER_SIZE bytes are buffered and then
 * handed to MacBinaryUtil.setHeader, and the file is created. Later bytes are routed by currPos
 * into the data fork, skipped padding, the resource fork and its padding. The window bounds come
 * from macFile's fork lengths, so they depend on what setHeader stores there. close() closes the
 * fork streams and then calls postCreateNewMacFile.
 */
package com.evtator.support.io;

import com.evtator.support.util.ByteArray;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a MacBinary stream into a MacFile. Call close() when done writing.
 *
 */
public class MacBinaryOutputStream extends OutputStream
{
	protected MacFile macFile;			// MacFile object giving access to file Info and ForkStreams
	protected byte[] header;			// Contains MacBinary header from stream (or default)
	protected long currPos;				// Next position in stream
	protected OutputStream dataForkOut;				// Create if required when streaming data fork
	protected OutputStream rsrcForkOut;				// Create if required when streaming Mac Resource fork
	protected boolean done;				// Set when stream ended

	public MacBinaryOutputStream( MacFile macFile )
		{
		this.macFile = macFile;
		header = new byte[MacBinaryUtil.HEADER_SIZE];
		currPos = 0;
		dataForkOut = null;
		rsrcForkOut = null;
		done = false;
		}

	@Override
    public void write( byte[] b, int offset, int len ) throws IOException
		{
		long winStart = 0;
		long winEnd = winStart + MacBinaryUtil.HEADER_SIZE;

		/*
		 * Header
		 */
		if( currPos >= winStart && currPos < winEnd )
			{
			long toWriteCount = winEnd - currPos;
			long countToWrite = Math.min( len, toWriteCount );
			// The header may arrive across several writes; each write copies into header at
			// currPos until the buffer is full.
			System.arraycopy( b, offset, header, (int)currPos, (int)countToWrite );
			currPos += countToWrite;
			offset += countToWrite;
			len -= countToWrite;

			if( currPos >= winEnd )
				{
				// We have received a full header, so process it and create the file
                MacBinaryUtil.setHeader( macFile, header );
				// This runs once, on the write that completes the header, before any fork stream
				// is opened.
				macFile.createNewMacFile();
				}
			}
		if( len <= 0 ) return;

		ByteArray ba = new ByteArray( header );
		// Byte 122 of the header is compared with VERSION - 256. Only on a match are forks that
		// are already a multiple of 128 written without a pad block; otherwise the 128 bytes after
		// such a fork are skipped as padding.
		boolean paddingFixed = ( ( (int)ba.getByteAt( 122 ) ) == ( MacBinaryUtil.VERSION - 256 ) );

		winStart = winEnd;
		winEnd = winStart + macFile.dataForkLen;

		/*
		 * Data Fork
		 */
		if( currPos >= winStart && currPos < winEnd )
			{
			if( dataForkOut == null )
				{
				dataForkOut = macFile.getDataForkOutputStream();
				}

			long toWriteCount = winEnd - currPos;
			long countToWrite = Math.min( len, toWriteCount );
			dataForkOut.write( b, offset, (int)countToWrite );
			currPos += countToWrite;
			offset += countToWrite;
			len -= countToWrite;
			}
		if( len <= 0 ) return;

		/*
		 * Data Fork Padding
		 */
        if( !paddingFixed || macFile.dataForkLen % 128 > 0 )
			{
			winStart = winEnd;
			winEnd = winStart + 128 - macFile.dataForkLen % 128;

			if( currPos >= winStart && currPos < winEnd )
				{
				long toWriteCount = winEnd - currPos;
				long countToWrite = Math.min( len, toWriteCount );
				// Padding bytes only advance the position and are written nowhere.
				currPos += countToWrite;
				offset += countToWrite;
				len -= countToWrite;
				}
			}
		if( len <= 0 ) return;

		winStart = winEnd;
		winEnd = winStart + macFile.rsrcForkLen;

		/*
		 * Resource Fork
		 */
		if( currPos >= winStart && currPos < winEnd )
			{
			if( rsrcForkOut == null )
				{
				rsrcForkOut = macFile.getRsrcForkOutputStream();
				}

			long toWriteCount = winEnd - currPos;
			long countToWrite = Math.min( len, toWriteCount );
			// A null resource fork stream, which a plain MacFile gives, drops the resource fork
			// bytes while still advancing currPos.
			if( rsrcForkOut != null )
				{
				rsrcForkOut.write( b, offset, (int)countToWrite );
				}
			currPos += countToWrite;
			offset += countToWrite;
			len -= countToWrite;
			}
		if( len <= 0 ) return;

		/*
		 * Resource Fork Padding
		 */
        if( !paddingFixed || macFile.rsrcForkLen % 128 > 0 )
			{
			winStart = winEnd;
			winEnd = winStart + 128 - macFile.rsrcForkLen % 128;

			if( currPos >= winStart && currPos < winEnd )
				{
				long toWriteCount = winEnd - currPos;
				long countToWrite = Math.min( len, toWriteCount );
				currPos += countToWrite;
				offset += countToWrite;
				len -= countToWrite;
				}
			}

		// done is set on any write that gets past the resource fork stage with data left. Any
		// bytes still remaining after the last padding window are rejected below.
		done = true;
		if( len <= 0 ) return;

		throw new IOException( "MacBinary finished, unexpected extra stream data" );
		}

	public void close() throws IOException
		{
		if( dataForkOut != null )
			{
			dataForkOut.close();
			}
		if( rsrcForkOut != null )
			{
			rsrcForkOut.close();
			}

		// postCreateNewMacFile is the last step and runs after both fork streams are closed.
		macFile.postCreateNewMacFile();
		}

	@Override
    public void flush() throws IOException
		{
		if( dataForkOut != null )
			{
			dataForkOut.flush();
			}
		if( rsrcForkOut != null )
			{
			rsrcForkOut.flush();
			}
		}

	@Override
    public void write( byte[] b ) throws IOException
		{
		write( b, 0, b.length );
        }

	@Override
    public void write( int b ) throws IOException
		{
		// The cast keeps the low 8 bits of b, as OutputStream.write(int) requires.
		byte[] buf = new byte[1];
        buf[0] = (byte)b;
		write( buf, 0, 1 );
		}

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
