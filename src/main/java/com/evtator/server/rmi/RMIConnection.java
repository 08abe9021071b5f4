package com.evtator.server.rmi;

import com.evtator.support.rmi.ProcessFacility;
import com.evtator.support.rmi.RMIInputStream;
import com.evtator.support.rmi.RMIOutputStream;
import com.evtator.support.transaction.TransactionContext;
import com.evtator.support.util.DiffieHellman;

import java.io.OutputStream;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Locale;

/**
 * The RMI connection.
 *
 */
public interface RMIConnection extends RMIServerService {

    /**
     * Get the user for commands.
     *
     * @return the user for commands
     * @throws RemoteException
     */
    TransactionContext getCommandUser() throws RemoteException;

    /**
     * Returns the internal unique user id.
     *
     * @return internal unique user id
     * @throws RemoteException
     */
    int getUserID() throws RemoteException;

    /**
     * Returns the legacy user name.
     *
     * @return user.nick_name
     * @throws RemoteException
     * @deprecated is returned null some times, use getUserID() or getLoginName()
     */
    @Deprecated
    String getUserName() throws RemoteException;

    /**
     * Returns the internal unique connection ID.
     * @return ID of connection
     * @throws RemoteException
     */
    int getConID() throws RemoteException;

    /**
     * Returns user-name used for login.
     * @return user-name used for login
     * @throws RemoteException
     */
    String getLoginName() throws RemoteException;

    /**
     * Get the role name.
     * @return Role name.
     * @throws RemoteException
     */
    String getRole() throws RemoteException;

    /**
     * Returns the limiting admin domain XPath(as String) or null, if unlimited.
     * @return unmodifiable XPath of limiting domain; null, if unlimited
     */
    String getDomain() throws RemoteException;

    /**
     * Returns the limiting admin domain XPath(as String) or null, if unlimited.
     * @return unmodifiable XPath of limiting domain; null, if unlimited
     */
    String getDomain2() throws RemoteException;

    /**
     * Returns the current locale for this RMIConnection.
     * @return current locale for this RMIConnection
     * @throws RemoteException
     */
    Locale getLocale() throws RemoteException;

    /**
     * Sets the new locale for further use.
     * @param l     new locale
     * @throws RemoteException
     */
    void setLocale(final Locale l) throws RemoteException;

    /**
     * Sets client information attributes.
     * @param locale locale to set or null for no change
     * @param clientType client type name. use null
     * for initialization only.
     * @param clientVersion client version. the same initialization behaviour like
     *        for <code>clientType</code>
     * @throws RemoteException
     */
    void setClientInfo(final Locale locale, final String clientType, final String clientVersion)
            throws RemoteException;

    /**
     * Get the client type as send while login.
     * @return client type
     * @throws RemoteException
     */
    String getClientType() throws RemoteException;

    /**
     * Get the client version as send while login.
     * @return client version
     * @throws RemoteException
     */
    String getClientVersion() throws RemoteException;

    /**
     * Returns the logical name of the current server process.
     * @return logical name of the current server process
     * @throws RemoteException
     */
    String getServerName() throws RemoteException;

    /**
     * Returns the RMIClientSocketFactory to handle all kind of logical socket
     * connections.
     * @return RMIClientSocketFactory
     * @throws RemoteException
     */
    RMIClientSocketFactory getClientSocketFactory() throws RemoteException;

    /**
     * Returns the RMIServerSocketFactory to handle all logical socket
     * connections.
     * @return RMIServerSocketFactory
     * @throws RemoteException
     */
    RMIServerSocketFactory getServerSocketFactory() throws RemoteException;

    /*
     * Checks if connection still alive.
     */
    @Override
    public String ping() throws RemoteException;

    /**
     * Returns the RMI interface version.<br>
     * Interface version is not the same as product version.
     * @return interface version like  "2.0.3" or "4.0.0"
     * @throws RemoteException
     */
    String getInterfaceVersion() throws RemoteException;

    /**
     * Creates a RMICommand.
     * <br>Commands are transient, and are *not* registered to the commands
     * transaction context for automatic rollback on disconnect.
     * @return a si RMICommand
     * @throws RemoteException
     * @throws RMIServerException
     */
    RMICommand createRMICommand() throws RemoteException, RMIServerException;

    /**
     * Creates a RMICommand.
     * <br>Commands are transient, and are *not* registered to the commands
     * transaction context for automatic rollback on disconnect.
     * @return a RMICommand
     * @throws RemoteException
     * @throws RMIServerException
     */
    RMICommand createRMICommand(final Object data) throws RemoteException, RMIServerException;

    /**
     * Creates a RMICommand.
     * <br>Commands are transient, and are *not* registered to the commands
     * transaction context for automatic rollback on disconnect.
     * @return a RMICommand
     * @throws RemoteException
     * @throws RMIServerException
     */
    RMICommand createRMICommand(final String className)
            throws RemoteException, RMIServerException;

    /**
     * Creates a RMICommand.
     * <br>Commands are transient, and are *not* registered to the commands
     * transaction context for automatic rollback on disconnect.
     * @return a RMICommand
     * @throws RemoteException
     * @throws RMIServerException
     */
    RMICommand createRMICommand(String className, final Object initData)
        throws RemoteException, RMIServerException;

    /**
     * Request-based counterpart of createRMICommand(String, Object). It answers with an RMIRequest
     * rather than an RMICommand, unlike the other overloads. Java picks the overload at compile
     * time. An argument whose static type is RMIRequest binds here. The same object held in an
     * Object variable binds to createRMICommand(String, Object). A bare null as second argument
     * also lands here, since RMIRequest is the more specific type.
     */
    RMIRequest createRMICommand(String className, RMIRequest initRequest)
        throws RemoteException, RMIServerException;
    /**
     * Executes a RMICommand.
     * <br>Commands are transient, and are *not* registered to the commands
     * transaction context for automatic rollback on disconnect.
     * @return a RMICommand
     * @throws RemoteException
     * @throws RMIServerException
     */
    @Deprecated
    RMICommand executeSyncRMICommand(
            final String className, final long timeout)
                throws RemoteException, RMIServerException;

    /**
     * Executes a RMICommand.
     * <br>Commands are transient, and are *not* registered to the commands
     * transaction context for automatic rollback on disconnect.
     * @return a RMICommand
     * @throws RemoteException
     * @throws RMIServerException
     */
    @Deprecated
    RMICommand executeSyncRMICommand(
            String className, String packageName, final Object initData, final long timeout, final boolean checkPackageName)
                throws RemoteException, RMIServerException;

    /**
     * Executes a RMICommand.
     * <br>Commands are transient, and are *not* registered to the commands
     * transaction context for automatic rollback on disconnect.
     * @return a RMICommand
     * @throws RemoteException
     * @throws RMIServerException
     */
    @Deprecated
    RMICommand executeSyncRMICommand(
            final String className, final Object initData, final long timeout)
                throws RemoteException, RMIServerException;

    /**
     * Executes a RMICommand.
     * <br>Commands are transient, and are *not* registered to the commands
     * transaction context for automatic rollback on disconnect.
     * @return a RMICommand
     * @throws RemoteException
     * @throws RMIServerException
     */
    @Deprecated
    RMICommand executeRMICommand(final String className)
                                     throws RemoteException, RMIServerException;

    /**
     * Executes a RMICommand.
     * <br>Commands are transient, and are *not* registered to the commands
     * transaction context for automatic rollback on disconnect.
     * @return a RMICommand
     * @throws RemoteException
     * @throws RMIServerException
     */
    @Deprecated
    RMICommand executeRMICommand(
            final String className, final Object initData)
                throws RemoteException, RMIServerException;

    /**
     * Executes a RMICommand.
     * <br>Commands are transient, and are *not* registered to the commands
     * transaction context for automatic rollback on disconnect.
     * @return a RMICommand
     * @throws RemoteException
     * @throws RMIServerException
     */
    @Deprecated
    RMICommand executeRMICommand(
            String className, String packageName, final Object initData)
                throws RemoteException, RMIServerException;

    /**
     * Executes a RMICommand.
     * <br>Commands are transient, and are *not* registered to the commands
     * transaction context for automatic rollback on disconnect.
     * @return a RMICommand
     * @throws RemoteException
     * @throws RMIServerException
     */
    RMIRequest executeRMICommand(final String className, final RMIRequest request)
            throws RemoteException, RMIServerException;

    /**
     * Ends the session of this connection. Callers have to handle RMIServerException as well as
     * RemoteException. A RemoteException can surface after the call already reached the server, so
     * a failed logout does not prove the session is still open.
     */
    void logout()
            throws RemoteException, RMIServerException;

    /**
     *
     * @param encryptedPasswords encrypted passwords
     */
    void changePassword(DiffieHellman.EncryptedObject encryptedPasswords)
            throws RemoteException, RMIServerException;

    /**
     *
     * @param oldPassword  old password in C-string format using UTF-8 decoding
     * @param newPassword  new password in C-string format using UTF-8 decoding
     * @deprecated use the encrypted variant
     */
    @Deprecated
    void changePassword(byte[] oldPassword, byte[] newPassword)
            throws RemoteException, RMIServerException;

    /**
     *
     * @param oldPassword  old password in C-string format using UTF-16 encoding
     * @param newPassword  new password in C-string format using UTF-16 encoding
     */
    void changePassword(char[] oldPassword, char[] newPassword)
            throws RemoteException, RMIServerException;

    /**
     *
     * @param oldPassword     old password in C-string format using UTF-8 decoding
     * @param newPassword     new password in C-string format using UTF-8 decoding
     * @param confirmPassword new password in C-string format using UTF-8 decoding
     */
    void changePassword(byte[] oldPassword, byte[] newPassword, byte[] confirmPassword)
            throws RemoteException, RMIServerException;

    /**
     * Add an output destination to the writer.
     * @param out
     * @param level
     * @throws RemoteException
     * @deprecated not used
     */
    @Deprecated
    void addToLogger(OutputStream out, String level) throws RemoteException;

    /**
     * Removes an output destination from the writer.
     * @throws RemoteException
     * @deprecated not used
     */
    @Deprecated
    void removeFromLogger() throws RemoteException;

    /**
     * Value for the int fileType argument of the deprecated getTempFileOutputStream,
     * getInputStream and getClientSoftwareOutputStream methods. Interface fields are implicitly
     * public static final. As compile-time constants they are copied into calling classes, so
     * changing 0 or 1 here leaves already compiled clients sending the old numbers.
     */
    public static final int STANDARD_FILE = 0;

    /**
     * The other fileType value, 1. Both values cross RMI as raw ints, so the receiving side sees
     * only the number, never the constant's name.
     */
    public static final int MACBINARY_FILE = 1;

    /**
     * create file in temp directory "temp/"
     *
     * @param fileName  Name of file relative to "temp/" directory without path and extension
     * @param fileType  Type of file in temp directory
     * @param overwrite Overwrite existing file
     * @return RMIOutputStream.
     * @exception RemoteException RMI exception.
     * @deprecated won't support fileType for new filename management
     */
    @Deprecated
    RMIOutputStream getTempFileOutputStream(
        String fileName,
        int    fileType,
        boolean    overwrite)
            throws RemoteException, RMIServerException;

    /**
     * create file in any directory with filter restrictions
     *
     * @param fileName  Name of file without path and extension
     * @param directory Directory to create subdir
     * @param extension Extension of file, "" for no extension
     * @param fileType  Type of file
     * @param overwrite Create new if exists already
     * @return RMIOutputStream.
     * @exception RemoteException RMI exception.
     * @deprecated use getTempFilesystemName()
     */
    @Deprecated
    RMIOutputStream getTempFileOutputStream(
        String fileName,
        String directory,
        String extension,
        int    fileType,
        boolean    overwrite)
            throws RemoteException, RMIServerException;

    /**
     * Get unique file name of a new temp file in temp directory.
     * @param prefix
     *  File name prefix.
     * @param suffix
     *  File name suffix.
     * @return
     *  Path of the new file associated to the command user.
     * @throws RemoteException
     * @throws RMIServerException
     */
    public String getTempFilesystemName(String prefix, String suffix)
            throws RemoteException, RMIServerException;

    /**
     * Get URL to temp directory.
     * @param prefix
     *  File name prefix.
     * @param suffix
     *  File name suffix.
     * @return
     *  Path of the new file associated to the command user.
     * @throws RemoteException
     * @throws RMIServerException
     * @deprecated use {@link #getURLResource(String)}
     */
    @Deprecated
    public String getFilesystemURL(String prefix, String suffix)
            throws RemoteException, RMIServerException;

    /**
     * For open file in any directory with filter restrictions.
     *
     * @param fileName  Name of file without path and extension
     * @param directory Directory to create subdir
     * @param fileType  Type of file
     * @param mode      Mode of file to open, same as File.mode
     * @return RMIInputStream.
     * @exception RemoteException RMI exception.
     * @deprecated use {@link #getURLResource(String)} and the other methodes
     */
    @Deprecated
    RMIInputStream getInputStream(
        String fileName,
        String directory,
        int    fileType,
        int    mode)
            throws RemoteException, RMIServerException;

    /**
     * For creating a new localized Java client software file; ensures that 
     * localized variants of the file will be removed.
     *
     * @param fileName  Name of file without path and extension
     * @param fileType  Type of file
     * @param overwrite Create new if exists already
     * @return RMIOutputStream.
     * @exception RemoteException RMI exception.
     * @exception RMIServerException
     *               if directory argument except start_directory is wrong,
     *                 fileName is not existing,
     *                 fileName is a folder and is used like a file,
     *                 fileName is a file and is used like a folder
     * @deprecated use {@link #getURLResource(String)} and the other methodes
     */
    @Deprecated
    RMIOutputStream getClientSoftwareOutputStream(
        String fileName,
        int    fileType,
        boolean    overwrite)
            throws RemoteException, RMIServerException;

    /**
     * Removes the client software file and all localized variants.
     *
     * @param fileName Name of file
     * @exception RemoteException RMI exception.
     * @exception RMIServerException
     * @deprecated use {@link #getURLResource(String)} and the other methodes
     */
    @Deprecated
    void removeClientSoftwareFile(final String fileName)
                throws RemoteException, RMIServerException;

    /**
     * @return RMIFileInfo of a resource
     * @throws RemoteException
     * @throws RMIServerException
     */
    @Deprecated
    RMIFileInfo getFileInfo(String path, String directory)
            throws RemoteException, RMIServerException;

    /**
     * Register a process to this RMIConnection and associate the process to
     * a evtator command (and process ID).
     *
     * @param process  Process to be registered.
     * @param info     String with info describing the process.
     * @param commandName Name of command.
     * @param cmdFacility  Facility of the command executing the process.
     */
    void registerProcess(
        RMIProcess     process,
        String     info,
        String     commandName,
        ProcessFacility cmdFacility)
            throws RemoteException, RMIServerException;

    /**
     * (Re-)register a process to this RMIConnection and associate the process to
     * a evtator command (and process ID).
     *
     * @param process  Process to be registered.
     * @param info     String with info describing the process.
     * @param commandName Name of command.
     * @param cmdFacility  Facility of the command executing the process.
     * @param keepAlive whether keep alive after session expires.
     */
    void registerProcess(
        RMIProcess     process,
        String     info,
        String     commandName,
        ProcessFacility cmdFacility,
        boolean    keepAlive)
            throws RemoteException, RMIServerException;

    /**
     * Unregister a process.
     * @param process    Process to be unregistered.
     * @param prevName   Previous info (name) of process.
     * @param prevInfo   Previous info (name) of process.
     * @throws RemoteException Communication problem with client.
     * @throws RMIServerException
     */
    void unregisterProcess(RMIProcess process, String prevName, String prevInfo)
            throws RemoteException, RMIServerException;

    /**
     * Unregister a restartable process.
     * @param process   Process to be set offline.
     * @param prevName   Previous info (name) of process.
     * @param prevInfo   Previous info (name) of process.
     * @throws RemoteException Communication problem with client.
     * @throws RMIServerException
     */
    void unregisterProcessForRestart(final RMIProcess process, String prevName, String prevInfo)
            throws RemoteException, RMIServerException;

    /**
     *
     * @throws RemoteException    Communication problem
     * @throws RMIServerException Client bellow accapted version number
     */
    void checkClientVersion()
            throws RemoteException, RMIServerException;


    /** Request method for {@link #getURLResource(String, Method, Object)}. */
    static public enum Method {GET, POST, HEAD}
    /**
     * Get a data object from <code>url</code>.
     * @param url the URL of net data or the real url inside adapters local
     *            domain (as an File)
     * @return Object as requested data from <code>url</code>
     *
     * @throws RMIServerException
     */
    public Object getURLResource(String url) throws RemoteException, RMIServerException;

    /**
     * Get a data object from <code>url</code>.
     * @param url the URL of net data or the real url inside adapters local
     *            domain (as an File)
     * @param parameterData Object as additional parameter data
     * @return Object as requested data from <code>url</code>
     *
     * @throws RMIServerException
     * @see #getURLResource(String, Method, Object)
     */
    public Object getURLResource(String url, Object parameterData)
            throws RemoteException, RMIServerException;

    /**
     * Get a data object from <code>url</code>.
     * @param url the URL of net data or the real url inside adapters local
     *            domain (as an File)
     * @return Object as some kind of data from <code>url</code> as parameterData
     *         defines own necessary HTTP request parameters.
     * @throws RemoteException if problem with RMI
     * @throws RMIServerException if problem with server
     */
    public Object getURLResource(String url, Method method, Object parameterData)
            throws RemoteException, RMIServerException;
}
