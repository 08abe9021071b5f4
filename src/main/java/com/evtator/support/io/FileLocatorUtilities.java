/*
 * Static helpers that move bytes between FileLocator endpoints and build REST-style URLs for them.
 * The locator-to-locator copy settles stream type, compression level, transfer rate, size and mime
 * type from both locators. It opens the source stream before the destination stream, then hands
 * the bytes to whichever side is an RMI stream, or else to the local buffered loop. Both copy
 * loops check for thread interruption, report cumulative progress and throttle through
 * RMIPipe.limitThroughput. The signed URL and the bare signature hash the same newline-joined
 * string, so for equal inputs they agree.
 */
package com.evtator.support.io;

import com.evtator.support.rmi.RMIInputStream;
import com.evtator.support.rmi.RMIOutputStream;
import com.evtator.support.rmi.RMIPipe;
import com.evtator.support.util.HexDump;
import com.evtator.support.util.zip.DeflaterInputStream;
import com.evtator.support.util.zip.InflaterOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class FileLocatorUtilities {

    /**
     * Buffer size in bytes (64 KiB) shared by the copy loops and by the inflater and deflater
     * wrappers below.
     */
    private static final int BUF_SIZE = 65536;

    public static void streamCopy(FileLocator src, FileLocator dest, boolean move, RMIPipe.ProgressMonitor progressMonitor) throws IOException {
        // Differing stream types fall back to standard; for example, a mac binary source (1)
        // copied to a standard destination (0) gives 0.
        int targetStreamType = FileLocator.STANDARD_FILE; // default
        // try to find out which stream type to use very specifically
        if (src.getStreamType() == dest.getStreamType()) {
            targetStreamType = src.getStreamType();
        }

        // A nonzero destination level wins over the source level: src 6 with dest 0 gives 6, and
        // src 0 with dest 9 gives 9. The destination is told the data is compressed exactly when
        // the chosen level is not NO_COMPRESSION, so reader and writer agree.
        int targetCompressionLevel = src.getCompressionLevel();
        if (dest.getCompressionLevel() != Deflater.NO_COMPRESSION) {
            targetCompressionLevel = dest.getCompressionLevel();
        }

        // Keeps the smallest positive rate, with zero or less meaning unlimited: src 0 and dest
        // 500 give 500, while src 300 and dest 500 give 300.
        long transferRate = src.getTransferRate();
        if (dest.getTransferRate() > 0 && (transferRate <= 0 || dest.getTransferRate() < transferRate))
            transferRate = dest.getTransferRate();

        InputStream srcStream = src.getInputStream(targetStreamType, targetCompressionLevel);

        // length() returns -1 when the query fails; a StreamProgress source can then supply the
        // total instead.
        long size = src.length();
        if (size == -1 && srcStream instanceof StreamProgress) {
            size = ((StreamProgress)srcStream).getTotal();
        }

        // The destination's own mime type is preferred, and the source's is the fallback.
        String mimetype = dest.mimetype();
        if (mimetype == null) {
            mimetype = src.mimetype();
        }

        OutputStream destStream;
        // The source stream is already open here, so it is closed if the destination cannot be
        // opened; the original exception is rethrown and any close error is dropped.
        try {
            destStream = dest.getOutputStream(targetStreamType, targetCompressionLevel != Deflater.NO_COMPRESSION, size, mimetype);
        } catch (IOException e) {
            try {
                srcStream.close();
            } catch (Exception ce) {
                // ignore
            }
            throw e;
        }

        // do streaming on side of client
        if (destStream instanceof RMIOutputStream) {
            ((RMIOutputStream)destStream).transfer(srcStream, transferRate, progressMonitor);
        } else if (srcStream instanceof RMIInputStream) {
            ((RMIInputStream)srcStream).transfer(destStream, transferRate, progressMonitor);
        } else {
            // This branch closes both streams when it finishes, including on failure.
            streamCopy(srcStream, destStream, transferRate, progressMonitor);
        }

        // Reached only if the copy returned without an exception; the boolean result of delete is
        // ignored.
        if (move) {
            src.delete();
        }
    }

    /**
     * Pushes an already open stream into a locator; the compression level and transfer rate come
     * from the destination alone.
     */
    public static void stream(InputStream srcStream, FileLocator dest, int streamType, long size, RMIPipe.ProgressMonitor progressMonitor) throws IOException {
        int targetStreamType = FileLocator.STANDARD_FILE; // default
        // try to find out which stream type to use very specifically
        if (streamType == dest.getStreamType()) {
            targetStreamType = streamType;
        }

        int targetCompressionLevel = dest.getCompressionLevel();

        // A transfer rate of 0 means the copy is not throttled.
        long transferRate = 0;
        if (dest.getTransferRate() > 0) {
            transferRate = dest.getTransferRate();
        }

        // A size of -1 from the caller is replaced by the StreamProgress total when the source
        // provides one.
        if (size == -1 && srcStream instanceof StreamProgress) {
            size = ((StreamProgress)srcStream).getTotal();
        }

        String mimetype = dest.mimetype();

        OutputStream destStream = dest.getOutputStream(targetStreamType, targetCompressionLevel != Deflater.NO_COMPRESSION, size, mimetype);

        // do streaming on side of client
        if (destStream instanceof RMIOutputStream) {
            ((RMIOutputStream)destStream).transfer(srcStream, transferRate, progressMonitor);
        } else if (srcStream instanceof RMIInputStream) {
            ((RMIInputStream)srcStream).transfer(destStream, transferRate, progressMonitor);
        } else {
            streamCopy(srcStream, destStream, transferRate, progressMonitor);
        }
    }

    /**
     * Copies until read returns -1, leaving both streams open for the caller; a read that returns
     * 0 just loops again.
     */
    public static void streamCopyNoClose(InputStream in, OutputStream out, long transferRate, RMIPipe.ProgressMonitor progressMonitor) throws IOException {
        byte[] b = new byte[BUF_SIZE];
        long startTime = System.currentTimeMillis();
        long totalCount = 0;
        int count = 0;
        do {
            // Interruption is checked before each read and again before each write, so a cancel
            // stops the copy within one buffer.
            if (Thread.currentThread().isInterrupted()) {
                throw new IOException("interrupted (canceled)");
            }
            count = in.read(b, 0, BUF_SIZE);
            if (count > 0) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException("interrupted (canceled)");
                }
                out.write(b, 0, count);
                totalCount += count;

                if (progressMonitor != null) {
                    // The progress value is cumulative; for reads of 65536, 65536 and 1000 bytes,
                    // the monitor sees 65536, 131072 and 132072.
                    progressMonitor.updateProgress(in, out, totalCount);
                }

                try {
                    // The start time and running total are passed so the throughput limit can pace
                    // against the average rate since the copy began.
                    RMIPipe.limitThroughput(transferRate, startTime, totalCount);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before the interruption is turned into an
                    // IOException, so callers further up can still see it.
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted (canceled)");
                }

            }
        } while (count >= 0);
    }

    /**
     * Same loop as streamCopyNoClose, but this method owns both streams.
     */
    public static void streamCopy(InputStream in, OutputStream out, long transferRate, RMIPipe.ProgressMonitor progressMonitor) throws IOException {
        try {
            byte[] b = new byte[BUF_SIZE];
            long startTime = System.currentTimeMillis();
            long totalCount = 0;
            int count = 0;
            do {
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException("interrupted (canceled)");
                }
                count = in.read(b, 0, BUF_SIZE);
                if (count > 0) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new IOException("interrupted (canceled)");
                    }
                    out.write(b, 0, count);
                    totalCount += count;

                    if (progressMonitor != null) {
                        progressMonitor.updateProgress(in, out, totalCount);
                    }

                    try {
                        RMIPipe.limitThroughput(transferRate, startTime, totalCount);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IOException("interrupted (canceled)");
                    }

                }
            } while (count >= 0);
        } finally {
            // The streams are closed in the finally block even when the copy throws; close errors
            // are swallowed so they do not hide the copy's exception.
            try {
                in.close();
            } catch (Exception e) {
                // ignore
            }
            try {
                out.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    public static String toRestURL(String fileSysName, String relUrl) {
        try {
            String[] pathElements = relUrl.substring(5).split("/");

            StringBuilder buf = new StringBuilder();
            buf.append("evtator:///service/filesystem/" + URLEncoder.encode(fileSysName, "UTF-8"));
            for (int i = 0; i < pathElements.length; i++) {
                buf.append("/").append(URLEncoder.encode(pathElements[i], "UTF-8"));
            }
            return buf.toString();
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new IllegalStateException();
        }
    }

    public static String toSignedRestURL(String fileSysName, String relUrl, String clientToken, String serverToken, Long expires) {
        try {
            // A null or negative expiry becomes 0. The 0 is still part of the signed string, but
            // the expires parameter is then left out of the URL.
            if (expires == null || expires < 0)
                expires = 0L;
            if (!relUrl.startsWith("file:"))
                throw new IllegalArgumentException("Invalid relPath: " + relUrl);

            String url = toRestURL(fileSysName, relUrl);

            // A verifier must rebuild exactly this string, with the same field order and newlines,
            // to get a matching digest.
            String stringToSign = url + "\n" + expires + "\n" + clientToken + "\n" + serverToken;

            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(stringToSign.getBytes(StandardCharsets.UTF_8));
            // The SHA-1 digest is turned into text by HexDump.toHex.
            String signature = HexDump.toHex(digest.digest());

            // With no expiry, only the signature is appended as a query parameter.
            if (expires == 0L) {
                url = url + "?signature=" + signature;
            } else {
                url = url + "?expires=" + expires + "&signature=" + signature;
            }
            return url;
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-1, so this branch is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns only the signature that toSignedRestURL would append as a query parameter for the
     * same arguments.
     */
    public static String getSignature(String fileSysName, String relUrl, String clientToken, String serverToken, Long expires) {
        try {
            if (expires == null || expires < 0)
                expires = 0L;
            if (!relUrl.startsWith("file:"))
                throw new IllegalArgumentException("Invalid relPath: " + relUrl);
            String url = toRestURL(fileSysName, relUrl);
            String stringToSign = url + "\n" + expires + "\n" + clientToken + "\n" + serverToken;
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(stringToSign.getBytes(StandardCharsets.UTF_8));
            return HexDump.toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * This method opens a non-lazy local file access stream. It only works for file locators
     * supporting direct file access.
     *
     * @see FileLocator#getLocalInputStream(int, int, boolean, int)
     * @deprecated legacy method.
     */
    @Deprecated
    public static InputStream getLocalInputStream(FileLocator fileLocator, int streamType, int compressionLevel, boolean doUncompressIfCompressed) throws IOException {
        // Delegates only when the locator holds a local FileBase; otherwise it throws
        // IllegalArgumentException rather than IOException.
        if (fileLocator.supportsFileAccess()) {
            return fileLocator.getLocalInputStream(streamType,  compressionLevel, doUncompressIfCompressed, BUF_SIZE);
        } else {
            throw new IllegalArgumentException("Can only create a local input stream for a local file locator.");
        }
    }

    /**
     * This method opens a non-lazy local file access stream. Try not to use this method anymore.
     *
     * @see FileLocator#getLocalOutputStream(int, boolean, long)
     * @deprecated legacy method.
     */
    @Deprecated
    public static OutputStream getLocalOutputStream(FileLocator fileLocator, int streamType, boolean isCompressed, long size) throws IOException {
        if (fileLocator.supportsFileAccess()) {
            return fileLocator.getLocalOutputStream(streamType, isCompressed, size);
        } else {
            throw new IllegalArgumentException("Can only create a local input stream for a local file locator.");
        }
    }

    /**
     * Wraps a deflate-compressed stream so that reads return inflated bytes;
     * getInputStreamUncompressed uses it when a compression level is requested.
     */
    public static InputStream createInflaterInputStram(InputStream in) {
        return new InflaterInputStream(in, new Inflater(), BUF_SIZE);
    }

    /**
     * Used by the legacy local output path when incoming data is compressed; the expected size is
     * handed on to the stream.
     */
    public static OutputStream createInflaterOutputStram(OutputStream out, Inflater inflater, long size) {
        return new InflaterOutputStream(out, inflater, BUF_SIZE, size);
    }

    public static DeflaterInputStream createDeflaterInputStream(InputStream in, Deflater deflater, long size, long lastModified, String mimetype, String contentHashCode) {
        return new DeflaterInputStream(in, deflater, BUF_SIZE, size, lastModified, mimetype, contentHashCode);
    }
}
