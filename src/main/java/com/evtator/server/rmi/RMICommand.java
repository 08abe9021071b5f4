package com.evtator.server.rmi;

import com.evtator.support.io.FileLocator;
import com.evtator.support.rmi.RMIOutputStream;
import com.evtator.support.util.zip.DeflatedObject;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Interface of the command objects stored on the server.
 * For the RemoteCommand (JAVA Class) = server side commands.
 */
public interface RMICommand extends Remote, CommandStates
{
    /**
     * Returns the command.
     * <p>
     * The command object is automatically {@link XMLInput#resolve(com.evtator.support.io.FileLocator)} by the framework when created.
     * <p>
     * When returned by the server, this object {@link XMLOutput#unresolve()} is already called and contained XML objects thus be resolved.
     * @return the command (XML or Java)
     * @throws RemoteException
     * @throws RMIServerException
     */
    public Object getCommand() throws RemoteException, RMIServerException;

    /**
     * Get command number.
     * @param command the child number, slightly more performant than iterating the children
     *        of {@link #getCommand()}.
     * @return command with child number number, or null if there is no child
     * @throws RemoteException
     */
    public DeflatedObject getCommand(int command) throws RemoteException, RMIServerException;

    /**
     * Return a string array containing all slot keys of the related command.
     * For details see {@link com.evtator.server.rmi.RemoteCommand#getSlotKeys()}
     * @return String[] containing slot keys
     * @throws RemoteException
     * @throws RMIServerException
     */
    public String[] getSlotKeys() throws RemoteException, RMIServerException;

    /**
     * Returns as a string from the slot key passed as parameter
     * the value in the slot as a byte array.
     * <p>
     * Throws an {@link IllegalArgumentException} in case there is no slot with the requested slot key.
     * <p>
     * @param slotKey
     * @return value in the slot, byte array possibly deflated by flag, see {@link DeflatedObject}.
     * @throws RemoteException
     * @throws RMIServerException
     * @see {@link #getDeflatedObject(String, int)}, {@link #getXMLAsDeflatedBytes(String, int)}.
     */
    public byte[] getXMLAsBytes(String slotKey) throws RemoteException, RMIServerException;

    /**
     * Returns as a string from the slot key passed as parameter
     * the value in the slot</code>.
     * <p>
     * Throws an {@link IllegalArgumentException} in case there is no slot with the requested slot key.
     * <p>
     * For XML slots, method is convenient to use, for impressive large slots, it may be more interesting to use {@link #getXMLAsBytes(String)}
     * and operate on the bytes (avoids creation of string and often implies less memory usage due to UTF-8 vs Unicode).
     * <p>
     * @param slotKey
     * @return value in the slot, as string
     * @throws RemoteException
     * @throws RMIServerException
     * @deprecated use {@link #getXMLAsBytes(String)}
     */
    @Deprecated
    public String getXMLAsString(String slotKey) throws RemoteException, RMIServerException;

    /**
     * Write the XML slot with the given text.
     * <p>
     * Throws an {@link IllegalArgumentException} in case there is no slot with the given slot key.
     * <p>
     * @param slotKey
     * @param xmlString where new slot value is read from
     * @throws RemoteException
     * @throws RMIServerException
     * @see #getXMLAsBytes(String)
     * @deprecated use {@link #setXML(String, byte[])}
     */
    @Deprecated
    public void setXML(String slotKey, String xmlString) throws RemoteException, RMIServerException;

    /**
     * Write the XML slot with the given data.
     * <p>
     * Throws an {@link IllegalArgumentException} in case there is no slot with the given slot key.
     * <p>
     * @param slotKey
     * @param xml where new slot value is read from
     * @throws RemoteException
     * @throws RMIServerException
     * @see #getXMLAsBytes(String)
     * @see #setObject(String, Object)
     * @see #setDeflatedObject(String, DeflatedObject)
     */
    public void setXML(String slotKey, byte[] xml) throws RemoteException, RMIServerException;

    /**
     * Deserialize Java object from XML slot with the given key and return the Java object.
     * <p>Experimental, for Java-based external servers. This feature is not recommended by support, use it at own risk.</p>
     * <p>
     * Object is not cached on server side, method always must deserialize the slot content.  If performance is an issue,
     * you should consider using deflated access to the same XML slot.
     * <p>
     * Be aware of aspects like security, class loader or memory consumption when deserializing objects from the server - consider
     * using XML slots instead.  A typical evtator application does not allow the client to deserialize objects (with juel
     * you may write objects to XML slot, but you cannot read object from a slot as a Java object to your client).
     * You probably should not make use of this feature if not
     * explicitly documentd in a evtator interface:  the Java object may change and
     * not be available on evtator release upgrades (or be even replaced by XML slots).
     * <p>
     * @param key
     * @throws RemoteException
     * @throws RMIServerException
     * @see #getXMLAsBytes(String)
     */
    public Object getObject(String key) throws RemoteException, RMIServerException;

    /**
     * Serialize Java object to XML slot with the given key.
     * <p>Experimental, for Java-based external servers. This feature is not recommended by support, use it at own risk.</p>
     * <p>
     * The given object will be composed into the slot. Complex objects or XML Elements are accepted by method.  
     * Of course, class must be known to evtator server (e. g. principal objects are not supported).
     * Method should not be used when deflated access is available (e. g. all slots except complete document XML).  However,
     * sometimes Java objects are retrieved from slot or  dump files:  uncompression of the gzip data twice (once deflated by XmlObjectWriter, again
     * with this method) may become expensive when number of slots or clients gets high.
     * <p>
     * This can also be used to set slots only available through API (like history of a slot).
     * <p>
     * See also {@link #getObject(String)} for related security / feature notes.  
     * @param key
     * @param value
     * @throws RemoteException
     * @throws RMIServerException
     * @see #setDeflatedObject(String, DeflatedObject)
     * @see XmlObjectWriter
     */
    public void setObject(String key, Object value) throws RemoteException, RMIServerException;

    /**
     * Deserialize Java object and return the data, may also specify original object size in unpacked byte array.
     * <p>Experimental, for Java-based external servers. This feature is not recommended by support, use it at own risk.</p>
     * <p>
     * Object is not cached on server side, method always must deserialize the slot content.  If performance is an issue,
     * you should consider using deflated access to the same XML slot.
     * <p>
     * Be aware of aspects like security, class loader or memory consumption when deserializing objects from the server - consider
     * using XML slots instead.  A typical evtator application does not allow the client to deserialize objects (with juel
     * you may write objects to XML slot, but you cannot read object from a slot as a Java object to your client).
     * You probably should not make use of this feature if not
     * explicitly documentd in a evtator interface:  the Java object may change and
     * not be available on evtator release upgrades (or be even replaced by XML slots).
     * <p>
     * @param key key eg XML slot or value set with setDeflatedObject
     * @param flags flags for response, see {@link DeflatedObject#FLAG_DEFLATE} and {@link DeflatedObject#FLAG_ORIGINAL_SIZE},
     *        usually {@link DeflatedObject#DEFLATE} is interesting unless bottleneck is elsewhere
     * @return data read from XML slot, null if slot does not exists or its has zero size
     * @throws RemoteException
     * @throws RMIServerException
     * @see {@link #getXMLAsBytes(String)}.
     * @see {@link #setXML(String, byte[])}.
     */
    public DeflatedObject getDeflatedObject(String key, int flags) throws RemoteException, RMIServerException;

    /**
     * Serialize Java object to XML slot or other key with the given deflated data.
     * <p>Experimental, for Java-based external servers. This feature is not recommended by support, use it at own risk.</p>
     * <p>
     * Only writes this data to the server, existing keys will be overwitten, new 
     * keys created.  Can be interesting to copy data or store temporary data on server side.
     * <p>
     * See also {@link #getDeflatedObject(String, int)} for related security / memory consideration,
     * {@link #setObject(String, Object)}.  
     * @param key slot key or object key
     * @param val deflated data to write
     * @throws RemoteException
     * @throws RMIServerException
     * @see #getDeflatedObject(String, int)
     * @see {@link #setXML(String, byte[])}.
     */
    public void setDeflatedObject(String key, DeflatedObject val) throws RemoteException, RMIServerException;


    /**
     * Returns as XML info from the XML slot = XML slot data.
     * <p>
     * Throws an {@link IllegalArgumentException} in case there is no XML slot for the given key.
     * <p>
     * This method may make sense in communication over network:  byte array may internally be deflated and
     * transmitted more quickly over network, see {@link DeflatedObject}.  Inflating or deflating only inside RMI
     * framework make sense when working in the same VM.<br>
     * Sometimes it makes sense to cache or forward server data without alteration or process by client.  
     * @param slotKey
     * @param flags flags for response, see {@link DeflatedObject#FLAG_DEFLATE} and {@link DeflatedObject#FLAG_ORIGINAL_SIZE},
     *        usually {@link DeflatedObject#DEFLATE} is interesting unless bottleneck is elsewhere
     * @return data read from XML slot, null if slot does not exists or its has zero size
     * @throws RemoteException
     * @throws RMIServerException
     * @see {@link #getXMLAsBytes(String)}.
     * @see {@link #setXML(String, byte[])}.
     * @see {@link #setDeflatedXMLBytes(String, DeflatedObject)}.
     */
    public DeflatedObject getXMLAsDeflatedBytes(String slotKey, int flags) throws RemoteException, RMIServerException;

    /**
     * Write the XML slot with the given data.
     * <p>
     * Throws an {@link IllegalArgumentException} in case there is no slot with the given slot key.
     * <p>
     * See also {@link #getXMLAsDeflatedBytes(String, int)} for related network / memory consideration,
     * {@link #setXML(String, byte[])}.  Method can also be used as {@link #setObject(String, Object)} for
     * some slots (like local XML slot) when performance of {@link XmlObjectReader} / {@link XmlObjectWriter}
     * is an issue (memory, factory complexity ...). 
     * @param slotKey
     * @param xml where new slot value is read from
     * @throws RemoteException
     * @throws RMIServerException
     * @see #getXMLAsBytes(String)
     * @see #getXMLAsDeflatedBytes(String, int)
     * @see #setXML(String, byte[])
     */
    public void setDeflatedXMLBytes(String slotKey, DeflatedObject xml) throws RemoteException, RMIServerException;

    /**
     * Returns an exception that occurred during the last command.
     * <p>
     * cf. {@link com.evtator.server.app.tools.ServerException ServerException}
     * @return Exception or Null
     * @throws RemoteException
     * @throws RMIServerException
     */
    public Throwable getException() throws RemoteException, RMIServerException;

    /**
     * Returns the message of the exception saved on server (see {@link #getException()}).
     * @throws RemoteException
     * @throws RMIServerException
     * @see #getException()
     */
    public String getExceptionMessage() throws RemoteException, RMIServerException;

    /**
     * Store the passed exception to the server. After setting a exception command switches to the
     * {@link com.evtator.server.rmi.RMICommand#CMD_ERROR CMD_ERROR} state and is not finishable.
     * @param exception
     * @throws RemoteException
     * @throws RMIServerException
     */
    public void setException(Throwable exception) throws RemoteException, RMIServerException;

    /**
     * Returns the state of the command.
     * @return see {@link com.evtator.server.rmi.RMICommand CommandStates}
     * @throws RemoteException
     * @throws RMIServerException
     * @see #executeSync(long, boolean)
     */
    public int getState() throws RemoteException, RMIServerException;

    /**
     * Execute the command on the server.
     * Usually you don't want to call this method directly, but use
     * {@link #executeSync(long, boolean)} instead.
     * @return cmd state see {@link com.evtator.server.rmi.RMICommand CommandStates}
     * @throws RemoteException
     * @throws RMIServerException
     * @see #executeSync(long, boolean)
     * @see #getState()
     */
    public int execute() throws RemoteException, RMIServerException;

    /**
     * Execute the command synchronously on the server. If {@link RMICommand#CMD_ACTIVE}
     * is returned, the command process took longer than timeout, run again.
     * <p>
     * Note: Throws a timeout exception, if timeout parameter is set (not set disables timeout)
     * and {@link RMICommand#CMD_COMPLETED_MANUAL_NEXT} or {@link RMICommand#CMD_ACTIVE} is returned.
     * e.g. execution of command timed out (only if executed synchronously)
     * <p>
     * Preferred method: {@link #executeSync(RMIRequest, long)}, old method will be emulated.  When task takes 
     * too long to complete, use {@link #executeNextSync(RMIRequest, long)} instead.
     * @param timeout (millisec) when the command called back. If timeout is set to 0
     *                a default timeout will be used.
     * @return cmd state see {@link com.evtator.server.rmi.RMICommand CommandStates}
     * @throws RemoteException
     * @throws RMIServerException
     * @see #execute()
     * @see #getState()
     */
    @Deprecated
    public int executeSync(long timeout) throws RemoteException, RMIServerException;

    /**
     * Execute the command synchronously on the server.
     * <p>
     * Note: Throws a timeout exception, if timeout parameter is set (not set disables timeout)
     * and {@link RMICommand#CMD_COMPLETED_MANUAL_NEXT} or {@link RMICommand#CMD_ACTIVE} is returned.
     * e.g. execution of command timed out (only if executed synchronously)
     * <p>
     * Preferred method: {@link #executeSync(RMIRequest, long)}, old method will be emulated.
     * @param timeout (millisec) when the command called back to timeout. If timeout is set to 0
     *                a default timeout will be used.
     * @param catchChildren if true, any new child command generated and returned by the current main command will be executed
     *               synchronously and its individual state will be checked; if catchChildren is false then only the state
     *               of the current main command itself will be checked
     * @return cmd state see {@link com.evtator.server.rmi.RMICommand CommandStates}
     * @throws RemoteException
     * @throws RMIServerException
     * @see #execute()
     * @see #getState()
     */
    @Deprecated
    public int executeSync(long timeout, boolean catchChildren) throws RemoteException, RMIServerException;

    /**
     * Execute full task (command and all child commands) synchronously on the server.  Also waits for delayed events.
     * <p>
     * Note: Throws a timeout exception, if timeout parameter is set (not set disables timeout)
     * and {@link RMICommand#CMD_COMPLETED_MANUAL_NEXT} or {@link RMICommand#CMD_ACTIVE} is returned.
     * e.g. execution of command timed out (only if executed synchronously)
     * <p>
     * @param aTimeout (millisec) when the command should call back to timeout. If timeout is set to 0
     *                a default timeout will be used, if timeout is set to -1 no uimeout is used.
     * @return RMIRequest object with state of command.  Command is {@link CommandStates#CMD_ERROR} when an
     *    exception occur on the server (see {@link RMICommand#getExceptionMessage()}.
     * @throws RemoteException
     * @throws RMIServerException
     * @see #execute()
     * @see #getState()
     * @see #sync(long, boolean)
     * @see RMIRequest
     */
    public RMIRequest executeSync(RMIRequest request, long aTimeout) throws RemoteException, RMIServerException;

    /**
     * Execute the main command and all child commands synchronously on the server.
     * <p>
     * Note: Throws a timeout exception, if timeout parameter is set (not set disables timeout)
     * and {@link RMICommand#CMD_COMPLETED_MANUAL_NEXT} or {@link RMICommand#CMD_ACTIVE} is returned.
     * e.g. execution of command timed out (only if executed synchronously)
     * <p>
     * @deprecated Preferred method {@link #sync(long, boolean)}, old method will be emulated.
     * @param timeout (millisec) when the command called back to timeout. If timeout is set to 0
     *                a default timeout will be used.
     * @return cmd state see {@link com.evtator.server.rmi.RMICommand CommandStates}
     * @throws RemoteException
     * @throws RMIServerException
     * @see #execute()
     * @see #getState()
     */
    @Deprecated
    public int syncOld(long timeout) throws RemoteException, RMIServerException;

    /**
     * Execute the main command and all child commands synchronously on the server.
     * <p>
     * Note: Throws a timeout exception, if timeout parameter is set (not set disables timeout)
     * and {@link RMICommand#CMD_COMPLETED_MANUAL_NEXT} or {@link RMICommand#CMD_ACTIVE} is returned.
     * e.g. execution of command timed out (only if executed synchronously)
     * <p>
     * @deprecated Preferred method {@link #sync(long, boolean)}, old method will be emulated.
     * @param timeout (millisec) when the command called back to timeout. If timeout is set to 0
     *                a default timeout will be used.
     * @param catchEjbCallback in case of callback from ejb execution is split the RMICommand returns CMD_COMPLETED_MANUAL_NEXT
     *                if ejbCatchCallback is true, you receive CMD_ACTIVE and go on with catching the further ejb steps
     * @return cmd state see {@link com.evtator.server.rmi.RMICommand CommandStates}
     * @throws RemoteException
     * @throws RMIServerException
     * @see #execute()
     * @see #getState()
     */
    @Deprecated
    public int syncOld(long timeout, boolean catchEjbCallback) throws RemoteException, RMIServerException;

    /**
     * Execute the main command and all child commands synchronously on the server.  This method
     * waits for all callbacks from all child commands, EJB callbacks and waits for delayed events
     * (until all commands are finished or event handler decides to terminate all).<br>
     * Essentially this method instructs the server to wait for callbacks (in difference to the client
     * having to retry execute or sync).<br>
     * {@link #sync} definitely waits until the task (including all child commands is finished), {@link #syncOld} would
     * leave the command with return value of {@link CommandStates#CMD_COMPLETED_WILL_RESTART} when an
     * delayed event is posted or EJB task
     * flag has changed.
     * <p>
     * This method is useful when the client may wait for events instead of reaching a state, an 
     * application logic implies the same, but there is no reference to load to the client.  Require 
     * custom {@link RemoteCommand} instances.  
     * <p>
     * This command will block client process until command is completed or event 
     * handler decides to terminate all (see {@link RemoteCommand#onEventTimeout()}).  The latter 
     * will timeout the event after 10 minutes without load, the command itself 
     * (in progress of the complete task) on selectable timeout.
     * <p>
     * Note: Throws a timeout exception, if timeout parameter is set (not set disables timeout)
     * and {@link RMICommand#CMD_COMPLETED_MANUAL_NEXT} or {@link RMICommand#CMD_ACTIVE} is returned.
     * e.g. execution of command timed out (only if executed synchronously) or an exception occurs in 
     * the RMI remote process.
     * <p>
     * @param aTimeout (millisec) when the command called back to timeout. If timeout is set to 0
     *                a default timeout will be used.
     * @param catchAll ignored
     * @return resulting RMIRequest object
     * @throws RemoteException
     * @throws RMIServerException
     * @see #execute()
     * @see #getState()
     */
    public RMIRequest sync(long aTimeout, boolean catchAll) throws RemoteException, RMIServerException;

    /**
     * Execute a specified step (defined by parameter) i.e. a command tag.
     * After each call of the method a a return code is given like
     * {@link RMICommand#CMD_COMPLETED_MANUAL_NEXT CMD_COMPLETED_MANUAL_NEXT}, then the method can be called again to execute the following command step.
     * @param nrNextCommand number of next command/command step
     * @return cmd state see {@link com.evtator.server.rmi.RMICommand CommandStates}
     * @throws RemoteException
     * @throws RMIServerException
     * @see #getState()
     * @deprecated Preferred method {@link #executeNext}, old method will be emulated.
     */
    @Deprecated public int executeNext(int nrNextCommand) throws RemoteException, RMIServerException;

    /**
     * Execute a specified object (defined by parameter), which normally is the next XML step (command tag).
     * After each call of the method a return code is given like
     * {@link RMICommand#CMD_COMPLETED_MANUAL_NEXT CMD_COMPLETED_MANUAL_NEXT} and object is set so first method can be called again to execute the following command step.
     * @param request
     * @return resulting RMIRequest object
     * @throws RemoteException
     * @throws RMIServerException
     * @see #getState()
     */
    public RMIRequest executeNext(RMIRequest request) throws RemoteException, RMIServerException;

    /**
     * Execute a specified step (defined by parameter i.e. a command tag) synchronously on the server. Automatic and repeatedly
     * execution of server callbacks as e.g. in {@link #executeNextSync(RMIRequest, long)} take place.<br>
     * If in XML slot there is a &lt;commands restart="true" ... &gt; attribute or command step
     * will end in an {@link CommandStates#CMD_ACTIVE} state, the command step can be called again
     * to start or resume execution.
     * @param nrNextCommand number of next command/command step
     * @param timeout (millisec) when the command called back to timeout. If timeout is set to 0
     *                a default timeout will be used.
     * @return cmd state see {@link com.evtator.server.rmi.RMICommand CommandStates}
     * @throws RemoteException
     * @throws RMIServerException
     * @see #getState()
     * @see #executeNextSync(RMIRequest, long)
     * @deprecated Preferred method {@link #executeNextSync}, old method will be emulated.
     */
    @Deprecated public int executeNextSync(int nrNextCommand, long timeout) throws RemoteException, RMIServerException;

    /**
     * Execute a specified step (defined by parameter i.e. a command tag) synchronously on the server. Automatic and repeatedly
     * execution of server callbacks as e.g. in {@link #executeNextSync(RMIRequest, long)} take place.<br>
     * If in XML slot there is a &lt;commands restart="true" ... &gt; attribute of command step
     * will end in an {@link CommandStates#CMD_ACTIVE} state, the command step can be called again
     * to start or resume execution.
     * @param nrNextCommand number of next command/command step
     * @param timeout (millisec) when the command called back to timeout. If timeout is set to 0
     *                a default timeout will be used.
     * @param catchEjbCallback
     * @return cmd state see {@link com.evtator.server.rmi.RMICommand CommandStates}
     * @throws RemoteException
     * @throws RMIServerException
     * @see #getState()
     * @deprecated Preferred method {@link #executeNextSync(RMIRequest, long)}, old method will be emulated.
     */
    @Deprecated public int executeNextSync(int nrNextCommand, long timeout, boolean catchEjbCallback) throws RemoteException, RMIServerException;

    /**
     * Execute a specified object (defined by parameter) synchronously on the server. Automatic and repeatedly
     * execution of server callbacks as e.g. in {@link #executeSync(RMIRequest, long)} take place.<br>
     * If in XML slot there is a &lt;commands restart="true" ... &gt; attribute or command step
     * will end in an {@link CommandStates#CMD_ACTIVE} state, the command step can be called again
     * to start or resume execution.
     * @param request where to execute commandStep
     * @param timeout (millisec) when the command called back to timeout. If timeout is set to 0
     *                a default timeout will be used.
     * @return resulting RMIRequest object
     * @throws RemoteException
     * @throws RMIServerException
     * @see #executeSync(RMIRequest, long)
     */
    public RMIRequest executeNextSync(RMIRequest request, long timeout) throws RemoteException, RMIServerException;

    /**
     * Load from a template file (parameter is only the file name without path) the relevant XML slot (command template).
     * @param templateFileName
     * @return cmd state see {@link com.evtator.server.rmi.RMICommand CommandStates}
     * @throws RemoteException
     * @throws RMIServerException
     * @see #getState()
     */
    public int loadTemplate(String templateFileName) throws RemoteException, RMIServerException;

    /**
     * Load from a template file (parameter is only the file name without path) the relevant XML slot (command template)
     * it applys the parmameters for juel. The parameter can be used in the template file using the ${key} tag.
     * @param templateFileName
     * @param props the Properties object
     * @throws RemoteException
     * @throws RMIServerException
     * @see #getState()
     */
    public int loadTemplate(String templateFileName, Object props) throws RemoteException, RMIServerException;

    /**
     * Cancels the execution of the command
     * i.e. changes current state to "canceled"
     * @throws RemoteException
     * @throws RMIServerException
     * @see #getState()
     */
    public void cancelExecution() throws RemoteException, RMIServerException;

    /**
     * Creates a new File locator for the given name.
     * @param name name of the file
     * @param access access of the file locator
     * @return new FileLocator object
     */
    public FileLocator createFileLocator(String name, String access) throws RemoteException, RMIServerException;


    /**
     * Creates a new File locator with the parameters prefix, suffix and name for Java.IO.File
     * @param prefix prefix of filename
     * @param suffix suffix / extension of filename like ".xml"
     * @param storage ignored
     * @return new FileLocator object
     * @see #getTempFileOutputStream(String, String, String, int, boolean)
     * @see #createFileLocator(String, String)
     */
    public FileLocator createFileLocator(String prefix, String suffix, String storage) throws RemoteException, RMIServerException;


    /**
     * Creates a new OutputStream on a temp file. This is for file transfer interface, can be used like
     * this:
     * <pre>{@code
     * RMIOutputStream rfos = temporaryCommand.getTempFileOutputStream(prefix, -1, true);
     * OutputStream os = new RMIOutputStream.WriteThread(
     *   new BufferedOutputStream(new FileOutputStream(file), FileLocator.DEFAULT_BUFFER_SIZE), rfos, false)
     * //now operate and write to os
     * ...
     * //after reading the file close streams
     * IO.close(rfos, os);
     * //now create a new file locator to the newly created file
     * FileLocator temporaryFile = temporaryCommand.createFileLocator(rfos.getName(), access);
     * }</pre>
     * @param prefix prefix of filename
     * @param size size of buffer
     * @param postCompress whether server should compress all sent data (typically data-dependend) or
     *     if data will be compressed ({@link RMIOutputStream#WITH_COMPRESSION}) when sent over network.
     *     Note: Light compression is always enabled, this flag enables higher compression in exchange for 
     *     higher cpu usage on server and client side.<br>
     *     You should set the flag to false unless you know exactly what you're doing.
     * @return new RMIOutputStream which writes to a temporary file
     * @throws RemoteException
     * @throws RMIServerException
     * @deprecated Preferred method {@link #getTempFileOutputStream(String, String, String, int, boolean)}, old method will be emulated.
     */
    @Deprecated
    public RMIOutputStream getTempFileOutputStream(String prefix, int size, boolean postCompress) throws RemoteException, RMIServerException;

    /**
     * Location of temporary file, prefix, suffix to be specified.
     * @param prefix prefix of filename
     * @param suffix suffix / extension of filename like ".xml"
     * @param storage location of temporary file, ignored
     * @param size size of buffer
     * @param postCompress whether server should compress all sent data (typically data-dependend) or
     *     if data will be compressed ({@link RMIOutputStream#WITH_COMPRESSION}) when sent over network.
     *     Note: Light compression is always enabled, this flag enables higher compression in exchange for 
     *     higher cpu usage on server and client side.<br>
     *     You should set the flag to false unless you know exactly what you're doing.
     * @return new RMIOutputStream which writes to a temporary file
     * @throws RemoteException
     * @throws RMIServerException
     * @see #createFileLocator(String, String, String)
     * @see #createFileLocator(String, String)
     */
    @Deprecated
    public RMIOutputStream getTempFileOutputStream(String prefix, String suffix, String storage, int size, boolean postCompress)
        throws RemoteException, RMIServerException;

    /**
     * Gets the session id of the RMICommand.
     * @return session id
     * @throws RemoteException
     * @throws RMIServerException
     */
    public String getID() throws RemoteException, RMIServerException;

    /**
     * Adjusts the log level of the RMICommand.
     * @param level the log level to be set (any string parseable as log level by @Link {@link Level#parse(String)})
     * @throws RemoteException
     * @throws RMIServerException
     * @see Level#parse(String)
     */
    public void setLogLevel(String level) throws RemoteException, RMIServerException;

    /**
     * Returns the the log file of the RMICommand.
     * @return String log file
     * @throws RemoteException
     * @throws RMIServerException
     */
    public String getCommandLog() throws RemoteException, RMIServerException;

    /**
     * Releases command from RMICommand list and invalidates it.
     * Whatever changes have been done can't be undone anymore.
     * @throws RemoteException
     * @throws RMIServerException
     * @see ApplicationServer#commitTransactionOnServer()
     * @see ApplicationServer#rollbackTransactionOnServer()
     */
    public void release() throws RemoteException, RMIServerException;

    /**
     * Call-back method interface for client to release session, for internal use.
     * @throws RemoteException
     * @throws RMIServerException
     */
    public void releaseRMICommand() throws RemoteException, RMIServerException;

    /**
     * Ping method
     * @throws RemoteException
     */
    public void ping() throws RemoteException;


    /**
     * Get a resource from a URL with the given method (download) and commands (parameter, see {@link RemoteCommand#getURL(RMIConnection.Command, Object)}).
     * <p>
     * Do not use a FileLocator to get a file with RMI, use {@link RMIOutputStream} instead.
     * @param url URL string (used to load resource)
     * @return object defined by URL, can be xml slot or plain text (like URL http:)
     * @throws RemoteException
     * @throws RMIServerException
     * @see #getURLResource(String, Object)
     * @see #getURLResource(String, RMIConnection.Method, Object)
     */
    public Object getURLResource(String url) throws RemoteException, RMIServerException;

    /**
     * Get a resource from a URL with the given method (download) and commands (parameter, see {@link RemoteCommand#getURL(RMIConnection.Command, Object)}).
     * <p>
     * Do not use a FileLocator to get a file with RMI, use {@link RMIOutputStream} instead.
     * @param url URL string (can be XML slot, "file:" URL, uses {@link RemoteCommand#getURL})
     * @param params parameters used to load resource
     * @return object defined by URL, can be xml slot or plain text (like non-URL http:)
     * @throws RemoteException
     * @throws RMIServerException
     * @see #getURLResource(String)
     * @see #getURLResource(String, RMIConnection.Method, Object)
     */
    public Object getURLResource(String url, Object params) throws RemoteException, RMIServerException;

    /**
     * Get a resource from a URL with the given method (download) and commands (parameter, see {@link RemoteCommand#getURL(RMIConnection.Command, Object)}).
     * <p>
     * Do not use a FileLocator to get a file with RMI, use {@link RMIOutputStream} instead.
     * @param url URL string (can be XML slot, "file:" URL, uses {@link RemoteCommand#getURL})
     * @param method method to get URL
     * @param params parameters used to load resource
     * @return object defined by URL, can be xml slot or plain text (like non-URL http:)
     * @throws RemoteException
     * @throws RMIServerException
     * @see #getURLResource(String)
     * @see #getURLResource(String, Object)
     */
    public Object getURLResource(String url, RMIConnection.Method method, Object params) throws RemoteException, RMIServerException;

}
