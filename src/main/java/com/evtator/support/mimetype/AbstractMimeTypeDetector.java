package com.evtator.support.mimetype;

import com.evtator.support.io.FileBase;
import com.evtator.support.io.FileLocator;
import com.evtator.support.io.MagicBytes;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Detects a mimetype by magic bytes first, then by file extension, then by the given default or
 * DEFAULT_MIMETYPE; the lookup tables are rebuilt whenever the detection items report a different
 * lastModified.
 */
public abstract class AbstractMimeTypeDetector {
    private static String DEFAULT_MIMETYPE = "application/x-unknown";

    private static final Logger logger = Logger.getLogger(AbstractMimeTypeDetector.class.getName());

    public static interface MimetypeDetectionItem {
        String getMimetype();
        String getExtension();
        String getMagicBytePattern();
    }

    public static interface MimetypeDetectionItems extends Iterable<MimetypeDetectionItem> {
        /** @return a value which changes if content changes
         *  This value is used to detect if the cache must be reinitialized or not. */
        long lastModified();
    }

    /**
     * Called on every detection call through getCache, so each lookup also costs one lastModified
     * check.
     */
    public abstract MimetypeDetectionItems getMimetypeDetectionItems();

    private static final class Cache {
        MagicBytes magicBytes = new MagicBytes();
        Map<String, String> extensionMap = new HashMap<String, String>();
        long lastModified = 0;

        void fill(MimetypeDetectionItems items) {
            lastModified = items.lastModified();
            /* First registered extension will be the preferred one if two items have the same extension*/
            for (MimetypeDetectionItem item : items) {
                String extension = item.getExtension();
                // Keys are stored lowercased, because lookups always lowercase the extension.
                if (extension != null && extension.length() > 0 && ! extensionMap.containsKey(extension.toLowerCase())) {
                    extensionMap.put(extension.toLowerCase(), item.getMimetype());
                }
                String magicBytePattern = item.getMagicBytePattern();
                if (magicBytePattern != null && magicBytePattern.length() > 0) {
                    magicBytes.addPattern(item.getMimetype(), magicBytePattern);
                }
            }

        }
    }

    private Cache cache;

    /**
     * Returns mimetype of given file by using some magic bytes in the file content.
     * If it is another/unknown type the file extension will be used as alternative. If
     * the extension is also unknown the given default mimetype will be used.
     *
     * @param defaultMimetype will be used if nothing is found
     * @return the found mimetype
     */
    public String getMimeType(FileBase file, String defaultMimetype) {
        return getMimeType(file, null, defaultMimetype);
    }

    public String getMimeType(FileBase file, String filename, String defaultMimetype) {
        Cache theCache = getCache();
        try {
            // An IOException while reading magic bytes falls through to the extension lookup.
            String mimeTypeName = theCache.magicBytes.getMimeType(file);
            if (mimeTypeName != null) {
                return mimeTypeName;
            }
        } catch (IOException e) {
            // nothing
        }
        logger.fine("unable to detect file type with magic bytes- use file extension");

        // Without an explicit name the file's own name supplies the extension.
        if (filename == null) {
            filename = file.getName();
        }

        String extension = FileBase.getFileExtension(filename).toLowerCase();
        if (!extension.equals("")) {
            String mimeTypeName = theCache.extensionMap.get(extension);
            if (mimeTypeName != null) {
                return mimeTypeName;
            }
        }

        return defaultMimetype != null ? defaultMimetype : DEFAULT_MIMETYPE;
    }

    public String getMimeType(InputStream in, String fileName, String defaultMimetype) {
        return getMimeType(in, fileName, defaultMimetype, false);
    }

    public static final class MimetypeInputStream {
        private final InputStream inputStream;
        private final String mimetype;

        MimetypeInputStream(InputStream inputStream, String mimetype) {
            this.inputStream = inputStream;
            this.mimetype = mimetype;
        }

        public InputStream getInputStream() {
            return inputStream;
        }

        public String getMimetype() {
            return mimetype;
        }
    }

    /**
     * Returns mimetype of given inputStream by using some magic bytes in the file content.
     * If it is another/unknown type the additional name will be used as alternative. If
     * the additional name is also unknow the given default mimetype will be used.
     * The method returns also a "cloned" InputStream which can be used as after the call as the "original" InputStream.
     *
     * @param fileName used if necessary to get extension
     * @param defaultMimetype will be used if nothing is found
     * @return the found mimetype and the "cloned" InputStream.
     */
    public MimetypeInputStream getMimeTypeAndRestoredInputStream(InputStream in, String fileName, String defaultMimetype) {
        // The pushback size must be at least the 256 bytes read below, or unread throws an
        // IOException and detection falls back to the extension.
        PushbackInputStream pushbackInputStream = new PushbackInputStream(in, 256);
        return new MimetypeInputStream(pushbackInputStream, getMimeType(pushbackInputStream, fileName, defaultMimetype, true));
    }

    private String getMimeType(InputStream in, String fileName, String defaultMimetype, boolean restoreInputStream) {
        Cache theCache = getCache();
        try {
            /* Get magic bytes as mimetype identifier. */
            // Reads until 256 bytes are available or the stream ends; only the bytes read are
            // passed to the matcher.
            byte[] theBytes = in.readNBytes(256);
            int readBytesNumber = theBytes.length;
            // The cast only holds because the only caller passing true hands in a
            // PushbackInputStream.
            if(restoreInputStream) {
                if (readBytesNumber > 0) {
                    ((PushbackInputStream) in).unread(theBytes, 0, readBytesNumber);
                }
            } else {
                // Closes the caller's stream, so it is unusable afterwards; if the read throws,
                // the stream is closed in the catch below.
                in.close();
            }
            String mimeTypeName = theCache.magicBytes.getMimeType(theBytes);
            if (mimeTypeName != null) {
                return mimeTypeName;
            }
        } catch (IOException e) {
            if (!restoreInputStream) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // nothing
                }
            }
        }

        logger.fine("unable to detect file type with magic bytes- use file extension");

        String extension = FileBase.getFileExtension(fileName).toLowerCase();
        if (!extension.equals("")) {
            String mimeTypeName = theCache.extensionMap.get(extension);
            if (mimeTypeName != null) {
                return mimeTypeName;
            }
        }

        return defaultMimetype != null ? defaultMimetype : DEFAULT_MIMETYPE;
    }

    public String getMimeType(FileLocator fileLocator, String defaultMimetype) {
        try {
            // Files that cannot be read directly are judged by name only; an IOException yields
            // the default.
            if (fileLocator.supportsFileAccess()) {
                FileBase file = fileLocator.getFile();
                if (file.canRead()) {
                    return this.getMimeType(file, defaultMimetype);
                }
            }
            return getMimeTypeByFileExtension(fileLocator.getFileName(), defaultMimetype);
        } catch (IOException e) {
            return defaultMimetype != null ? defaultMimetype : DEFAULT_MIMETYPE;
        }
    }

    /**
     * Returns mimetype of given file name by using the file extension.
     * If it is another/unknown type the given default mimetype will be used.
     *
     * @param fileName used to get extension
     * @param defaultMimetype will be used if nothing is found
     * @return the found mimetype
     */
    public String getMimeTypeByFileExtension(String fileName, String defaultMimetype) {
        Cache theCache = getCache();
        String extension = FileBase.getFileExtension(fileName).toLowerCase();
        if (!extension.equals("")) {
            String mimeTypeName = theCache.extensionMap.get(extension);
            if (mimeTypeName != null) {
                return mimeTypeName;
            }
        }
        return defaultMimetype != null ? defaultMimetype : DEFAULT_MIMETYPE;
    }


    /**
     * Synchronized so only one thread rebuilds at a time; callers keep the returned reference, so
     * one detection call uses a single cache throughout.
     */
    private synchronized Cache getCache() {
        MimetypeDetectionItems items = getMimetypeDetectionItems();
        // Any change of the value triggers a reload, not only an increase.
        if (cache == null || items.lastModified() != cache.lastModified) {

            if (cache == null)
                logger.info("load mimetype detector cache");
            else
                logger.info("reload mimetype detector cache: " + cache.lastModified + " <> " + items.lastModified());

            // The new cache is filled completely before it is published, so no caller ever sees a
            // half-filled cache.
            Cache newCache = new Cache();
            newCache.fill(items);
            cache = newCache;
        }
        return cache;
    }
}
