/*
 * Stores data points as text lines in a file and hands them back by moving that file aside and
 * reading it. Writers append through a stream that is opened lazily. Both flush and switchFiles
 * close that stream, and the next add reopens the file in append mode. Iteration goes through
 * switchFiles, which prefers a leftover *.0 file over the current file. Each line holds t0, te and
 * n followed by one field per configured column, and every field ends with ';'.
 */
package com.evtator.support.statistics;

import com.evtator.support.io.PlainFile;
import com.evtator.support.util.TypeConversion;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Buffers data points in a plain text file, one line per point.
 * Iterating moves the current file to *.0 and reads it; the *.0 file
 * is deleted once it has been read completely.
 */
public class FileDataBuffer extends DataBuffer {

    protected Writer out = null;
    protected DataConfig config;
    protected File file;
    protected String path;
    /**
     * Counts the points written since the last rename to *.0; lines already in the file when the
     * buffer was created are not counted.
     */
    protected int size = 0;

    protected static final char SEPCHAR = ';';
    protected static final char QUOTECHAR = '"';

    public FileDataBuffer(DataConfig config, File file) throws IOException {
        this.config = config;
        this.file = file;
        // A missing file is not created here. The first add opens it, and FileOutputStream creates
        // it then.
        if (file.exists()) {
            openStream(file);
        }
    }

    protected void openStream(File file) {
        try {
            // Append mode keeps the lines already in the file.
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Close the current file and rename it to *.0; returns the *.0 file, or null if there is none */
    protected synchronized File switchFiles() throws IOException {
        // The writer is closed before the rename so that buffered lines reach the file being
        // moved.
        if (out != null) {
            out.close();
            out = null;
        }
        File f = new PlainFile(file.getCanonicalFile() + ".0");
        // While a *.0 file remains, it is returned and the current file keeps growing. Only after
        // the *.0 file is deleted does a later call move the current file aside and reset size.
        if (f.exists()) {
            return f;
        } else if (file.exists()) {
            file.renameTo(f);
            size = 0;
            return f;
        } else {
            return null;
        }
    }

    /** Close buffer, flush file to disk */
    public synchronized void flush() {
        try {
            if (out != null) {
                // flush buffered
                out.flush();
                out.close();
                // Setting the writer to null makes the next add reopen the file in append mode.
                out = null;
            }
        } catch (Exception e) {
            throw new RuntimeException("Buffer flush failed!", e);
        }
    }

    public boolean hasFile() {
        // note: this always true during writing.
        return (this.out != null);
    }

    @Override
    public synchronized void add(DataBuffer buffer) {
        if (this.out == null) {
            openStream(this.file);
        }
        for (DataPoint dp : buffer) {
            writeDataPoint(this.out, dp);
        }
    }

    @Override
    public synchronized void add(DataPoint dp) {
        if (this.out == null) {
            openStream(this.file);
        }
        writeDataPoint(this.out, dp);
    }

    protected synchronized void writeDataPoint(Writer out, DataPoint dp) {
        try {
            out.write(TypeConversion.toString(dp.t0));
            out.write(SEPCHAR);
            out.write(TypeConversion.toString(dp.te));
            out.write(SEPCHAR);
            out.write(TypeConversion.toString(dp.n));
            out.write(SEPCHAR);
            // For example, t0=100, te=200, n=3, a LONG 5 and a STRING a"b are written as
            // 100;200;3;5;"a""b"; so that every field, the last one included, ends with ';'.
            for (int i = 0; i < config.columns.length; i++) {
                switch (config.columns[i].type) {
                    case ASSET:
                    case LONG:
                        // Numbers pass an empty string as the default to TypeConversion.toString.
                        // A null STRING value writes nothing between the separators.
                        out.write(TypeConversion.toString(dp.data[i], ""));
                        break;
                    case STRING:
                        if (dp.data[i] != null) {
                            out.write(QUOTECHAR);
                            out.write(escapeString(dp.data[i].toString()));
                            out.write(QUOTECHAR);
                        }
                        break;
                }
                out.write(SEPCHAR);
            }
            out.write('\n');
            size++;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null at end of file, on an empty line or on a read error, and the iterator treats
     * each of these as the end of data. A line that fails to parse is skipped and the next line is
     * read. Only fields followed by ';' are stored, so the trailing
     * separator written for the last column is required. Fields beyond the configured columns are
     * ignored.
     */
    protected DataPoint readDataPoint(BufferedReader in) {
        try {
            DataPoint dp = new DataPoint(config);
            String line = in.readLine();
            if (line == null || line.length() == 0) {
                return null;
            }
            // inStr tracks whether the scan is inside quotes, where ';' is kept as text and a
            // doubled quote yields one quote. p counts the fields closed so far.
            boolean inStr = false;
            int p = 0;
            StringBuilder current = new StringBuilder();
            for (int i=0; i<line.length(); i++) {
                char c = line.charAt(i);
                switch (c) {
                    case QUOTECHAR:
                        if (inStr) {
                            if (i < line.length() && line.charAt(i+1) == QUOTECHAR) {
                                current.append(QUOTECHAR);
                                i++;
                            } else {
                                inStr = false;
                            }
                        } else {
                            inStr = true;
                        }
                        break;
                    case SEPCHAR:
                        if (inStr) {
                            current.append(c);
                        } else {
                            // Fields are trimmed. Fields 0 to 2 fill t0, te and n, and each field
                            // p from 3 on fills column p-3, converted by that column's type.
                            String s = current.toString().trim();
                            if (p==0) {
                                dp.t0 = TypeConversion.toLong(s);
                            } else if (p==1) {
                                dp.te = TypeConversion.toLong(s);
                            } else if (p==2) {
                                dp.n = TypeConversion.toInteger(s);
                            } else if (p<(config.columns.length+3)) {
                                switch (config.columns[p-3].type) {
                                    case ASSET:
                                    case LONG:
                                        dp.data[p-3] = TypeConversion.toLong(s);
                                        break;
                                    case STRING:
                                        dp.data[p-3] = s;
                                        break;
                                }
                            }
                            p++;
                            current = new StringBuilder();
                        }
                        break;
                    default:
                        current.append(c);
                }
            }
            return dp;
        } catch (IOException e) {
            return null;
        } catch (Exception e) {
            // Any parse failure drops the current line, and the method recurses to read the next
            // one.
            return readDataPoint(in);
        }
    }

    protected static String escapeString(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder buf = new StringBuilder();
        int p=0, p2=0;
        // Each quote is copied and followed by a second quote, so a"b becomes a""b. If there is no
        // quote, p2 stays 0 and s is returned unchanged.
        while ((p=s.indexOf(QUOTECHAR, p2)) >= 0) {
            buf.append(s.substring(p2, p+1)).append(QUOTECHAR);
            p2 = p + 1;
        }
        if (p2 == 0) {
            return s;
        } else {
            buf.append(s.substring(p2));
            return buf.toString();
        }
    }

    public int size() {
        return size;
    }

    public Iterator<DataPoint> iterator() {
        try {
            // A null from switchFiles means neither file exists, so an empty iterator is returned.
            File oldFile = switchFiles();
            if (oldFile == null) {
                List<DataPoint> l = Collections.emptyList();
                return l.iterator();
            } else {
                return new DataPointIterator(oldFile);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads one point ahead. The file is closed and deleted as soon as a read yields null, so a
     * partly read file is kept for the next iterator() call. A line that fails to parse is
     * skipped.
     */
    class DataPointIterator implements Iterator<DataPoint>, Closeable {

        BufferedReader in;
        DataPoint next = null;
        File fl;

        public DataPointIterator(File file) throws IOException {
            this.fl = file;
            this.in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            // Reading the first point here lets hasNext simply test next. An empty file is closed
            // and deleted during construction.
            readNext();
        }

        private void readNext() {
            next = readDataPoint(in);
            if (next == null) {
                try {
                    close();
                } catch (IOException e) {
                    // ignore.
                }
            }
        }

        public boolean hasNext() {
            return (next != null);
        }

        public DataPoint next() {
            DataPoint dp = next;
            readNext();
            return dp;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        public void close() throws IOException {
            in.close();
            // Calling close directly also deletes the file, even if lines remain unread.
            fl.delete();
        }

    }

}
