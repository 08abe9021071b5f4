/*
 * Recognizes GIF data and parses its screen descriptor into child blocks. match checks the six
 * signature bytes at a position, and the constructor reads the descriptor six bytes further on
 * through ScreenDescriptorBlock, whose BlockDef places each field at the byte offset given by its
 * tag number. Both switch the shared reader to little-endian and restore the caller's byte order
 * in a finally block, even when reading fails.
 */
package com.evtator.support.io.image;

import com.evtator.support.io.ByteOrder;
import com.evtator.support.io.ByteReaderWriter;

import java.io.IOException;
import java.util.Collection;

public class GIFBlock extends DataBlock
{
    public static final int HEADER_GIF  = 0x474946;
    public static final int HEADER_87a  = 0x383761;
    public static final int HEADER_89a  = 0x383961;

    
    public static final String BLOCK_NAME   = "gif";

    public static class GenericBlock extends UnknownBlock
    {
        public GenericBlock(int startOffset, int pos, int len, ByteReaderWriter bb, int tag)
        {
            // The length is the int stored at the block start plus 12; for example, a stored 100
            // gives a 112-byte block.
            super(startOffset, pos, bb.getInt(startOffset + pos) + 12, bb, tag);
        }
    }
    
    
    public static boolean match(int pos, int len, ByteReaderWriter bb)
    {
        ByteOrder savedOrder = bb.order();
        try
        {
            bb.order(ByteOrder.LITTLE_ENDIAN);
            
            // Three bytes are packed by shifts with the first byte highest, the same order as the
            // header constants.
            int signature1 = (bb.get(pos) << 16) + (bb.get(pos+1) << 8) + bb.get(pos+2);
            int signature2 = (bb.get(pos+3) << 16) + (bb.get(pos+4) << 8) + bb.get(pos+5);
            if (signature1 == GIFBlock.HEADER_GIF && (signature2 == GIFBlock.HEADER_87a || signature2 == GIFBlock.HEADER_89a))
            {
                return true;
            }
    
            return false;
        }
        finally
        {
            bb.order(savedOrder);
        }
    }


    public static class ScreenDescriptorBlock extends DataBlock             
    {
        public static final String BLOCK_NAME   = "Screen";
    
        public static final BlockDef tags = new BlockDef();
        
        /**
         * Tag numbers are byte offsets inside the descriptor: width at 0 and height at 2 as
         * shorts, then single bytes at 4, 5 and 6.
         */
        static
        {
            tags.addTag(0, DataBlock.TYPE_SHORT, "Width");                                       
            tags.addTag(2, DataBlock.TYPE_SHORT, "Height");                                      
            tags.addTag(4, DataBlock.TYPE_BYTE, "ColorFlags");                                      
            tags.addTag(5, DataBlock.TYPE_BYTE, "BackgroundColorIndex");                                      
            tags.addTag(6, DataBlock.TYPE_BYTE, "PixelAspectRation");                                      
        }
        
        public ScreenDescriptorBlock(int startOffset, int pos, int len, ByteReaderWriter bb) throws IOException
        {
            super(startOffset, pos, len, bb, BLOCK_NAME);
            
            // The whole GIF len is passed on, and the fields are read relative to the descriptor
            // position.
            Collection<DataBlock> markers = tags.getByOffsets(startOffset, pos, len, bb);
            subMarkers.addAll(markers);
            
        }
    }
    
    public GIFBlock(int startOffset, int pos, int len, ByteReaderWriter bb, String name) throws IOException
    {
        super(startOffset, pos, len, bb, name);
        
        // always Intel byteorder
        ByteOrder savedOrder = bb.order();
        try
        {
            bb.order(ByteOrder.LITTLE_ENDIAN);
            
            // Skips the six signature bytes that match checks.
            int subPos = pos + 6;
    
            DataBlock marker = new ScreenDescriptorBlock(startOffset, subPos, len, bb);
            subMarkers.add(marker);
        }
        catch (Exception e)
        {
            // Any failure, including runtime exceptions, is rethrown as an IOException that keeps
            // the original as its cause.
            IOException e2 = new IOException("cannot read GIF blocks, possibly corrupted data, try to resave with Photoshop or other tools");
            e2.initCause(e);
            throw e2;
        }
        finally
        {
            bb.order(savedOrder);
        }
    }
}
