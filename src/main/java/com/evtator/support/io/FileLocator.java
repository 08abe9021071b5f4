package com.evtator.support.io;

import com.evtator.support.util.zip.DeflaterInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * This class uniquely describes a filesystem and a relative url for the file.
 * But it is not garanteed that the file is available localy from this and must therefore
 * go throug the bridge and the name server if not.
 */
public class FileLocator implements Serializable {

    private static final int VERSION = 1;
    static final long serialVersionUID = -1481630612831061264L;

    public static final int STANDARD_FILE = 0;
    public static final int MACBINARY_FILE = 1;

    // server and filesystem identifier
    private String serverName;
    private String fsName;
    private String fsReplication;
    private int type = STANDARD_FILE;

    // physical file location.
    private String fsURL;
    private String relURL;

    private int compressionLevel = 0;
    private long transferRate = 0;
    private String mimetype;

    protected transient FileBase file;
    transient FileService fileService;
    transient String contentHashCode;
    private transient boolean s3 = false;

    protected FileLocator() {
        // empty
    }

    /**
     * The file url can be on a different server or out of a different filesystem
     * replication then the source URL!
     * @param serverName this server name must be used by the bridge to contact
     * 	the remote filesystem that is responschible for the file specified by fsName and relURL
     * @param fsName filesystem name this must have a fs configuration on the server
     * 	related by the fs server name.
     * @param fsReplication this server must have a mapped filesystem repliction
     * 	with this id key will flag a given fs (by its name and repliction id).
     * @param relURL the server desides where the file is realy stored in the
     * 	underline filesystem
     * 	
     */
    public FileLocator(String serverName, String fsName, String fsReplication, String relURL, int type) {
        this.serverName = serverName;
        this.fsName = fsName;
        this.fsReplication = fsReplication;
        this.relURL = relURL;
        this.type = type;
    }

    public FileLocator(String serverName, String fsName, String fsReplication, String bucketName, String relURL, int type) {
        if (bucketName == null) throw new IllegalArgumentException("The null reference is not allowed for the bucket name of an amazon s3 storage item. ");
        this.serverName = serverName;
        this.fsName = fsName;
        this.fsReplication = fsReplication;
        this.relURL = relURL;
        this.type = type;
    }

    /**
     * A relative file access on the ref file. The fsURL is copied out of the ref to ensure that
     * the server where this relative file is exists not be accessed to find this fsURL for this
     * file.
     *
     * BUG this is redundant and must be removed: a FileLocator does not resolve relative urls, it can be used with relative urls only
     * @deprecated
     */
    @Deprecated
    public FileLocator(FileLocator ref, String relURL) throws IOException {
        fileService = ref.fileService;
        serverName = ref.serverName;
        fsName = ref.fsName;
        fsReplication = ref.fsReplication;
        type = ref.type;
        fsURL = ref.fsURL;
        this.relURL = relURL;
        if (fsURL != null) {
            file = fileService.getFile(type, fsURL, relURL);
        }
    }
    /**
     * A new FileLocator on the parent's segment of this relative URL.
     */
    public FileLocator getParent() throws IOException {
        if (relURL == null) {
            return null;
        }
        String newRelUrl = null;

        int index = relURL.lastIndexOf('/', relURL.length() - 2);
        if (index != -1)
            newRelUrl = relURL.substring(0, index + 1);

        FileLocator result = new FileLocator();
        result.serverName = this.serverName;
        result.fsName = this.fsName;
        result.fsReplication = this.fsReplication;
        result.type = this.type;
        result.fsURL = this.fsURL;
        result.compressionLevel = this.compressionLevel;
        result.transferRate = this.transferRate;
        result.relURL = newRelUrl;
        result.fileService = fileService;
        if (fileService != null) {
            if (file != null)
                result.setAsLocal(fileService, fsURL);
        }

        return result;
    }

    /**
     * A new FileLocator on the child's segment of this relative URL.
     */
    public FileLocator concat(String relURL) throws IOException {
        if (!relURL.startsWith("file:"))
            throw new MalformedURLException("illegal URL: "+relURL);
        if (relURL.startsWith("file:/"))
            throw new MalformedURLException("not a relative URL: "+relURL);
        FileLocator result = new FileLocator();
        result.serverName = this.serverName;
        result.fsName = this.fsName;
        result.fsReplication = this.fsReplication;
        result.type = this.type;
        result.fsURL = this.fsURL;
        result.compressionLevel = this.compressionLevel;
        result.transferRate = this.transferRate;
        if (this.relURL != null) {
            if (this.relURL.endsWith("/")) {
                result.relURL = this.relURL + relURL.substring(5);
            } else {
                result.relURL = this.relURL + "/" + relURL.substring(5);
            }
        } else result.relURL = relURL;
        result.fileService = fileService;
        if (fileService != null) {
            if (file != null)
                result.setAsLocal(fileService, fsURL);
        }
        return result;
    }

    /**
     * This pools flags this fileLocator as a remote file. That will lead in a sephare bridge
     * call to get an access to the file in stream mode.
     */
    public void setAsRemote(FileService fileService, String serverName) {
        this.fileService = fileService;
        this.serverName = serverName;
        this.fsURL = null;
        this.file = null;
        s3 = false;
    }
    /**
     * This pools flags this fileLocator as a local file. That will lead in a direkt file access
     * without any external bridge call.
     */
    public void setAsLocal(FileService fileService, String fsURL) throws IOException {
        this.fileService = fileService;
        this.serverName = fileService.getServerName();
        this.fsURL = fsURL;
        this.file = fileService.getFile(type, fsURL, relURL);
        s3 = false;
    }

    /**
     * Flags this fileLocator as a file kept in an S3 storage.
     */
    public void setAsS3(FileService fileService, String fsURL) {
        this.fileService = fileService;
        this.serverName = fileService.getServerName();
        this.fsURL = fsURL;
        s3 = true;
    }

    /**
     * Returns the host name of the server providing access to the file specified
     * by this FileLocator.
     * @return host name of server
     */
    public String getServerName() {
        return serverName;
    }
    /**
     * Sets the hostname of the server for accessing the file specfied by this object.
     * @param serverName host name of the server to access this file
     */
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getFsReplication() {
        return fsReplication;
    }

    public void setFsReplication(String fsReplication) {
        this.fsReplication = fsReplication;
    }

    public int getCompressionLevel() {
        return compressionLevel;
    }

    public void setCompressionLevel(int compressionLevel) {
        this.compressionLevel = compressionLevel;
    }

    public String getRelURL() {
        return relURL;
    }
    public void setRelURL(String relURL) {
        this.relURL = relURL;
    }
    public String getFileName() {
        int index = relURL.lastIndexOf('/');
        if (index < 5) {
            return relURL.substring(5);
        }
        return relURL.substring(index + 1);
    }
    /**
     *
     * @return the fsName -- a virtual host name for the filesystem
     */
    public String getFsName() {
        return this.fsName;
    }

    /**
     *
     * @param name
     */
    public void setFsName(String name) {
        this.fsName = name;
    }

    /**
     * @return the key of the fs. Combines the fsName as for getFsName() and the fs replication information
     * @deprecated obsolete
     */
    @Deprecated
    public String getFsKey() {
        if (fsReplication != null) {
            return fsName + "[" + fsReplication + "]";
        } else {
            return fsName + "[]";
        }
    }


    /**
     * @return the file type: 0 = normal file,
     */
    public int getType() {
        return type;
    }
    public void setType(int type) {
        this.type = type;
    }

    /**
     * @return 0 for standard streams, 1 for mac binary streams
     * @see FileBase
     */
    public int getStreamType() {
        if (FileBase.isMacFile(type)) {
            return MACBINARY_FILE;
        } else return STANDARD_FILE;
    }


    public long getTransferRate() {
        return transferRate;
    }
    public void setTransferRate(long transferRate) {
        this.transferRate = transferRate;
    }

    public FileBase getFile() throws IOException {
        if (!supportsFileAccess()) {
            throw new IOException("access not possible (not a local file) " + this.toString());
        }
        return file;
    }

    public boolean exists() {
        return fileService.exists(this);
    }

    public long lastModified() {
        try{
            return fileService.queryLastModified(this);
        }catch(IOException x){
            return -1;
        }
    }

    /**
     * <p>Set the last modified date</p>
     * @param lastModified <i>long</i>
     * @return <b>boolean</b>
     */
    public boolean setLastModified(long lastModified) {
        try {
            return fileService.setLastModified(this, lastModified);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @return returns the mime type string
     */
    public String mimetype() {
        return mimetype;
    }
    public void setMimetype(String mimetype) {
        this.mimetype = mimetype;
    }

    public void setContentHashCode(String contentHashCode) {
        this.contentHashCode = contentHashCode;
    }

    public long length() {
        try{
            return fileService.queryFileLength(this);
        }catch(IOException x){
            return -1;
        }
    }

    /**
     * Returns the hash code of the file content as provided by the file service.
     */
    public byte[] getHashCode() throws IOException {
        return fileService.getHashCode(this);
    }

    public String getHashCodeSHA() throws IOException {
        return fileService.getHashCodeSHA(this);
    }

    /**
     * If this returns true direct acces to the filesystem come define the file.
     * If it return true it is garanteed that getFile returns non null.
     */
    public boolean supportsFileAccess() {
        return file != null;
    }

    public boolean delete() throws IOException {
        return fileService.delete(this);
    }

    public FileService getFileService() {
        return this.fileService;
    }

    /**
     * Opens an input stream through the file service. Streams without stream info
     * are wrapped in a counter carrying length, modification date, mime type and content hash.
     */
    public InputStream getInputStream(int streamType, int compressionLevel) throws IOException {
        InputStream in = fileService.getInputStream(this, streamType, compressionLevel);
        if (in instanceof WritableStreamInfo) {
            WritableStreamInfo streamMetaData = (WritableStreamInfo)in;
            if (mimetype != null && streamMetaData.mimetype() == null) {
                streamMetaData.setHeaderField("Content-Type", mimetype);
            }
            if (contentHashCode != null && streamMetaData.getHeaderField("Content-SHA") == null) {
                streamMetaData.setHeaderField("Content-SHA", contentHashCode);
            }
        }
        if (!(in instanceof StreamInfo)) {
            try {
                return new InputStreamCounter(in, queryFileLength(), lastModified(), mimetype, contentHashCode);
            } catch (IOException e) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // keep the original exception
                }
                throw e;
            }
        } else return in;
    }

    /**
     * Like getInputStream, but inflates the data again if a compression level was requested.
     */
    public InputStream getInputStreamUncompressed(int streamType, int compressionLevel) throws IOException {
        InputStream in = getInputStream(streamType, compressionLevel);
        if (compressionLevel != Deflater.NO_COMPRESSION) {
            return FileLocatorUtilities.createInflaterInputStram(in);
        }
        return in;
    }

    /**
     * The creation of this stream does not open the stream before it is used.
     */
    public InputStream getLazyInputStream(int streamType, int compressionLevel) throws IOException {
        return fileService.getLazyInputStream(this, streamType, compressionLevel);
    }

    /**
     * The creation of this stream does not open the stream before it is used.
     */
    public InputStream getLazyInputStreamUncompressed(int streamType, int compressionLevel) throws IOException {
        InputStream in = getLazyInputStream(streamType, compressionLevel);
        if (compressionLevel != Deflater.NO_COMPRESSION) {
            // TODO this incure a live open on the stream. fix it, too!
            return FileLocatorUtilities.createInflaterInputStram(in);
        }
        return in;
    }

    @Deprecated
    protected InputStream getLocalInputStream(int streamType, int compressionLevel, boolean doUncompressIfCompressed, int BUF_SIZE) throws IOException {
        InputStream in = null;
        long size;
        switch (streamType) {
        case STANDARD_FILE:
            in = new LazyOpenFileInputStream(file);
            size = file.length();
            break;
        case MACBINARY_FILE:
            // TODO: check for MAC icons, if they do exists in file system
            MacFile macFile;
            if (file instanceof MacFile) {
                macFile = (MacFile)file;
            } else {
                macFile = new MacFile(file);
            }
            MacBinaryInputStream inMB = new MacBinaryInputStream(macFile);
            in = inMB;
            size = inMB.getSize();
            break;
        default:
            throw new IOException("Unsupported stream type: "+streamType);
        }

        if (compressionLevel != Deflater.NO_COMPRESSION && !doUncompressIfCompressed) {
            Deflater deflater = new Deflater(compressionLevel);
            return new DeflaterInputStream(in, deflater, BUF_SIZE, size, lastModified(), mimetype, contentHashCode);
        }

        // return size
        return new InputStreamCounter(in, size, lastModified(), mimetype, contentHashCode);
    }

    public OutputStream getOutputStream(int streamType, boolean isCompressed, long size) throws IOException {
        return getOutputStream(streamType, isCompressed, size, mimetype);
    }

    /**
     * Opens an output stream through the file service, using the given mime type.
     */
    public OutputStream getOutputStream(int streamType, boolean isCompressed, long size, String mimetypeOverwrite) throws IOException {
        return fileService.getOutputStream(this, streamType, isCompressed, size, mimetypeOverwrite);
    }

    @Deprecated
    protected OutputStream getLocalOutputStream(int streamType, boolean isCompressed, long size) throws IOException {
        FileBase parent = file.getParentFile();
        if (parent != null) {
            parent.makeDirs();
        }

        OutputStream out = null;
        switch (streamType) {
        case STANDARD_FILE:
            out = new LazyOpenFileOutputStream(file);
            break;

        case MACBINARY_FILE:
            MacFile macFile;
            if (file instanceof MacFile) {
                macFile = (MacFile)file;
            } else {
                macFile = new MacFile(file);
            }
            out = new MacBinaryOutputStream(macFile);
            break;

        default:
            throw new IOException("Unsupported stream type: "+streamType);
        }

        if (isCompressed) {
            Inflater inflater = new Inflater();
            return FileLocatorUtilities.createInflaterOutputStram(out, inflater, size);
        }

        // return size
        return new OutputStreamCounter(out, size);
    }

    /**
     * Returns the size of the file as queried from the file service.
     *
     * @deprecated because the name to access the file size is missleading.
     * 	use queryFileLength instead.
     */
    @Deprecated
    public long getFileLength() throws IOException {
        return fileService.queryFileLength(this);
    }

    public long queryFileLength() throws IOException {
        return fileService.queryFileLength(this);
    }

    public long queryLastModified() throws IOException {
        return fileService.queryLastModified(this);
    }

    /**
     * @return string otherwie the external URL of this file
     * @deprecated
     */
    @Deprecated
    public String toURL() {
        return "file://" + fsName + "/" + relURL.substring(5); // remove file: of relURL, that is an internal detail here
    }

    public String toRestURL() {
        return FileLocatorUtilities.toRestURL(fsName, relURL);
    }

    public String toSignedRestURL(String clientToken, String serverToken, Long expires) {
        return FileLocatorUtilities.toSignedRestURL(fsName, relURL, clientToken, serverToken, expires);
    }


    /**
     *
     * @return server name, fsName with replication, fsURL and relURL of this locator
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (serverName != null && serverName.length() > 0) {
            sb.append(serverName);
            sb.append(':');
        }
        if (fsName != null && fsName.length() > 0) {
            sb.append(fsName);
            if (fsReplication != null && fsReplication.length() > 0) {
                sb.append('[');
                sb.append(fsReplication);
                sb.append(']');
            }
            sb.append(':');
        }
        if (fsURL != null) {
            if (fsURL.startsWith("file:")) sb.append(fsURL.substring(5));
            else sb.append(fsURL);
        }
        if (relURL != null) {
            sb.append(',');
            if (relURL.startsWith("file:")) sb.append(relURL.substring(5));
            else sb.append(relURL);
        }
        return sb.toString();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(VERSION);
        out.writeObject(serverName);
        out.writeObject(fsName);
        out.writeObject(fsReplication);
        out.writeInt(type);
        out.writeObject(relURL);
        out.writeInt(compressionLevel);
        out.writeLong(transferRate);
        out.writeObject(mimetype);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
        int version = in.readInt();
        if(version == VERSION){
            serverName = (String) in.readObject();
            fsName = (String) in.readObject();
            fsReplication = (String) in.readObject();
            type = in.readInt();
            relURL = (String) in.readObject();
            compressionLevel = in.readInt();
            transferRate = in.readLong();
            mimetype = (String) in.readObject();
        }
    }

    /**
     * <p>Return if storage is a S3 storage</p>
     * @return <b>boolean</b>
     */
    public boolean isS3() {
        return s3;
    }

}
