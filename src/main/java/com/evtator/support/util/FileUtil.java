package com.evtator.support.util;

import com.evtator.support.io.FileBase;
import com.evtator.support.io.FileLocator;
import com.ibm.icu.text.Normalizer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.filechooser.FileFilter;

/**
 * File utility class.
 * 
 */
public class FileUtil {

    /**
     * Helps zipping files into a zip entry within the zip ouputstream specified.
     * 
     * @param out zip stream
     * @param files list of files
     * @param namesForFiles <File, String> the names to be used within the zip stream
     * @throws Exception <code>Exception</code>
     */
    public static void zipEntries(ZipOutputStream out, List<File> files, Map<File, String> namesForFiles) throws Exception {

        for (File file : files) {
            InputStream is = null;
            if (!file.isDirectory())
                is = new FileInputStream(file);

            ZipEntry zp = new ZipEntry(namesForFiles.get(file));
            out.putNextEntry(zp);

            // Transfer bytes from the file to the ZIP file
            if (is != null) {
                try {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = is.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }
                finally {
                    is.close();
                }
            }
        }

    }

    /**
     * Zips the folder specified in the zip output stream.
     * 
     * @param zipFile output file resource
     * @param dirToZip directory to zip
     * @throws Exception <code>Exception</code>
     */
    public static void zipDirectory(FileBase zipFile, File dirToZip) throws Exception {
        ZipOutputStream zipout = null;

        try {
            zipout = new ZipOutputStream(new FileOutputStream(zipFile));
            zipDirectory(zipout, dirToZip, "", null);
        }
        finally {
            if (zipout != null) {
                zipout.close();
            }
        }
    }

    /**
     * Zips the folder specified, into a zip output stream.
     * 
     * @param zipout output stream
     * @param dirToZip directory to zip
     * @param parentName parent directory to add. Use "" to start from root.
     * @param filter file filter to determine whether to zip certain files/directories
     * @throws Exception <code>Exception</code>
     */
    public static void zipDirectory(ZipOutputStream zipout, File dirToZip, String parentName, FileFilter filter) throws Exception {

        // Argument Check
        if (zipout == null || dirToZip == null || parentName == null) {
            throw new IllegalArgumentException("Valid parameters must be provided.");
        }

        for (File file : dirToZip.listFiles()) {

            if (filter != null && !filter.accept(file)) {
                continue;
            }

            if (file.isDirectory()) {
                String newParentName = parentName + file.getName() + "/";
                zipDirectory(zipout, file, newParentName, filter);
            }
            else {

                ZipEntry entry = new ZipEntry((parentName + file.getName()));
                zipout.putNextEntry(entry);

                InputStream in = new FileInputStream(file);

                try {
                    byte[] b = new byte[1024];
                    int count;

                    while ((count = in.read(b)) > 0) {
                        zipout.write(b, 0, count);
                    }
                }
                finally {
                    in.close();
                }
            }

        }

    }

    public static void unzipToDir(FileLocator zipFile, FileLocator targetDir, Logger logger) {
        ZipFile zipfile = null;
        // hardcoded buffer size.
        final int BUFFER_SIZE = 4096;
        try {
            File tempDir = targetDir.getFile();

            zipfile = new ZipFile(zipFile.getFile());
            
            Enumeration<?> files = zipfile.entries();
            while (files.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) files.nextElement();
                if (!isRelativeEntryName(entry.toString())) {
                    logger.fine("Skipping zip entry outside of the target directory: " + entry);
                    continue;
                }
                if(entry.isDirectory()) {
                    File f = new File(tempDir, entry.toString());
                    f.mkdirs();
                    continue;
                }
                
                // create the entry's directories in the target folder and write the entry to it.
                String tempFilename = entry.toString();
                int last = tempFilename.lastIndexOf("/");
                if (last != -1) {
                    makeDirectories(tempDir, tempFilename.substring(0, last));
                }
                // the directory's URL form ends with "/", and "file://" is cut off below
                String filename = tempDir + tempFilename;

                filename = Normalizer.normalize(filename, Normalizer.DEFAULT);
                
                // Skip temporary Mac caching files
                String name = tempFilename.substring(last + 1);
                if (name.startsWith("._") || name.startsWith(".DSstore")) {
                    continue;
                }
                
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filename.replace("file://", "")));
                try {
                    BufferedInputStream bis = new BufferedInputStream(zipfile.getInputStream(entry));

                    byte data[] = new byte[BUFFER_SIZE];

                    int read=0;
                    while((read=bis.read(data))!=-1){    
                        bos.write(data, 0, read);
                    }
                } finally {
                    bos.close();
                }

            }
        } catch (ZipException e) {
            // Seems s.th was wrong with the zip file
            logger.fine("Exception while extracting zip entries. Might be no ZIP archive. Checking-in as compressed file.");
        } catch (IOException e) {
            logger.fine("IOException while unzipping/saving entries. Might be no valid ZIP Archive or entries might be damaged. Skipping file.");
        } catch (Exception e) {
            logger.fine("Exception while unzipping/saving entries. Might be no valid ZIP Archive or entries might be damaged. Skipping file.");
        } finally {
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException e) {
                    // swallow silently
                }
            }
        }
        
    }

    private static boolean isRelativeEntryName(String name) {
        String path = name.replace('\\', '/');
        if (path.startsWith("/") || new File(name).isAbsolute()) {
            return false;
        }
        for (String segment : path.split("/")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    private static void makeDirectories(File tempDir, String dirstring) {
        if (tempDir == null || !tempDir.isDirectory()) {
            throw new IllegalArgumentException("Please provide a valid temp directory.");
        }
        if (dirstring == null || dirstring.isEmpty()) {
            throw new IllegalArgumentException("Please provide a valid directory string.");
        }
        
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        
        new File(tempDir.getAbsolutePath() + java.io.File.separator + dirstring).mkdirs();
    }
    

    /**
     * Returns the list of Files in a given directory by extension.
     * 
     * @param dir the directory
     * @param ext the extension (e.g. ".zip" recognizable by <code>filename.endswith(ext)</code>)
     * @return the files found
     */
    public static File[] getFilesInDirByExtension(File dir, final String ext) {
        return dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(ext);
            }
        });
    }

}
