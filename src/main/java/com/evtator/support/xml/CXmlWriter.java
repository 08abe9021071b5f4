package com.evtator.support.xml;

import java.io.IOException;
import java.io.ObjectOutput;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class to write the xml hierarchie to a object stream in an efficient way.
 * The bytes are written in blocks, each block starts with its two-byte length.
 * The format of this information is described next:
 *
 * <pre>
 * node : (MARKER_STARTCHILD | MARKER_STARTCHILD_DATAINTERFACE class) name content (node)* MARKER_ENDCHILD
 *
 * content : value                        (cdata, comment, doctype, processing instruction, text)
 *         | int (count) count*(name value) (element)
 *         |                              (other node types)
 *
 * name : TYPE_NULL
 *      | 0 (empty name)
 *      | TYPE_NEWNAME string
 *      | TYPE_NAME int (id)
 *
 * class : TYPE_NEWNAME string
 *       | TYPE_NAME int (id)
 *
 * value: TYPE_NULL
 *      | TYPE_BOOLEAN_FALSE
 *      | TYPE_BOOLEAN_TRUE
 *      | TYPE_INTEGER int
 *      | TYPE_LONG 8-bytes long
 *      | TYPE_FLOAT int (float bits)
 *      | TYPE_DOUBLE 8-bytes long (double bits)
 *      | TYPE_DATE 8-bytes long
 *      | TYPE_XS_* 8-bytes long (milliseconds)
 *      | TYPE_XS_DURATION int (months) 8-bytes long (milliseconds)
 *      | TYPE_FLAGS 5*(int 0|1)
 *      | TYPE_UPDATE_VALUE (value \<orgVal\>) (value \<newVal\>) (value \<newFct\>)
 *      | 0 (empty string)
 *      | TYPE_CACHED_STRING int (id)
 *      | string
 *
 * string : TYPE_NULL
 *        | int (size) ( size*(char) )
 *
 * int : 0xxxxxxx                 0..127
 *     | 1000xxxx 1*byte          12 bits
 *     | 1001xxxx 2*byte          20 bits
 *     | 1010xxxx 3*byte          28 bits
 *     | 10110000 4*byte          any value
 *     | 1100xxxx                 negated, 4 bits
 *     | 1101xxxx 1*byte          negated, 12 bits
 *     | 1110xxxx 2*byte          negated, 20 bits
 *     | 1111xxxx 3*byte          negated, 28 bits
 *
 * char : 0xxxxxxx
 *      | 110xxxxx 10xxxxxx
 *      | 1110xxxx 10xxxxxx 10xxxxxx
 * </pre>
 */
public class CXmlWriter  {
	/** Start of a xml-node */
	static public final int MARKER_STARTCHILD = 0;
	/** End of a xml-node, must be paired with MARKER_STARTCHILD */
	static public final int MARKER_ENDCHILD = 1;
	/** Start of a xml-node with DataInterface, must be paired with MARKER_ENDCHILD */
	static public final int MARKER_STARTCHILD_DATAINTERFACE = 2;
	/**
	 * Type tags are negative so they never clash with a string length, which is always zero or
	 * more. -1..-15 encode in one byte and -16..-21 in two.
	 */
	static public final int TYPE_NULL               = -1;
	static public final int TYPE_BOOLEAN_FALSE      = -2;
	static public final int TYPE_BOOLEAN_TRUE       = -3;
	static public final int TYPE_INTEGER            = -4;
	static public final int TYPE_LONG               = -5;
	static public final int TYPE_FLOAT              = -6;
	static public final int TYPE_DOUBLE             = -7;
	static public final int TYPE_DATE               = -8; 
	static public final int TYPE_NEWNAME            = -9;
	static public final int TYPE_NAME               = -10;
	static public final int TYPE_FLAGS              = -11;
	static public final int TYPE_UPDATE_VALUE       = -12;
	static public final int TYPE_CACHED_STRING      = -13;
	// direct values of XsDateTime
	static public final int TYPE_XS_DATE_TIME       = -8;
    static public final int TYPE_XS_DATE            = -14;
    static public final int TYPE_XS_TIME            = -15;
    static public final int TYPE_XS_G_YEAR          = -16;
    static public final int TYPE_XS_G_YEAR_MONTH    = -17;
    static public final int TYPE_XS_G_MONTH         = -18;
    static public final int TYPE_XS_G_MONTH_DAY     = -19;
    static public final int TYPE_XS_G_DAY           = -20;
    static public final int TYPE_XS_DURATION        = -21;

	
	
	/**
	 * A full block is 2048 bytes including its two length bytes, which fits the 16-bit length
	 * header.
	 */
	static public final int BYTE_BUF_SIZE = 2048;
    static public final int STRING_CACHE_SIZE = 1000;

    /** Current position in b where to put the next byte */
	private int pos = 0;
	/** Buffer (independent from underlying stream) */
    public byte b[] = new byte[BYTE_BUF_SIZE];

	/**
	 * When false, every node starts with MARKER_STARTCHILD and no class is written.
	 */
	private boolean withDataInterface;
	
	/** Output */
	private ObjectOutput out = null;

	/** Serial id counter for names */
	private int nameId = 0; 
	/** id of element names */
	private HashMap<String,Integer> names = new HashMap();
	
	/** Serial id counter for classes */
	private int classId = 0; 
	/** id of classes */
	private HashMap<Class,Integer> classes = new HashMap();
	
	/** Serial id counter for strings */
	private int cacheId = 0;
	/** id of the last strings */
    private Map<String, Integer> cache = lruCache(STRING_CACHE_SIZE);

    /**
     * Create the writer
     */
    public CXmlWriter(boolean withDataInterface) {
        this.withDataInterface = withDataInterface;
    }
    
	/**
	 * Write the currently buffered bytes to <code>out</code> and adjust pos
	 */
	public final void flushBuffer() throws IOException {
	    // The header holds the block length including its own two bytes, big-endian. 12 bytes of
	    // data give pos 14 and the header 0x00 0x0E.
	    b[1] = (byte)pos;
	    b[0] = (byte)(pos >>> 8);
	    out.write(b, 0, pos);
	    // Reserve the two header bytes of the next block.
	    pos = 2;
	}
	
    /**
     * Variable-length int, see the class comment. Every branch makes room first, so an encoded int
     * never spans two blocks. 300 (0x12C) becomes 0x81 0x2C, -5 becomes 0xC5 and -300 becomes 0xD1
     * 0x2C.
     */
    public final void writeInt( int val ) throws IOException {
        if (val >= 0) {
            if ((val & ~0x7f)==0) {
                if (pos >= BYTE_BUF_SIZE) {
                    flushBuffer();
                }
                b[pos++] = (byte)val;
            } else if ((val & ~0xfff)==0) {
                if (pos + 2 > BYTE_BUF_SIZE) {
                    flushBuffer();
                }

                b[pos+1] = (byte)val;
                b[pos+0] = (byte)(0x80|(val >>> 8));
                pos += 2;
            } else if ((val & ~0xfffff)==0) {
                if (pos + 3 > BYTE_BUF_SIZE) {
                    flushBuffer();
                }

                b[pos+2] = (byte)val;
                b[pos+1] = (byte)(val >>> 8);
                b[pos+0] = (byte)(0x90|(val >>> 16));
                pos += 3;
            } else if ((val & 0xf0000000)==0) {
                if (pos + 4 > BYTE_BUF_SIZE) {
                    flushBuffer();
                }

                b[pos+3] = (byte)val;
                b[pos+2] = (byte)(val >>> 8);
                b[pos+1] = (byte)(val >>> 16);
                b[pos+0] = (byte)(0xa0|(val >>> 24));
                pos += 4;
            } else {
                if (pos + 5 > BYTE_BUF_SIZE) {
                    flushBuffer();
                }

                b[pos+4] = (byte)val;
                b[pos+3] = (byte)(val >>> 8);
                b[pos+2] = (byte)(val >>> 16);
                b[pos+1] = (byte)(val >>> 24);
                b[pos+0] = (byte)0xb0;
                pos += 5;
            }
        } else {
            // val is now the magnitude. For Integer.MIN_VALUE it stays negative and falls through
            // to the 5-byte branch.
            val = -val;
            
            // Only 4 payload bits fit in the single negated byte, so -1..-15 take one byte and -16
            // already takes two.
            if ((val & ~0x0f)==0) {
                if (pos >= BYTE_BUF_SIZE) {
                    flushBuffer();
                }
                b[pos++] = (byte)(0xc0|val);
            } else if ((val & ~0xfff)==0) {
                if (pos + 2 > BYTE_BUF_SIZE) {
                    flushBuffer();
                }

                b[pos+1] = (byte)val;
                b[pos+0] = (byte)(0xd0|(val >>> 8));
                pos += 2;
            } else if ((val & ~0xfffff)==0) {
                if (pos + 3 > BYTE_BUF_SIZE) {
                    flushBuffer();
                }

                b[pos+2] = (byte)val;
                b[pos+1] = (byte)(val >>> 8);
                b[pos+0] = (byte)(0xe0|(val >>> 16));
                pos += 3;
            } else if ((val & 0xf0000000)==0) {
                if (pos + 4 > BYTE_BUF_SIZE) {
                    flushBuffer();
                }

                b[pos+3] = (byte)val;
                b[pos+2] = (byte)(val >>> 8);
                b[pos+1] = (byte)(val >>> 16);
                b[pos+0] = (byte)(0xf0|(val >>> 24));
                pos += 4;
            } else {
                if (pos + 5 > BYTE_BUF_SIZE) {
                    flushBuffer();
                }
                // Magnitudes of 28 bits or more are stored as the raw two's-complement value under
                // 0xb0, the same as large positives.
                val = -val;
                b[pos+4] = (byte)(val);
                b[pos+3] = (byte)(val >>> 8);
                b[pos+2] = (byte)(val >>> 16);
                b[pos+1] = (byte)(val >>> 24);
                b[pos+0] = (byte)0xb0;
                pos += 5;
            }
        }
	}

    /**
     * Always 8 bytes, big-endian, and never split across blocks.
     */
    public final void writeLong( long l ) throws IOException {
        if (pos + 8 > BYTE_BUF_SIZE) {
            flushBuffer();
        }

        b[pos+7] = (byte)(l       );
        b[pos+6] = (byte)(l >>>  8);
        b[pos+5] = (byte)(l >>> 16);
        b[pos+4] = (byte)(l >>> 24);
        b[pos+3] = (byte)(l >>> 32);
        b[pos+2] = (byte)(l >>> 40);
        b[pos+1] = (byte)(l >>> 48);
        b[pos+0] = (byte)(l >>> 56);
        pos += 8;
	}

    /**
     * One to three bytes per UTF-16 char. A surrogate pair becomes two 3-byte sequences and 0x00 a
     * single zero byte. Example: 0xE9 becomes 0xC3 0xA9.
     */
    public final void writeChar(char c) throws IOException {
        if (c < 0x80) {
            if (pos >= BYTE_BUF_SIZE) {
                flushBuffer();
            }

            b[pos++] = (byte)c;
        } else if (c < 0x800) {
            if (pos + 2 > BYTE_BUF_SIZE) {
                flushBuffer();
            }

            b[pos + 1] = (byte)(0x80 | (c       & 0x3F));
            b[pos + 0] = (byte)(0xC0 | ((c >> 6) & 0x1F));
            pos += 2;
        } else {
            if (pos + 3 > BYTE_BUF_SIZE) {
                flushBuffer();
            }

            b[pos + 2] = (byte)(0x80 | (c        & 0x3F));
            b[pos + 1] = (byte)(0x80 | ((c >>  6) & 0x3F));
            b[pos + 0] = (byte)(0xE0 | ((c >> 12) & 0x0F));
            pos += 3;
        }
    }

    /**
     * Write a string an optimized way.
     */
	public final void writeString( String val ) throws IOException {
		// The length prefix counts chars, not bytes.
		if (val != null) {
			int len = val.length();
			writeInt(len);

			for (int i = 0; i < len; i++) {
                char c = val.charAt(i);
				// Fast path for ASCII while the block has room. Anything else goes through
				// writeChar, which flushes when needed.
				if (c < 0x80 && pos < BYTE_BUF_SIZE) {
				    b[pos++] = (byte)c;
			    } else {
			        writeChar(c);
			    }
			}
		} else {
			// TYPE_NULL keeps null distinct from an empty string (length 0).
			writeInt(TYPE_NULL);
		}
	}

    /**
     * Names get ids 0, 1, 2... in first-seen order, and a repeat writes TYPE_NAME and the id. The
     * reader must number TYPE_NEWNAME entries the same way. The table lives as long as the writer,
     * across calls to write(ObjectOutput, AXml).
     */
    public final void writeName(String name) throws IOException {
        if (name == null) {
            writeInt(TYPE_NULL);
        } else if (name.length()==0) {
            writeInt(0);
        } else {
            Integer nameIndex = names.get(name); 
            if (nameIndex != null){
                // already exist, then write the index
                writeInt(TYPE_NAME);
                writeInt(nameIndex);
            } else {
                // new name, then reserve new index and write the name
                nameIndex = nameId++;
                names.put(name, nameIndex);
                writeInt(TYPE_NEWNAME);
                writeString(name);
                
            }
        }
	}
	
    /**
     * Classes have their own id counter but reuse the TYPE_NAME/TYPE_NEWNAME tags. c must not be
     * null.
     */
    public final void writeClass(Class c) throws IOException {
        Integer i = classes.get(c); 
        if (i != null){
            // already exist, then write the index
            writeInt(TYPE_NAME);
            writeInt(i);
        } else {
            // new class, then reserve new index and write the class name
            i = classId++;
            classes.put(c, i);
            writeInt(TYPE_NEWNAME);
            writeString(c.getName());
        }
    }
	
    /**
     * Write an XML-Value
     */
	public final void writeObject( Object val ) throws IOException {
		// Checked in this order and the first matching type wins. Anything not listed is written
		// as a string.
		if (val == null) {
			writeInt(TYPE_NULL);
		} else if (val instanceof Boolean) {
			if (((Boolean)val).booleanValue()) {
				writeInt(TYPE_BOOLEAN_TRUE);
			} else {
				writeInt(TYPE_BOOLEAN_FALSE);
			}
		} else if (val instanceof Integer) {
			writeInt(TYPE_INTEGER);
			writeInt(((Integer)val).intValue());
        } else if (val instanceof Long) {
            writeInt(TYPE_LONG);
            writeLong(((Long)val).longValue());
        } else if (val instanceof Float) {
            writeInt(TYPE_FLOAT);
            // Float bits go through writeInt, so most values take 5 bytes. For example, 1.0f is
            // 0x3F800000, whose top nibble is set.
            writeInt(Float.floatToIntBits(((Float)val).floatValue()));
        } else if (val instanceof Double) {
            writeInt(TYPE_DOUBLE);
            writeLong(Double.doubleToLongBits(((Double)val).doubleValue()));
        } else if (val instanceof XsDateTime) {
            XsDateTime d = (XsDateTime)val;
            // An unknown type throws before any byte of this value is written, but earlier nodes
            // are already buffered.
            switch (d.getType()) {
                case DATE_TIME: writeInt(TYPE_XS_DATE_TIME); break;
                case DATE:      writeInt(TYPE_XS_DATE); break;
                case TIME:      writeInt(TYPE_XS_TIME); break;
                case G_YEAR:    writeInt(TYPE_XS_G_YEAR); break;
                case G_YEAR_MONTH: writeInt(TYPE_XS_G_YEAR_MONTH); break;
                case G_MONTH:   writeInt(TYPE_XS_G_MONTH); break;
                case G_MONTH_DAY: writeInt(TYPE_XS_G_MONTH_DAY); break;
                case G_DAY:     writeInt(TYPE_XS_G_DAY); break;
                default:
                    throw new IllegalArgumentException("unknown: " + d.getType());
            }
            writeLong(d.toMilliseconds());
        } else if (val instanceof XsDuration) {
            XsDuration d = (XsDuration)val;
            writeInt(TYPE_XS_DURATION);
            writeInt(d.yearMonthToMonths());
            writeLong(d.dayTimeToMilliseconds());
        } else if (val instanceof Date) {
            writeInt(TYPE_DATE);
            writeLong(((Date)val).getTime());
		} else if (val instanceof DXml.Flags) {
			// Five ints of 0 or 1, one byte each, in this fixed order.
			writeInt(TYPE_FLAGS);
			DXml.Flags flags = (DXml.Flags)val;
			writeInt(flags.isPersistent ? 1 : 0);
			writeInt(flags.isTransactional ? 1 : 0);
			writeInt(flags.isNew ? 1 : 0);
			writeInt(flags.isModified ? 1 : 0);
			writeInt(flags.isDeleted ? 1 : 0);
		} else if (val instanceof DXml.UpdateValue) {
			writeInt(TYPE_UPDATE_VALUE);
			DXml.UpdateValue updateValue = (DXml.UpdateValue)val;
			// Nested values are written recursively in the order orgVal, newVal, newFct.
			writeObject(updateValue.orgVal);
			writeObject(updateValue.newVal);
			writeObject(updateValue.newFct);
		} else {
            String valString;
	        if (val instanceof AttributeWriter) {
                valString = ((AttributeWriter)val).serializeAttr();
	        } else {
                valString = val.toString();
		    }
		    // Empty strings are written as 0 and never enter the cache.
		    if (valString == null) {
                writeInt(TYPE_NULL);
		    } else if (valString.length()==0) {
                writeInt(0);
		    } else {
	            // The cache is access-ordered, so a hit also makes the string most recently used.
	            // Ids are never reused: a string evicted from the 1000-entry cache gets a fresh id
	            // when written again.
	            Integer cachedId = cache.get(valString);
	            if (cachedId != null) {
                    writeInt(TYPE_CACHED_STRING);
                    writeInt(cachedId);
	            } else {
		            // The id is taken before the text is written, so full strings are numbered in
		            // the order they appear in the stream.
		            cache.put(valString, cacheId++);
                    writeString(valString);
	            }
		    }
		}
	}
	
	/**
	 * Write an xml tree to <code>out</code>.
     * 
	 * @param out
	 * @param root
	 * @throws IOException
	 */
	public void write( ObjectOutput out, AXml root ) throws IOException {
		// The target and pos are set on each call. pos 2 leaves room for the first block's header.
		this.out = out;
		this.pos = 2;
		this.write(root);
        // Always emits a final block, even one holding only its two-byte header. out itself is not
        // flushed here.
        flushBuffer();
	}
    
	/**
     * Write an xml-node to the stream.
     */
	public final void write(AXml node) throws IOException {
        // add/check data interface to tree with created data interface or write new 
		if (withDataInterface && node.getDataInterface() instanceof DXml) {
			// Only DXml data interfaces are recorded, followed by their class.
			this.writeInt(CXmlWriter.MARKER_STARTCHILD_DATAINTERFACE);
			// serialize name of class
            writeClass(node.getDataInterface().getClass());
		} else {
            this.writeInt(CXmlWriter.MARKER_STARTCHILD);
		}

        // write name of the node
		this.writeName(node.getNodeName());

        // write value of the node if value is possible
		switch (node.getNodeType()) {
		case Node.CDATA_SECTION_NODE:
		case Node.COMMENT_NODE:
		case Node.DOCUMENT_TYPE_NODE:
        case Node.PROCESSING_INSTRUCTION_NODE:
        case Node.TEXT_NODE:
			writeObject(node.getNodeValue());
			break;
		case Node.ELEMENT_NODE:
			// The count must match the number of name/value pairs the loop below writes.
			writeInt(node.countAttributes());
			for (Node attr : node.getAttributes()) {
			    this.writeName(attr.getNodeName());
				this.writeObject(attr.getNodeValueObject());
			}
			break;
		}

        // write children recursive
		for (AXml child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			write(child);
		}

		// write endmarker
        this.writeInt(CXmlWriter.MARKER_ENDCHILD);
	}
	
    /**
     * Ready-to-use LRU cache, based on {@link LinkedHashMap}.
     *
     * <p>This cache has a fixed maximum number of elements (<code>maxSize</code>).
     * If the cache is full and another entry is added, the LRU (least recently used) entry is dropped.
     */
    public static Map<String,Integer> lruCache(final int maxSize) {
      // Access order true makes get() refresh an entry. 1000*4/3 = 1333, which the map rounds up
      // to 2048 with threshold 1536, so the 1001 entries held just before an eviction never
      // trigger a resize.
      return new LinkedHashMap<String,Integer>(maxSize*4/3, 0.75f, true) {
      
        @Override
        protected boolean removeEldestEntry(Map.Entry<String,Integer> eldest) {
          // Called after each put, so the size briefly reaches maxSize+1 before the least recently
          // used entry is dropped.
          return size() > maxSize;
        }

      };
    }
	
}
