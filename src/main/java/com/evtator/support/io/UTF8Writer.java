/*
 * Encodes Java chars as UTF-8 into a 4096-byte buffer and hands the buffer to the wrapped
 * OutputStream when a sequence would not fit, on flush and on close. Every write method funnels
 * into write(int), except for an ASCII fast path in the String writers. write(int) keeps a pending
 * high surrogate in a field between calls, so a surrogate pair split across two calls still
 * becomes one four-byte sequence.
 */
package com.evtator.support.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.io.Writer;

/**
 * Writer which writes UTF-8 converted input to an output. <p>
 * Performs surrogate pair handling.
 */
public class UTF8Writer extends Writer
{
    /** internal byte buffer size */
    static final int BYTE_BUF_SIZE = 4096;

    /** internal byte buffer position */
    int pos = 0;

    /** internal byte buffer */
    byte[] buffer;

    /** pending high surrogate, 0 if none */
    int highSurrogate;

    /** output to write result into */
    OutputStream out = null;

    // surrogate ranges
    static final int UNI_SUR_HIGH_START = 0xD800;
    static final int UNI_SUR_HIGH_END   = 0xDBFF;
    /**
     * The low range is the only range accepted for the char that follows a pending high surrogate.
     */
    static final int UNI_SUR_LOW_START  = 0xDC00;
    static final int UNI_SUR_LOW_END    = 0xDFFF;

    /**
     * Constructor.
     * @param out stream to write into
     */
    public UTF8Writer(OutputStream out)
    {
        buffer = new byte[BYTE_BUF_SIZE];

        this.out = out;
        highSurrogate = 0;
    }


    /**
     * Hands the first pos bytes to the stream and rewinds pos, without flushing the stream itself;
     * flush() adds that step.
     */
    public final void flushBuffer() throws IOException
    {
        out.write(buffer, 0, pos);
        pos = 0;
    }

    @Override
    public final void flush() throws IOException
    {
        flushBuffer();

        out.flush();
    }


    @Override
    public final void write(int ch) throws IOException
    {
        // A nonzero value means the previous char was a high surrogate, so this char must be its
        // low half; the pair is merged into one code point before encoding.
        if (highSurrogate > 0)
        {
            // check valid
            if (ch < UNI_SUR_LOW_START || ch > UNI_SUR_LOW_END)
            {
                throw new UTFDataFormatException();
            }

            // Example: high 0xD83D and low 0xDE00 give (0x3D << 10) + 0x200 + 0x10000 = 0x1F600,
            // which the four-byte branch below writes as F0 9F 98 80.
            ch = (((highSurrogate - UNI_SUR_HIGH_START) << 10) + (ch - UNI_SUR_LOW_START) + 0x10000); // this is now unicode codepoint
            highSurrogate = 0;
        }


        if (ch < 0x80)  // 0x00000000 - 0x0000007f / 0x00 - 0x7f  / 01111111
        {
            if (pos >= BYTE_BUF_SIZE)
            {
                flushBuffer();
            }

            buffer[pos++] = (byte)ch;
        }
        else if (ch < 0x800)  // 0x00000080 - 0x000007ff / 0x80 - 0x7ff  / 00000111 10111111
        {
            // Each branch checks room for its whole sequence first, so no sequence is split across
            // two buffer writes; for example 0xE9 becomes C3 A9.
            if (pos + 2 > BYTE_BUF_SIZE)
            {
                flushBuffer();
            }

            buffer[pos++] = (byte)(0xc0 | ((ch >>  6) & 0x1f));
            buffer[pos++] = (byte)(0x80 | ((ch >>  0) & 0x3f));
        }
        else if (ch >= UNI_SUR_HIGH_START && ch <= UNI_SUR_HIGH_END)
        {
            // Nothing is written yet; the code point is encoded when the low half arrives in the
            // next call.
            highSurrogate = ch;
        }
        else if (ch < 0x10000)  // 0x00000800 - 0x0000ffff / 0x800 - 0xffff   / 00001111 10111111 10111111
        {
            if (pos + 3 > BYTE_BUF_SIZE)
            {
                flushBuffer();
            }

            buffer[pos++] = (byte)(0xe0 | ((ch >> 12) & 0x0f));
            buffer[pos++] = (byte)(0x80 | ((ch >>  6) & 0x3f));
            buffer[pos++] = (byte)(0x80 | ((ch >>  0) & 0x3f));
        }
        else if (ch < 0x200000)  // 0x00010000 - 0x001fffff / 0x10000 - 0x1fffff / 00000111 10111111 10111111 10111111
        {
            if (pos + 4 > BYTE_BUF_SIZE)
            {
                flushBuffer();
            }

            buffer[pos++] = (byte)(0xf0 | ((ch >> 18) & 0x07));
            buffer[pos++] = (byte)(0x80 | ((ch >> 12) & 0x3f));
            buffer[pos++] = (byte)(0x80 | ((ch >>  6) & 0x3f));
            buffer[pos++] = (byte)(0x80 | ((ch >>  0) & 0x3f));
        }
        else
        {
            throw new UTFDataFormatException();
        }
    }


    @Override
    public final void write(char[] chars) throws IOException
    {
        int len = chars.length;

        for (int i = 0; i < len; i++)
        {
            // Chars pass one at a time through write(int), so a pending high surrogate carries
            // over to the next array.
            write(chars[i]);
        }
    }

    @Override
    public final void write(char[] chars, int off, int len) throws IOException
    {
        for (int i = off; i < off+len; i++)
        {
            write(chars[i]);
        }
    }

    @Override
    public final void write(String text) throws IOException
    {
        int len = text.length();

        for (int i = 0; i < len; i++)
        {
            char ch = text.charAt(i);

            // ASCII goes straight into the buffer only when a byte fits and no high surrogate is
            // pending; otherwise write(int) handles flushing and pair merging.
            if (ch < 0x80 && pos < BYTE_BUF_SIZE && highSurrogate == 0)
            {
                buffer[pos++] = (byte)ch;
            }
            else
            {
                write(ch);
            }
        }
    }

    @Override
    public final void write(String text, int off, int len) throws IOException
    {
        for (int i = off; i < off+len; i++)
        {
            char ch = text.charAt(i);

            if (ch < 0x80 && pos < BYTE_BUF_SIZE && highSurrogate == 0)
            {
                buffer[pos++] = (byte)ch;
            }
            else
            {
                write(ch);
            }
        }
    }

    @Override
    public final void close() throws IOException
    {
        // A second close finds out null and returns without touching the closed stream.
        if (out == null)
        {
            return;
        }

        flush();

        out.close();
        out = null;
    }
}
