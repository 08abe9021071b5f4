package com.evtator.support.util;

/**
 * This class implements an byte array. On top of the functionality the class provides a lot of set/get
 * methods to support little endian and big endian systems.
 */
public final class ByteArray
{
	/**  The normal platform byte order
	*/
	protected static boolean bigEndianSystem;

	static
	{
		if ( java.nio.ByteOrder.nativeOrder() == java.nio.ByteOrder.LITTLE_ENDIAN )
		{
			bigEndianSystem = false;
		}
		else
		{
			bigEndianSystem = true;
		}
	}

	/** The byte array
	*/
	protected byte b[];

	private boolean bigEndian;

	/**
	 * Constructs an instance from a byte array.
	 * @param b byte array
	 */
	public ByteArray(byte b[]){
	    this.b = b;
	    bigEndian = bigEndianSystem;
	}

	/**
	 * Constructs an instance from given parameters.
	 */
	public ByteArray(byte b[], boolean bigEndianBuffer) {
	    this.b = b;
	    bigEndian = bigEndianBuffer;
    }

	/**
	 * Constructs an instance from a byte array size.
	 * @param size size of the byte array
	 */
	public ByteArray(int size){
	    b = new byte [size];
	    bigEndian = bigEndianSystem;
	}

	/**
	 * Constructs an instance from given parameters.
	 * @param size  size of the byte array
	 */
	public ByteArray(int size, boolean bigEndianBuffer){
	    b = new byte [size];
	    bigEndian = bigEndianBuffer;
	}

	/**
	 * Returns the internal byte array.
	 * @return internal byte array
	 */
	public byte[] getBytes(){
	    return b;
	}

	/**
     * Returns the Byte stored at a specified position.
	 * @param offset where the byte is stored
	 */
	public byte getByteAt(int offset){
		return b[offset];
	}

	/**
     * Returns the unsigned Byte stored at a specified position.
	 * @param offset where the byte is stored
	 */
	public int getUByteAt(int offset){
		return (int) b[offset] & 0xff;
	}

	/**
	 * Returns the Short stored at a specified position.<br>
	 * Note, this method always reads big endian order.
	 * @param offset where the short is stored
	 */
	public short getShortAt(int offset){
		return (short) ((((int) b[offset+0] & 0xff) << 8)+
		                             (((int) b[offset+1] & 0xff)     ));
	}

	/**
	 * Returns the Short stored at a specified position.<br>
	 * Note, this method does explicitly the conversation from big endian or little
     * endian according to the buffer byte order
	 * @param offset where the short is stored
	 */
	public short getSystemShortAt(int offset){
		if (bigEndian){
			return (short) ((((int) b[offset+0] & 0xff) << 8)+
			                 (((int) b[offset+1] & 0xff)     ));
		}
		return (short) ((((int) b[offset+1] & 0xff) << 8)+
		                 (((int) b[offset+0] & 0xff)     ));
	}

	/**
	 * Returns the unsigned Short stored at a specified position.<br>
	 * Note, this method always reads big endian order.
	 * @param offset where the short is stored
	 */
	public final int getUShortAt(int offset){
		return (((int) b[offset+0] & 0xff) << 8)+
		        (((int) b[offset+1] & 0xff)     );
	}

	/**
	 * Returns the unsigned Short stored at a specified position.<br>
	 * Note, this method does explicitly the conversation from big endian or little
     * endian according to the buffer byte order.
	 * @param offset where the short is stored
	 */
	public int getSystemUShortAt(int offset){
		if (bigEndian){
			return (((int) b[offset+0] & 0xff) << 8)+
			        (((int) b[offset+1] & 0xff)     );
		}
		return (((int) b[offset+1] & 0xff) << 8)+
		        (((int) b[offset+0] & 0xff)     );
	}

	/**
	 * Returns the Integer stored at a specified position.<br>
	 * Note, this method always reads big endian order.
	 * @param offset where the integer is stored
	 */
	public int getIntAt(int offset){
		return  (((int) b[offset+0] & 0xff) << 24) |
		        (((int) b[offset+1] & 0xff) << 16) |
		        (((int) b[offset+2] & 0xff) << 8 ) |
		        (((int) b[offset+3] & 0xff) << 0 );
	}

	/**
	 * Returns the Integer stored at a specified position.<br>
	 * Note, this method does explicitly the conversation from big endian or little
     * endian according to the buffer byte order.
	 * @param offset where the integer is stored
	 */
	public int getSystemIntAt(int offset) {
		if (bigEndian){
			return  (((int) b[offset+0] & 0xff) << 24) |
			        (((int) b[offset+1] & 0xff) << 16) |
			        (((int) b[offset+2] & 0xff) << 8 ) |
			        (((int) b[offset+3] & 0xff) << 0 );
		}
		return  (((int) b[offset+3] & 0xff) << 24) |
		        (((int) b[offset+2] & 0xff) << 16) |
		        (((int) b[offset+1] & 0xff) << 8 ) |
		        (((int) b[offset+0] & 0xff) << 0 );
	}

	/**
	 * Returns the unsigned Integer stored at a specified position.<br>
	 * Note, this method always reads big endian order.
	 * @param offset where the integer is stored
	 */
	public long getUIntAt(int offset){
		return  (((long) b[offset+0] & 0xff) << 24) +
		        (((long) b[offset+1] & 0xff) << 16) +
		        (((long) b[offset+2] & 0xff) << 8 ) +
		        (((long) b[offset+3] & 0xff) << 0 );
	}

	/**
	 * Returns the unsigned Integer stored at a specified position.<br>
     * Note, this method explicitly converts the bytes according to the buffer byte order.
	 * @param offset where the integer is stored
	 */
	public long getSystemUIntAt(int offset){
		if (bigEndian){
			return  (((long) b[offset+0] & 0xff) << 24) +
			        (((long) b[offset+1] & 0xff) << 16) +
			        (((long) b[offset+2] & 0xff) << 8 ) +
			        (((long) b[offset+3] & 0xff) << 0 );
		}
		return  (((long) b[offset+3] & 0xff) << 24) +
		        (((long) b[offset+2] & 0xff) << 16) +
		        (((long) b[offset+1] & 0xff) << 8 ) +
		        (((long) b[offset+0] & 0xff) << 0 );
	}

	/**
	 * Returns the Long stored at a specified position.<br>
	 * Note, this method always reads big endian order.
	 * @param offset where the long is stored
	 */
	public long getLongAt(int offset){
		return    (((long)b[offset+0] & 0xff) << 56) |
		           (((long)b[offset+1] & 0xff) << 48) |
		           (((long)b[offset+2] & 0xff) << 40) |
		           (((long)b[offset+3] & 0xff) << 32) |
		           (((long)b[offset+4] & 0xff) << 24) |
		           (((long)b[offset+5] & 0xff) << 16) |
		           (((long)b[offset+6] & 0xff) << 8 ) |
		           (((long)b[offset+7] & 0xff) << 0 );
	}

	/**
	 * Returns the Long stored at a specified position.<br>
	 * Note, this method explicitly converts the bytes according to the buffer byte order.
	 * @param offset where the long is stored
	 */
	public long getSystemLongAt(int offset){
		if (bigEndian){
			return    (((long)b[offset+0] & 0xff) << 56) |
			           (((long)b[offset+1] & 0xff) << 48) |
			           (((long)b[offset+2] & 0xff) << 40) |
			           (((long)b[offset+3] & 0xff) << 32) |
			           (((long)b[offset+4] & 0xff) << 24) |
			           (((long)b[offset+5] & 0xff) << 16) |
			           (((long)b[offset+6] & 0xff) << 8 ) |
			           (((long)b[offset+7] & 0xff) << 0 );
		}
		return    (((long)b[offset+7] & 0xff) << 56) |
		           (((long)b[offset+6] & 0xff) << 48) |
		           (((long)b[offset+5] & 0xff) << 40) |
		           (((long)b[offset+4] & 0xff) << 32) |
		           (((long)b[offset+3] & 0xff) << 24) |
		           (((long)b[offset+2] & 0xff) << 16) |
		           (((long)b[offset+1] & 0xff) << 8 ) |
		           (((long)b[offset+0] & 0xff) << 0 );
	}

	/**
     * Returns the Double stored at a specified position.<br>
	 * @param offset where the double is stored
	 */
	public double getDouble(int offset) throws Exception {
		return Double.longBitsToDouble(getLongAt(offset));
	}

	/**
	 * Sets byte value
	 * @param offset Where the byte will be set
	 * @param value the byte which will be set at offset
	 */
	public void setByteAt(int offset, byte value){
		b[offset] = value;
	}

	/**
	 * Sets bytes
	 * @param offset Where the bytes will be set
	 * @param b byte array to be set
	 */
	public void setBytesAt(int offset, byte []b){
	    System.arraycopy(b,0,this.b,offset,b.length);
	}

	/**
	 * Sets bytes
	 * @param offset Where the bytes will be set
	 * @param count number of bytes to be set
	 * @param b byte array to be set
	 */
	public void setBytesAt(int offset, int count, byte b[]){
           System.arraycopy(b,0,this.b,offset,count);
	}


    /**
     * Sets bytes
     * @param destOffset Where the source bytes will be set
     * @param sourceOffset From where the source bytes will be set
     * @param count number of bytes to be set
     * @param b byte array to be set
     */
    public void setBytesAt(int destOffset, int sourceOffset, int count, byte b[]){
        System.arraycopy(b,sourceOffset,this.b,destOffset,count);
    }

    /**
     * Returns bytes
     * @param offset From where the bytes will be copied
     * @param count Number of bytes which will be copied
     * @return new byte array constructed by copying values from offset to offset + count
     */
    public byte[] getBytesAt(int offset, int count){
        byte[] b = new byte[count];
        System.arraycopy(this.b,offset,b,0,count);
        return b;
    }

    /**
     * Gets bytes to a target buffer
     * @param offset From where the bytes will be copied
     * @param count Number of bytes which will be copied
     * @param targetBuf byte array to be written to
     * @param targetOffset Where this method will be started to copy bytes
     */
    public void getBytesAt(int offset, int count, byte[] targetBuf, int targetOffset){
        System.arraycopy(this.b, offset, targetBuf, targetOffset, count);
    }


	/**
	 * Sets Short value (always in big endian order)
	 * @param offset Where the byte will be set
	 * @param value the byte which will be set at offset
	 */
	public void setShortAt(int offset, short value){
		b[offset+0] = (byte)(value >> 8);
		b[offset+1] = (byte)(value);
	}

   	/**
   	 * Sets Short value (converts this operation explicitely to the buffer byte order)
   	 * @param offset Where the byte will be set
   	 * @param value the byte which will be set at offset
   	 */
	public void setSystemShortAt(int offset, short value){
		if (bigEndian){
			b[offset+0] = (byte)(value >> 8);
			b[offset+1] = (byte)(value);
		} else {
			b[offset+1] = (byte)(value >> 8);
			b[offset+0] = (byte)(value);
		}
	}

   	/**
   	 * Sets Integer value (always in big endian order)
   	 * @param offset Where the byte will be set
   	 * @param value the Integer which will be set at offset
   	 */
	public void setIntAt(int offset, int value){
		b[offset+0] = (byte)(value >> 24);
		b[offset+1] = (byte)(value >> 16);
		b[offset+2] = (byte)(value >> 8);
		b[offset+3] = (byte)(value);
	}

   	/**
   	 * Sets Integer value (converts this operation explicitely to the buffer byte order)
   	 * @param offset Where the byte will be set
   	 * @param value the Integer which will be set at offset
   	 */
	public void setSystemIntAt(int offset, int value){
		if (bigEndian){
			b[offset+0] = (byte)(value >> 24);
			b[offset+1] = (byte)(value >> 16);
			b[offset+2] = (byte)(value >> 8);
			b[offset+3] = (byte)(value);
		} else {
			b[offset+3] = (byte)(value >> 24);
			b[offset+2] = (byte)(value >> 16);
			b[offset+1] = (byte)(value >> 8);
			b[offset+0] = (byte)(value);
		}
	}

   	/**
   	 * Sets Long value
   	 * @param offset Where the byte will be set
   	 * @param value the Long which will be set at offset
   	 */
	public void setLongAt(int offset,long value){
		b[offset+0]= (byte)(value >>>56);
		b[offset+1]= (byte)(value >>>48);
		b[offset+2]= (byte)(value >>>40);
		b[offset+3]= (byte)(value >>>32);
		b[offset+4]= (byte)(value >>>24);
		b[offset+5]= (byte)(value >>>16);
		b[offset+6]= (byte)(value >>>8);
		b[offset+7]= (byte)(value >>>0);
	}

   	/**
   	 * Sets Long value
   	 * @param offset Where the byte will be set
   	 * @param value the Long which will be set at offset
   	 */
	public void setSystemLongAt(int offset,long value){
		if (bigEndian){
			b[offset+0]= (byte)(value >>>56);
			b[offset+1]= (byte)(value >>>48);
			b[offset+2]= (byte)(value >>>40);
			b[offset+3]= (byte)(value >>>32);
			b[offset+4]= (byte)(value >>>24);
			b[offset+5]= (byte)(value >>>16);
			b[offset+6]= (byte)(value >>>8);
			b[offset+7]= (byte)(value >>>0);
		} else {
			b[offset+7]= (byte)(value >>>56);
			b[offset+6]= (byte)(value >>>48);
			b[offset+5]= (byte)(value >>>40);
			b[offset+4]= (byte)(value >>>32);
			b[offset+3]= (byte)(value >>>24);
			b[offset+2]= (byte)(value >>>16);
			b[offset+1]= (byte)(value >>>8);
			b[offset+0]= (byte)(value >>>0);
		}
	}

	/**
	 * Sets Double value
	 * @param offset Where the double will be set
	 * @param value the double which will be set at offset
	 */
	public void setDoubleAt(int offset, double value) throws Exception {
		setLongAt(offset,Double.doubleToLongBits(value));
	}

	/**
     * Create byte array for value s with limit for length
     * @param s the value
     * @param limit the limit for length, limit is limited to 255
	 */
	public static byte[] toPStr (String s, int limit){
		if ( s == null ) {
			//null-Stringreferenz wandeln wir lieber in leeren Pascal-String um
			return new byte [1];
		}
		byte []bytes = s.getBytes();
		int len = bytes.length;

		if ( limit > 255 ) {
			limit = 255;
		}
		if ( len > limit ) {
			len = limit;
		}
		byte []pStr = new byte [len+1];

		System.arraycopy(bytes,0,pStr,1,len);
		pStr[0] = (byte)len;

		return pStr;
	}

	/**
	 * Create byte array for value s with default limit 255
     * @param s the value
	 */
	public static byte[] toPStr(String s){
		return toPStr(s,255);
	}

	/**
     * Set String value s with limit for lenght at offset
     * @param offset where the string will be set
     * @param s value
     * @param limit limit for the string length, limit is limited to 255
	 */
	public void setPStrAt(int offset, String s, int limit){
		if (s == null) {
			//null-Stringreferenz wandeln wir lieber in leeren Pascal-String um
			b[offset] = 0;
			return;
		}
		byte[] bytes = s.getBytes();
		int len = bytes.length;

		if (limit > 255) {
			limit = 255;
		}
		if (len > limit) {
			len = limit;
		}
		System.arraycopy(bytes,0,b,offset+1,len);
		b[offset] = (byte)len;
	}

    /**
     * Returns the String at a specified position.<br>
     * @param offset where the string begins
     */
	public String getPStrAt(int offset){
	    int len = (int) b[offset] & 0xff;
	    return new String(b,offset+1,len);
	}

    /**
     * Searches for sub byte array inside of own byte array.
     *
     * @param sub Sub byte array to search for in parent byte array
     * @return Offset of the first occurrence of the sub byte array or -1 if sub array was not found
     */
    public int indexOf(byte sub[]) {
        int cursor = 0;
        int[] failure = computeFailure(sub);

        if (b.length == 0)
            return -1;

        for (int i = 0; i < b.length; i++) {
            /*
             * Advance the state until either state equals pattern length, or
             * there's no more characters in the search text that match any of
             * the states of the pattern
             */
            while (cursor > 0 && sub[cursor] != b[i])
                cursor = failure[cursor - 1];

            /* Advance the state of the pattern */
            if (sub[cursor] == b[i])
                cursor++;

            /*
             * Pattern length equals state, which means we found a matching
             * substring
             */
            if (cursor == sub.length) {
                return i - sub.length + 1;
            }
        }
        return -1;
    }

    /**
     * Computes failure cases for finding a sub byte array.
     * The returned array has the same length as the sub byte array.
     * Each value of the array indicates the number of letters that matches the beginning.<br>
     *
     * The failure[k] value tells us how far we have progressed,
     * if we have matched a prefix pattern[0 ... k]
     *
     * @param sub Sub byte array
     * @return failure table. Same length as sub byte array
     */
    private int[] computeFailure (byte[] sub) {
        int[] failure = new int[sub.length];
        int matchedLength = 0;
        for (int i = 1; i < sub.length; i++) {
            while (matchedLength > 0 && sub[matchedLength] != sub[i])
                matchedLength = failure[matchedLength - 1];

            if (sub[matchedLength] == sub[i])
                matchedLength++;

            failure[i] = matchedLength;
        }
        return failure;
    }
}
