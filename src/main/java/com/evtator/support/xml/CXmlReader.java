package com.evtator.support.xml;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.UTFDataFormatException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

/**
 * Class to read the CXml format including its Java object values from an ObjectInput.
 *
 */
public class CXmlReader {
    public static final Class<?>[] CONSTR_PARAM_TYPES = new Class[]{AXml.class};

    // size of the reusable char buffer
    public static final int CHAR_BUF_SIZE = 1024;
    // temporary read buffers
    private char[] cs = new char[CHAR_BUF_SIZE];
    private byte[] b = new byte[CHAR_BUF_SIZE * 2];
    private int pos = 0;
    private int blockLen;
    private ObjectInput in;
    // caches for names (AXml names / attribute names) and Java classes
    private ArrayList<String> names = new ArrayList<String>();
    private ArrayList<Constructor> classes = new ArrayList<Constructor>();
    private ArrayList<String> cache = new ArrayList<String>();

    private AXml root;

    /**
     * reader, that reads all element node to new xml tree instances.
     */
    public CXmlReader() {
        this(null);
    }

    /** reader, that sets this root on the top-level node, if set */
    public CXmlReader(AXml root) {
        super();
        this.root = root;
    }

    /**
     * Reads the next block; the first two bytes hold the block length (including these two bytes).
     */
    public final void readBlock() throws IOException {
        in.readFully(b, 0, 2);
        blockLen = (((int)b[1] & 0xff) + (((int)b[0] & 0xff) << 8));
        in.readFully(b, 2, blockLen - 2);
        pos = 2;
    }

    /**
     * Reads a variable length encoded int.
     * @return int value read
     * @throws IOException
     */
    public final int readInt() throws IOException {
        if (pos >= blockLen) {
            readBlock();
        }
        int b0 = b[pos++] & 255;
        if (b0 < 0x80) {        // small pos number
            return b0;
        }
        switch (b0 & 0xf0) {
        case 0x80:                  // 2 byte pos number
            int b1 = b[pos++] & 255;
            return ((b0 & 0xf) << 8) | b1;
        case 0x90:                    // 3 byte pos number
            b1 = b[pos++] & 255;
            int b2 = b[pos++] & 255;
            return ((b0 & 0xf) << 16) | (b1 << 8) | b2;
        case 0xa0:            // 4 byte pos number
            b1 = b[pos++] & 255;
            b2 = b[pos++] & 255;
            int b3 = b[pos++] & 255;
            return ((b0 & 0xf) << 24) | (b1 << 16) | (b2 << 8) | b3;
        case 0xb0:        // 5 byte number
            b1 = b[pos++] & 255;
            b2 = b[pos++] & 255;
            b3 = b[pos++] & 255;
            int b4 = b[pos++] & 255;
            return (b1 << 24) | (b2 << 16) | (b3 << 8) | b4;
        case 0xc0:                         // 1 byte neg number
            return -(b0 & 0xf);
        case 0xd0:                     // 2 byte neg number
            b1 = b[pos++] & 255;
            return -(((b0 & 0xf) << 8) | b1);
        case 0xe0:                 // 3 byte neg number
            b1 = b[pos++] & 255;
            b2 = b[pos++] & 255;
            return -(((b0 & 0xf) << 16) | (b1 << 8) | b2);
        case 0xf0:             // 4 byte neg number
            b1 = b[pos++] & 255;
            b2 = b[pos++] & 255;
            b3 = b[pos++] & 255;
            return -(((b0 & 0xf) << 24) | (b1 << 16) | (b2 << 8) | b3);
        default:
            throw new IOException("Illegal input stream format");
        }
    }

    /**
     * Reads a big endian 8 byte long.
     * @return long value read
     * @throws IOException
     */
    public final long readLong() throws IOException {
        if (pos >= blockLen) {
            readBlock();
        }
        long l = ((long)b[pos + 7] & 255)  + (((long)b[pos + 6] & 255) << 8)
                + (((long)b[pos + 5] & 255) << 16) + (((long)b[pos + 4] & 255) << 24)
                + (((long)b[pos + 3] & 255) << 32) + (((long)b[pos + 2] & 255) << 40)
                + (((long)b[pos + 1] & 255) << 48) + (((long)b[pos + 0] & 255) << 56);
        pos += 8;
        return l;
    }

    /**
     * Reads a unicode character UTF-8 read from the <code>ObjectInput</code> .
     */
    public final char readChar() throws IOException {
        if (pos >= blockLen) {
            readBlock();
        }
        int b1 = b[pos++] & 255;
        if ((b1 & 0x80) == 0) {
            return (char)b1;
        }
        if ((b1 & 0xE0) == 0xC0) {
            int b2 = b[pos++];
            return (char) (((b1 & 0x1F) << 6) | ((b2 & 0x3F) << 0));
        }
        if ((b1 & 0xF0) == 0xE0) {
            int b3 = b[pos + 1];
            int b2 = b[pos + 0];
            pos += 2;
            return (char) (((b1 & 0x0F) << 12) | ((b2 & 0x3F) << 6) | ((b3 & 0x3F) << 0));
        }
        throw new UTFDataFormatException();
    }

    /**
     * Reads a UTF-8 encoded String that should be an AXml element or attribute name from the <code>ObjectInput</code>.
     */
    public final String readName() throws IOException {
        int type = readInt();
        switch (type) {
        case CXmlWriter.TYPE_NEWNAME:
            String s = readString().intern();
            names.add(s);
            return s;
        case CXmlWriter.TYPE_NAME:
            int x = readInt();
            return names.get(x);
        case 0:
            return "";
        case CXmlWriter.TYPE_NULL:
            return null;

        default:
            throw new IOException("Illegal input stream format" + type);
        }
    }

    public final Constructor readClass() throws IOException {
        final int type = readInt();
        switch (type) {
        case CXmlWriter.TYPE_NEWNAME:
            String s = readString();

            Class<?> clazz = null;
            try {
                try {
                    // the classloader might be null if the access control does not allow to get the classloader
                    if (Thread.currentThread().getContextClassLoader() != null) {
                        clazz = Class.forName(s, false, Thread.currentThread().getContextClassLoader());
                    }
                }
                catch (ClassNotFoundException e) {
                }
                catch (SecurityException e) {
                }

                // fallback to classloader that loaded this class
                if (clazz == null) {
                    clazz = Class.forName(s, false, CXmlReader.class.getClassLoader());
                }
                Constructor constructor = clazz.getConstructor(CONSTR_PARAM_TYPES);
                classes.add(constructor);
                return constructor;
            }
            catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
            catch (SecurityException e) {
                throw new IOException(e);
            }
            catch (NoSuchMethodException e) {
                throw new IOException(e);
            }

        case CXmlWriter.TYPE_NAME:
            int x = readInt();
            return classes.get(x);
        default:
            throw new IOException("Illegal input stream format" + type);
        }
    }

    /**
     * Reads a length prefixed UTF-8 encoded String, a length of -1 stands for {@code null}.
     */
    public final String readString() throws IOException {
        int len = readInt();
        if (len == CXmlWriter.TYPE_NULL) {
            return null;
        }
        return readString(len);
    }

    /**
     * Reads a UTF-8 encoded String of {@code len} characters.
     */
    public final String readString(int len) throws IOException {
        if (len == 0) {
            return "";
        }
        char[] c = cs;
        if (len > CHAR_BUF_SIZE) {
            c = new char[len];
        }
        for (int i = 0; i < len ; i++) {
            c[i] = readChar();
        }
        return new String(c, 0, len);
    }

    /**
     * Reads a typed Object value from the <code>ObjectInput</code>.
     * @return the value read, may be {@code null}
     * @throws IOException
     */
    public final Object readObject() throws IOException {
        int type = readInt();
        if (type > 0) {
            String s = readString(type);
            cache.add(s);
            return s;
        }
        switch (type) {
        case CXmlWriter.TYPE_XS_DURATION:
            return XsDuration.fromMonthsMillis(readInt(), readLong());
        case CXmlWriter.TYPE_XS_G_DAY:
            return XsDateTime.fromMilliseconds(XsDateTime.XsDateTimeType.G_DAY, readLong());
        case CXmlWriter.TYPE_XS_G_MONTH_DAY:
            return XsDateTime.fromMilliseconds(XsDateTime.XsDateTimeType.G_MONTH_DAY, readLong());
        case CXmlWriter.TYPE_XS_G_MONTH:
            return XsDateTime.fromMilliseconds(XsDateTime.XsDateTimeType.G_MONTH, readLong());
        case CXmlWriter.TYPE_XS_G_YEAR_MONTH:
            return XsDateTime.fromMilliseconds(XsDateTime.XsDateTimeType.G_YEAR_MONTH, readLong());
        case CXmlWriter.TYPE_XS_G_YEAR:
            return XsDateTime.fromMilliseconds(XsDateTime.XsDateTimeType.G_YEAR, readLong());
        case CXmlWriter.TYPE_XS_TIME:
            return XsDateTime.fromMilliseconds(XsDateTime.XsDateTimeType.TIME, readLong());
        case CXmlWriter.TYPE_XS_DATE:
            return XsDateTime.fromMilliseconds(XsDateTime.XsDateTimeType.DATE, readLong());
        case CXmlWriter.TYPE_CACHED_STRING:
            int id = readInt();
            String s = cache.get(id);
            if (s == null) {
                throw new NullPointerException("cache does not contain string with id: " + id);
            }
            return s;

        case CXmlWriter.TYPE_UPDATE_VALUE:
            Object orgVal = readObject();
            Object newVal = readObject();
            Object newFct = readObject();
            return new DXml.UpdateValue(orgVal, newVal, newFct);

        case CXmlWriter.TYPE_FLAGS:
            boolean isPersistent = (readInt() == 1);
            boolean isTransactional = (readInt() == 1);
            boolean isNew = (readInt() == 1);
            boolean isModified = (readInt() == 1);
            boolean isDeleted = (readInt() == 1);
            return new DXml.Flags(isPersistent, isTransactional, isNew, isModified, isDeleted);

        case CXmlWriter.TYPE_NAME: // Attribute name reference
            int x = readInt();
            return names.get(x);

        case CXmlWriter.TYPE_NEWNAME: // Attribute name
            String s1 = readString();
            names.add(s1);
            return s1;

        case CXmlWriter.TYPE_XS_DATE_TIME:
            return XsDateTime.fromMilliseconds(XsDateTime.XsDateTimeType.DATE_TIME, readLong());
        case CXmlWriter.TYPE_DOUBLE:
            return Double.longBitsToDouble(readLong());
        case CXmlWriter.TYPE_FLOAT:
            return Float.intBitsToFloat(readInt());

        case CXmlWriter.TYPE_LONG:
            return Long.valueOf(readLong());
        case CXmlWriter.TYPE_INTEGER:
            return Integer.valueOf(readInt());

        case CXmlWriter.TYPE_BOOLEAN_TRUE:
            return true;
        case CXmlWriter.TYPE_BOOLEAN_FALSE:
            return false;

        case CXmlWriter.TYPE_NULL:
            return null;

        case 0:
            return "";
        default:
            throw new IOException("Illegal input stream format");
        }
    }

    public AXml read(ObjectInput in) throws IOException {
        this.in = in;
        blockLen = 0;
        return read2();
    }

    public final AXml read2() throws IOException {
        AXml node;
        int type = readInt();
        if (type == CXmlWriter.MARKER_ENDCHILD) {
            return null;
        }
        Constructor c = null;
        if (type == CXmlWriter.MARKER_STARTCHILD_DATAINTERFACE) {         // class
            c = readClass();
        } else if (type == CXmlWriter.MARKER_STARTCHILD) {  // no class
        } else {
            throw new IOException("Illegal input stream format");
        }
        String qName = readName();
        if (root != null) { // set qName on supplied root node, and store that node as result for readXxx()
            node = root;
            root.setNodeName(qName);
            root = null;
        } else { // create a new element node
            node = AXml.createElement(qName);
        }

        switch (node.getNodeType()) {
        // node types carrying a single value
        case Node.CDATA_SECTION_NODE:
        case Node.COMMENT_NODE:
        case Node.DOCUMENT_TYPE_NODE:
        case Node.PROCESSING_INSTRUCTION_NODE:
        case Node.TEXT_NODE:
            node.setNodeValue(readObject());
            break;
        // node type carrying attributes
        case Node.ELEMENT_NODE:
            int attrCount = readInt();
            if (attrCount > 0) {
                for (int i = 0; i < attrCount; i++) {
                    node.appendAttribute(readName(), readObject());
                }
            }
        }

        if (c != null) {
            try {
                c.newInstance(node);
            }
            catch (InstantiationException e) {
                throw new IOException(e);
            }
            catch (IllegalAccessException e) {
                throw new IOException(e);
            }
            catch (InvocationTargetException e) {
                throw new IOException(e);
            }
        }
        AXml child = read2();  // has side effect on global pos
        while (child != null) {
            node.appendChild(child);
            child = read2();  // has side effect on global pos
        }
        return node;
    }

}
