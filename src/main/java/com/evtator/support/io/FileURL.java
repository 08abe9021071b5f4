package com.evtator.support.io;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A File whose toString() yields a file: URL instead of the plain path, so any code printing or
 * concatenating it gets the URL form.
 */
public class FileURL extends File {
    /**
     * Read once at class load. Every parsing and formatting branch below picks its Windows or
     * POSIX form from this value.
     */
    public static final boolean ISWINDOWS = System.getProperty("os.name").toLowerCase().startsWith("windows");

    public FileURL(String pathname) {
        super(pathname);
    }

    public FileURL(File f) {
        this(f.getAbsolutePath());
    }

    public FileURL(String contextFileURL, String fileURL) throws MalformedURLException {
        super(getPathFromFileURL(contextFileURL, fileURL));
    }

    public FileURL(FileURL contextFileURL, String fileURL) throws MalformedURLException {
        // toString() here yields the absolute file: URL of the context, so it goes through the
        // same parsing as a string context.
        super(getPathFromFileURL(contextFileURL.toString(), fileURL));
    }

    /**
     * A null or empty context means the working directory plus "/". Absolute forms of fileURL
     * ignore the context; only the bare "file:name" form is appended to it. A null or empty
     * fileURL returns the context path, and a non-file: scheme throws.
     */
    public static String getPathFromFileURL(String contextFileURL, String fileURL) throws MalformedURLException {
        String pathName = null;
        String contextPathName = null;
        if (contextFileURL == null || contextFileURL.length() <= 0) {
            contextPathName = System.getProperty("user.dir") + "/";
        } else if (contextFileURL.startsWith("file:///")) {
            if (ISWINDOWS)
                contextPathName = contextFileURL.substring(8);
            else
                contextPathName = contextFileURL.substring(7);
        } else if (contextFileURL.startsWith("file://")) {
            // absolute: skip 'file://dir1/file'
            int i = contextFileURL.indexOf('/', 7);
            // With no slash after the host there is no path part.
            if (i < 0) {
                throw new MalformedURLException(contextFileURL);
            }
            if (ISWINDOWS)
                contextPathName = contextFileURL.substring(5);
            else
                contextPathName = contextFileURL.substring(i);
        } else if (contextFileURL.startsWith("file:/")) {
            contextPathName = contextFileURL.substring(5);
        } else if (contextFileURL.startsWith("file:")) {
            // "file:rel" gives the relative "rel", which File later resolves against the working
            // directory.
            contextPathName = contextFileURL.substring(5);
        } else {
            throw new MalformedURLException(contextFileURL);
        }

        if (fileURL == null || fileURL.length() <= 0) {
            pathName = contextPathName;
        } else if (fileURL.startsWith("file:///")) {
            if (ISWINDOWS)
                pathName = fileURL.substring(8);
            else
                pathName = fileURL.substring(7);
        } else if (fileURL.startsWith("file://")) {
            // absolute: skip 'file://dir1/file'
            int i = fileURL.indexOf('/', 7);
            if (i < 0) {
                throw new MalformedURLException(fileURL);
            }
            if (ISWINDOWS)
                pathName = fileURL.substring(5);
            else
                pathName = fileURL.substring(i);
        } else if (fileURL.startsWith("file:/")) {
            pathName = fileURL.substring(5);
        } else if (fileURL.startsWith("file:")) {
            // Empty only when the context was a bare "file:". Otherwise exactly one separator is
            // inserted: "/a/b" or "/a/b/" with "file:c.txt" both give "/a/b/c.txt". The context is
            // always treated as a directory.
            if (contextPathName == null || contextPathName.length() <= 0) {
                pathName = fileURL.substring(5);
            } else if (contextPathName.endsWith("/") || contextPathName.endsWith("\\")) {
                pathName = contextPathName + fileURL.substring(5);
            } else {
                pathName = contextPathName + "/" + fileURL.substring(5);
            }
        } else {
            throw new MalformedURLException(fileURL);
        }

        return pathName;
    }
    /**
     * String represenation of URL
     */
    @Override
    public String toString() {
        // Built from the absolute path, so the result is always an absolute URL, unlike
        // toURLString().
        String fileURL = getAbsolutePath();
        if (ISWINDOWS) {
            fileURL = fileURL.replace('\\', '/');
        }
        if (ISWINDOWS && fileURL.startsWith("//")) {
            // path to windows share, \\server
            fileURL = "file:" + fileURL;
        } else if (fileURL.startsWith("/")) {
            // path relative to current computer, like \Windows
            fileURL = "file://" + fileURL;
        } else {
            // absolute path like c:\Windows
            fileURL = "file:///" + fileURL;
        }
        // This queries the file system, so the trailing slash appears only if the directory exists
        // at call time.
        if (this.isDirectory() && !fileURL.endsWith("/")) {
            fileURL = fileURL + "/";
        }
        return fileURL;
    }

    /**
     * Returns the URL as a string.
     * 
     * The method is similiar to toURL() but uses the path as defined when creating the File.
     * @see #toURL()
     */
    public String toURLString() {
        // Keeps relative paths relative: "a/b" gives "file:a/b", which getPathFromFileURL resolves
        // against a context.
        String path = getPath();
        boolean isAbsolute = isAbsolutePath(path);

        if (ISWINDOWS) {
            path = path.replace('\\', '/');
        }
        if (ISWINDOWS && path.startsWith("//")) {
            // path to windows share, \\server
            path = "file:" + path;
        } else if (isAbsolute) {
            if (path.startsWith("/")) {
                // path relative to current computer, like \Windows
                path = "file://" + path;
            } else {
                // absolute path like c:\Windows
                path = "file:///" + path;
            }
        } else {
            path = "file:" + path;
        }
        if (this.isDirectory() && !path.endsWith("/")) {
            path = path + "/";
        }
        return path;
    }

    /**
     * Check if path is absolute.
     * @param path path to check
     * @return <code>true</code> if absolute, <code>false</code> for a relative path
     */
    public static boolean isAbsolutePath(String path) {
        // Any path whose second character is ':' counts as absolute, including "c:foo".
        if (path.startsWith("/"))
            return true;
        if (ISWINDOWS) {
            if (path.startsWith("\\"))
                return true;
            if (path.length() >= 2 && path.charAt(1) == ':')
                return true; // absolute: windows: skip leading 'c:'
        }
        return false;
    }

    /**
     * Only '/' is treated as a separator, and the result includes the dot. Null, no dot, or a
     * leading-dot name gives "". Example: "a/b.tar.gz" gives ".gz".
     */
    public static String getFileExtension(String fileName) {
        if (fileName == null)
            return "";

        int start = fileName.lastIndexOf('/');
        if (start < 0)
            return getFileExtentionFromName(fileName);

        // Skipping the slash makes "dir/.hidden" give "" rather than ".hidden". A trailing slash
        // keeps "/", which has no dot.
        if (start + 1 < fileName.length())
            start++;
        return getFileExtentionFromName(fileName.substring(start));
    }

    private static String getFileExtentionFromName(final String fileName) {
        final int i = fileName.lastIndexOf(".");
        // 0 means the only dot starts the name, as in ".profile", which has no extension.
        if (i <= 0) {
            return "";
        }
        return fileName.substring(i);
    }

    public String getFileExtension() {
        return getFileExtension(this.getName());
    }

    /**
     * Returns the file extension without the dot. For handling of no-dot see {@link #getFileExtension(String)}
     * @param fileName file name or path
     * @return e.g. "FGA" for "test.FGA"
     */
    public static String getFileExtensionNoDot(String fileName) {
        String ext = getFileExtension(fileName);
        if (ext.startsWith(".")) {
            ext = ext.substring(1);
        }
        return ext;
    }

    public String getFileNameWithoutExtension() {
        String fileExtension = getFileExtension();
        String fileName = this.getName();
        // Example: "archive.tar.gz" gives "archive.tar"; a name without an extension is returned
        // whole.
        return fileName.substring(0, fileName.length() - fileExtension.length());
    }

    @Override
    public URL toURL() throws MalformedURLException {
        // Uses toString(), so the URL is absolute and ends in "/" for an existing directory.
        return new URL(toString());
    }

    /**
     * These deprecated overrides behave like File's. The *Org methods below give the same calls
     * without the deprecation warning.
     */
    @Override
    @Deprecated
    public boolean delete() {
        return super.delete();
    }

    @Override
    @Deprecated
    public boolean createNewFile() throws IOException {
        return super.createNewFile();
    }

    @Override
    @Deprecated
    public boolean mkdir() {
        return super.mkdir();
    }

    @Override
    @Deprecated
    public boolean mkdirs() {
        return super.mkdirs();
    }

    @Override
    @Deprecated
    public boolean renameTo(File dest) {
        return super.renameTo(dest);
    }

    // internal methods to call the original methods

    /**
     * Calls original java.io.File.delete() <br>
     * Deletes the file or directory denoted by this abstract pathname. If this pathname denotes a directory, then the directory must be empty in order to be deleted.
     * 
     * @return true if and only if the file or directory is successfully deleted; false otherwise
     */
    public boolean deleteOrg() {
        return super.delete();
    }

    /**
     * Calls original java.io.File.createNewFile() <br>
     * Atomically creates a new, empty file named by this abstract pathname if and only if a file with this name does not yet exist. The check for the existence of the file and the creation of the file if it does not exist are a single operation that is atomic with respect to all other filesystem activities that might affect the file.
     * 
     * @return true if the named file does not exist and was successfully created; false if the named file already exists
     * @throws IOException
     */
    public boolean createNewFileOrg() throws IOException {
        return super.createNewFile();
    }

    /**
     * Calls original java.io.File.mkdir() <br>
     * Creates the directory named by this abstract pathname.
     * 
     * @return true if and only if the directory was created; false otherwise
     */
    public boolean mkdirOrg() {
        return super.mkdir();
    }

    /**
     * Calls original java.io.File.mkdirs() <br>
     * Creates the directory named by this abstract pathname, including any necessary but nonexistent parent directories.
     * 
     * @return true if and only if the directory were created, along with all necessary parent directories; false otherwise
     */
    public boolean mkdirsOrg() {
        return super.mkdirs();
    }

    /**
     * Moves the file denoted by this abstract pathname to dest, replacing an existing target.
     * 
     * @param dest The new abstract pathname for the named file
     * @return true if and only if the renaming succeeded; false otherwise
     */
    public boolean renameToOrg(File dest) {
        try {
            // Unlike File.renameTo, an existing target is overwritten. Any IOException becomes
            // false and its cause is lost.
            Files.move(this.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

}
