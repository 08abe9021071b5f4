package com.evtator.support.io;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Builds and reads the 128-byte MacBinary II header that precedes the forks of a MacBinary stream:
 * file name, Finder info, fork lengths and Mac dates, protected by a CRC over bytes 0 to 123.
 */
public class MacBinaryUtil
{
	public static final int HEADER_SIZE = 128;
	/** Value of byte 122 written by this class, the version that wrote the header. */
	public static final int VERSION = 130;
	/** Value of byte 123, the lowest version needed to read the header. */
	public static final int MIN_VERSION = 129;

	private MacBinaryUtil()
		{
		}

	/**
	 * Returns the MacBinary header of macFile, whose file info must have been read.
	 *
	 * @param otherName name written into the header instead of the file's name, or null
	 */
	public static byte[] getHeader( MacFile macFile, String otherName )
		{
		byte[] h = new byte[HEADER_SIZE];
		byte[] name = ( otherName != null ? otherName : macFile.getName() ).getBytes( StandardCharsets.ISO_8859_1 );
		int nameLen = Math.min( name.length, 63 );
		h[1] = (byte)nameLen;
		System.arraycopy( name, 0, h, 2, nameLen );
		byte[] fi = macFile.finderInfo.getBytes();
		System.arraycopy( fi, MacFile.FInfo_fdType, h, 65, 8 );	// type and creator
		h[73] = fi[MacFile.FInfo_fdFlags];
		System.arraycopy( fi, MacFile.FInfo_fdLocation_v, h, 75, 6 );	// location and folder
		putInt( h, 83, macFile.dataForkLen );
		putInt( h, 87, macFile.rsrcForkLen );
		putInt( h, 91, macFile.dateCreated );
		putInt( h, 95, macFile.dateModified );
		h[101] = fi[MacFile.FInfo_fdFlags + 1];
		h[122] = (byte)VERSION;
		h[123] = (byte)MIN_VERSION;
		int crc = crc( h, 124 );
		h[124] = (byte)( crc >> 8 );
		h[125] = (byte)crc;
		return h;
		}

	/**
	 * Sets the Finder info, fork lengths and dates of macFile from a MacBinary header. The file
	 * name in the header is not used; the MacFile names the file.
	 *
	 * @throws IOException if header is no MacBinary header
	 */
	public static void setHeader( MacFile macFile, byte[] header ) throws IOException
		{
		int nameLen = header[1] & 0xFF;
		if( header.length < HEADER_SIZE || header[0] != 0 || header[74] != 0 || nameLen < 1 || nameLen > 63 )
			{
			throw new IOException( "Not a MacBinary header" );
			}
		if( ( header[122] & 0xFF ) >= MIN_VERSION
				&& crc( header, 124 ) != ( ( ( header[124] & 0xFF ) << 8 ) | ( header[125] & 0xFF ) ) )
			{
			throw new IOException( "MacBinary header CRC mismatch" );
			}
		byte[] fi = macFile.finderInfo.getBytes();
		System.arraycopy( header, 65, fi, MacFile.FInfo_fdType, 8 );
		fi[MacFile.FInfo_fdFlags] = header[73];
		fi[MacFile.FInfo_fdFlags + 1] = header[101];
		System.arraycopy( header, 75, fi, MacFile.FInfo_fdLocation_v, 6 );
		macFile.dataForkLen = getInt( header, 83 );
		macFile.rsrcForkLen = getInt( header, 87 );
		macFile.dateCreated = getInt( header, 91 );
		macFile.dateModified = getInt( header, 95 );
		}

	/** CRC-16/CCITT (polynomial 0x1021, start 0) as used by MacBinary II. */
	static int crc( byte[] b, int len )
		{
		int crc = 0;
		for( int i = 0; i < len; i++ )
			{
			crc ^= ( b[i] & 0xFF ) << 8;
			for( int bit = 0; bit < 8; bit++ )
				{
				crc = ( crc & 0x8000 ) != 0 ? ( crc << 1 ) ^ 0x1021 : crc << 1;
				}
			}
		return crc & 0xFFFF;
		}

	private static void putInt( byte[] b, int off, long value )
		{
		b[off] = (byte)( value >> 24 );
		b[off + 1] = (byte)( value >> 16 );
		b[off + 2] = (byte)( value >> 8 );
		b[off + 3] = (byte)value;
		}

	private static long getInt( byte[] b, int off )
		{
		return ( (long)( b[off] & 0xFF ) << 24 ) | ( ( b[off + 1] & 0xFF ) << 16 ) | ( ( b[off + 2] & 0xFF ) << 8 ) | ( b[off + 3] & 0xFF );
		}
	}
