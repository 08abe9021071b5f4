/*
 * Holds a table of tag definitions for one kind of binary block and turns bytes from a
 * ByteReaderWriter into DataBlock objects. Definitions are registered with addTag, for example
 * from a static initializer, and kept in a list for ordered iteration plus two maps for lookup by
 * tag number and by name. getByTag and getByTagType look up a definition and fall back to an
 * UnknownBlock for unregistered tags, while getByOffsets walks every definition and treats each
 * tag number as a byte offset. Every route ends in getByType, which picks the DataBlock subclass
 * from a type code.
 */
package com.evtator.support.io.image;

import com.evtator.support.io.ByteReaderWriter;
import com.evtator.support.util.HexDump;

import java.io.IOException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

/** a block definition with sub tags */
public class BlockDef
{
    /** all tags */
    protected Vector<TagEntry> tags = new Vector<TagEntry>();
    
    /** search by tag */
    protected Hashtable<Integer, TagEntry> tagMapByTag = new Hashtable<Integer, TagEntry>();
    
    /** search by name */
    protected Hashtable<String, TagEntry> tagMapByName = new Hashtable<String, TagEntry>();
   
    /**
     * Registers a definition in the list and in both maps. A repeated tag number or name replaces
     * the earlier map entry but leaves both entries in the list, so getByOffsets still visits
     * both. The entry is returned so its setters can be chained.
     */
    protected TagEntry addTag(int tag, int type, String name)
    {
        TagEntry entry = new TagEntry(tag, type, name);
        tags.add(entry);
        tagMapByTag.put(entry.tag,   entry);
        tagMapByName.put(entry.name, entry);
        return entry;
    }
   
    /** a tag definition inside a block definition */
    public static class TagEntry
    {
        /**
         * Tag number; getByOffsets uses it as the byte offset from the block position.
         */
        int tag;
        
        /**
         * Type code that getByType maps to a DataBlock subclass.
         */
        int type;
        
        String name;
        
        /** minimum len of the data */
        int minLen;
        
        /** maximum len of the data */
        int maxLen;
        
        /** tag pointing to another tag that contains the length for this tag */
        int lengthTag;
        
        /** count of items */
        int count;
        
        boolean repeatable;
        
        boolean xml;
        
        public TagEntry(int tag, int type, String name)
        {
            this.tag  = tag;    
            this.type = type;
            this.name = name;
            
            this.minLen  = 0;                
            this.maxLen  = Integer.MAX_VALUE;   // maximum len of the data
            
            this.lengthTag = 0;                 // unless >0 tag sort of reference which points to a tag where the len of this tag is stored at
            this.count     = 0;                 // item count
            
            this.repeatable  = false;
            this.xml         = false;
        }
        
        /**
         * Each setter returns this, so calls chain directly after addTag.
         */
        public TagEntry setRepeatable()
        {
            this.repeatable = true;
            return this;
        }

        public TagEntry setXML()
        {
            this.xml = true;
            return this;
        }

        /**
         * Fixes the data length by setting minimum and maximum to the same value.
         */
        public TagEntry setLength(int len)
        {
            this.minLen = len;
            this.maxLen = len;
            return this;
        }

        public TagEntry setCount(int count)
        {
            this.count = count;
            return this;
        }

        public TagEntry setLengthTag(int tag)
        {
            this.lengthTag = tag;
            return this;
        }
    }

    /**
     * Resolves a block from the definition's own type code; type2 is only passed through.
     */
    public static DataBlock getByTagEntry(TagEntry tagEntry, int type2, int startOffset, int pos, int len, ByteReaderWriter bb) throws IOException
    {
        return getByType(tagEntry.type, type2, startOffset, pos, len, bb, tagEntry);
    }

    /**
     * Builds the block for a type code, passing startOffset, pos, bb and the entry unchanged to
     * the chosen constructor. Fixed-size numeric types ignore len, while raw, string and container
     * types receive it.
     */
    public static DataBlock getByType(int type, int type2, int startOffset, int pos, int len, ByteReaderWriter bb, TagEntry tagEntry) throws IOException
    {
        DataBlock dataBlock = null;
        
        switch (type)
        {
            // following basic reading methods
            case DataBlock.TYPE_RAW:    dataBlock = new DataBlock(startOffset, pos, len, bb, tagEntry);                  break;                
            case DataBlock.TYPE_BYTE:    dataBlock = new DataBlock.ByteBlock(startOffset, pos, bb, tagEntry);             break;                
            case DataBlock.TYPE_SBYTE:    dataBlock = new DataBlock.SByteBlock(startOffset, pos, bb, tagEntry);            break;                

            case DataBlock.TYPE_SHORT:    dataBlock = new DataBlock.ShortBlock(startOffset, pos, bb, tagEntry);            break;                
            case DataBlock.TYPE_SSHORT:    dataBlock = new DataBlock.SShortBlock(startOffset, pos, bb, tagEntry);           break;                

            case DataBlock.TYPE_INT:    dataBlock = new DataBlock.IntBlock(startOffset, pos, bb, tagEntry);              break;                
            case DataBlock.TYPE_SINT:    dataBlock = new DataBlock.SIntBlock(startOffset, pos, bb, tagEntry);             break;                

            case DataBlock.TYPE_LONG:    dataBlock = new DataBlock.LongBlock(startOffset, pos, bb, tagEntry);             break;                

            case DataBlock.TYPE_SI_SHORT:
            // Both short-or-int codes share one block class, the only one that receives type2.
            case DataBlock.TYPE_SI_INT:   dataBlock = new DataBlock.ShortOrIntBlock(type2, startOffset, pos, bb, tagEntry); break;                

            case DataBlock.TYPE_RATIONAL:   dataBlock = new DataBlock.RationalBlock(startOffset, pos, bb, tagEntry);         break;                
            case DataBlock.TYPE_SRATIONAL:   dataBlock = new DataBlock.SRationalBlock(startOffset, pos, bb, tagEntry);        break;                

            // Float and double are kept as unknown raw blocks covering len bytes and labelled with
            // the tag number.
            case DataBlock.TYPE_FLOAT:   dataBlock = new DataBlock.UnknownBlock(startOffset, pos, len, bb, tagEntry.tag); break;
            case DataBlock.TYPE_DOUBLE:   dataBlock = new DataBlock.UnknownBlock(startOffset, pos, len, bb, tagEntry.tag); break;

            case DataBlock.TYPE_PSTRING:   dataBlock = new DataBlock.PStringBlock(startOffset, pos, len, bb, tagEntry);     break;                // pascal string with 1 byte len marker
            case DataBlock.TYPE_CSTRING:   dataBlock = new DataBlock.CStringBlock(startOffset, pos, len, bb, tagEntry);     break;                // c-string
            case DataBlock.TYPE_FSTRING:   dataBlock = new DataBlock.FStringBlock(startOffset, pos, len, bb, tagEntry);     break;                // fixed length string
                
            case DataBlock.TYPE_FIXED:   dataBlock = new DataBlock.FixedBlock(startOffset, pos, bb, tagEntry);            break;                // fixed point  number m.f

            // Container formats receive only the definition's name; the TIFF IFD block receives
            // the whole entry.
            case DataBlock.TYPE_JPEG:   dataBlock = new JPEGBlock(startOffset, pos, len, bb, tagEntry.name);             break; 
            case DataBlock.TYPE_TIFF:   dataBlock = new TIFFBlock(startOffset, pos, len, bb, tagEntry.name);             break;
            case DataBlock.TYPE_TIFF_IFD:   dataBlock = new TIFFBlock.IFDBlock(startOffset, pos, len, bb, tagEntry);         break;
            case DataBlock.TYPE_IPTC:   dataBlock = new IPTCBlock(startOffset, pos, len, bb, tagEntry.name);             break;
            case DataBlock.TYPE_PSIR:   dataBlock = new PhotoshopBlock.ImageResources(startOffset, pos, len, bb, tagEntry.name);   break;
    
            default: throw new IllegalArgumentException("unknown tag type " + tagEntry.type);                                                          
        }
        return dataBlock;
    }

    
    public TagEntry getTagEntry(int tag)
    {
        return tagMapByTag.get(tag);
    }
    
    /** get a marker by tag */
    public DataBlock getByTag(int tag, int startOffset, int pos, int len, ByteReaderWriter bb) throws IOException
    {
        // An unregistered tag yields an UnknownBlock over len bytes rather than an exception.
        TagEntry tagEntry = tagMapByTag.get(tag);
        if (tagEntry == null)
        {
            return new DataBlock.UnknownBlock(startOffset, pos, len, bb, tag);
        }
        else
        {
            DataBlock d = getByTagEntry(tagEntry, 0, startOffset, pos, len, bb);
            if (d == null)
            {
                return new DataBlock.UnknownBlock(startOffset, pos, len, bb, tag);
            }
            else
            {
                return d;
            }
        }
    }
    
    public DataBlock getByTagType(int tag, int type2, int startOffset, int pos, int len, ByteReaderWriter bb) throws IOException
    {
        TagEntry tagEntry = tagMapByTag.get(tag);
        if (tagEntry == null)
        {
            // With no definition, a nonzero type2 becomes the type of a new entry named after the
            // tag in hex, so the bytes are still decoded as that type; a zero type2 gives an
            // UnknownBlock.
            if (type2 != 0)
            {
                tagEntry = new TagEntry(tag, type2, "unknown-" + HexDump.toHexTrimP(tag));
                return getByType(type2, 0, startOffset, pos, len, bb, tagEntry);
            }
            else
            {
                return new DataBlock.UnknownBlock(startOffset, pos, len, bb, tag);
            }
        }
        else
        {
            // For a known tag the registered type decides, and type2 is only handed on for the
            // short-or-int types.
            DataBlock d = getByTagEntry(tagEntry, type2, startOffset, pos, len, bb);
            if (d == null)
            {
                return new DataBlock.UnknownBlock(startOffset, pos, len, bb, tag);
            }
            else
            {
                return d;
            }
        }
    }
    
    public Collection<DataBlock> getByOffsets(int startOffset, int pos, int len, ByteReaderWriter bb) throws IOException
    {
        Vector<DataBlock> result = new Vector<DataBlock>();
        // Walks the definitions in registration order, adding each tag number to pos as a byte
        // offset: tag 4 is read at pos + 4. The same len goes to every entry.
        for (int i = 0; i < tags.size(); i++)
        {
            TagEntry tagEntry = tags.get(i);
            result.add(getByTagEntry(tagEntry, 0, startOffset, pos + tagEntry.tag, len, bb));
        }
        return result;
    }

}
