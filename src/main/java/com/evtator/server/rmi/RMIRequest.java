package com.evtator.server.rmi;

import com.evtator.support.xml.AXml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Encapsulation of a stateless, asynchronous RMI request.
 *
 */
public final class RMIRequest implements Serializable {

    private static final long serialVersionUID = 7059259781219998569L;

    /** Protocol version written with each serialized request. */
    public static final int VERSION = 3;

    /** Minimum version of RMIRequest for server to understand. */
    public static final int MIN_VERSION = 3;

    private int version = VERSION;

    private RMICommand rmiCommand;
    private String commandId;

    public static final int DEFAULT_TIMEOUT = -1;
    public static final int NO_TIMEOUT = 0;
    private int resultState = 2;

    private long timeout = DEFAULT_TIMEOUT;
    private int compressionLevel = Deflater.NO_COMPRESSION;
    private String logLevel;

    /**
     * Set this to false if you don't want the server to cancel a command with
     * infinite execution time.
     */
    private boolean cancelOnTimeout = true;

    private Map<String, Object> slots; // slotNames to slot values
    private Map<String, Object> appendData;
    private List<String> expectResultSlots;
    private boolean sendResultSlotsIfCompletedAll = true;

    private String log;

public RMIRequest() {
}

/**
 * Copy constructor. Note: deep copies of slot data are not made.
 */
public RMIRequest(RMIRequest copy) {

    this.timeout = copy.timeout;
    this.resultState = copy.resultState;
    this.compressionLevel = copy.compressionLevel;
    this.logLevel = copy.logLevel;
    this.cancelOnTimeout = copy.cancelOnTimeout;

    if (copy.slots != null)
        this.slots = new HashMap<>(copy.slots);
    if (copy.appendData != null)
        this.appendData = new HashMap<>(copy.appendData);
    if (copy.expectResultSlots != null)
        this.expectResultSlots = new ArrayList<>(copy.expectResultSlots);

    this.sendResultSlotsIfCompletedAll = copy.sendResultSlotsIfCompletedAll;
}

public void dispose() {
    clearSlotData();
    log = null;
    rmiCommand = null;
}

public void clearRMICommandRef() {
    rmiCommand = null;
}

public final int getVersion() {
	return version;
}

/**
 * A timeout for a synchronous response, or one of the constants DEFAULT_TIMEOUT or NO_TIMEOUT.
 */
public void setTimeout(long timeout)	{ this.timeout = timeout; }
public long getTimeout()			{ return this.timeout; }

public void setSlot(String slotName, Object data) {
    if (slotName == null) throw new IllegalArgumentException("slotName is null");
    if (data == null) {
        if (slots != null) slots.remove(slotName);
        return;
    }
    if (slots == null) {
        slots = new HashMap<>(4);
    }
    slots.put(slotName, data);
}
public Object getSlot(String slotName) {
    return slots != null ? slots.get(slotName) : null;
}
/** Get the value of a slot containing a AXml object. Shortcut to cast the value of a slot. */
public AXml getXmlSlot(String slotName) {
    return (AXml) getSlot(slotName);
}
public Set<String> getSlotKeys() {
    if (null == slots)
        return Collections.emptySet();
    return slots.keySet();
}

public void setAppendData(String slotName, Object data) {
    if (slotName == null) throw new IllegalArgumentException("slotName is null");
    if (this.appendData == null) this.appendData = new HashMap<>(4);
    appendData.put(slotName, data);
}
public Set<String> getAppendSlotKeys() {
    if (null == this.appendData)
        return Collections.emptySet();
    return appendData.keySet();
}
public Object getAppendData(String slotName) {
    return this.appendData != null? this.appendData.get(slotName) : null;
}

/**
 * Request compression level 0..9 for a RMIRequest, or 0 for no compression
 * (default).
 * @see java.util.zip.Deflater
 */
public void setCompressionLevel(int level) { this.compressionLevel = level; }
public int getCompressionLevel() { return compressionLevel; }

public void setCancelOnTimeout(boolean b) { this.cancelOnTimeout = b; }
public boolean isCancelOnTimeout() { return this.cancelOnTimeout; }

/**
 * Tell server to send these slots' data with the response so that
 * the client needs no separate request for the data. Call this
 * method before sending the request.
 * @param slotNames null or an array with >0 slot names.
 */
public void expectResultSlots(String... slotNames) {
    if (slotNames == null || slotNames.length == 0) {
        this.expectResultSlots = null;
    } else {
        if (this.expectResultSlots == null) {
            this.expectResultSlots = new ArrayList<>(slotNames.length);
        } else {
            this.expectResultSlots.clear();
        }
        this.expectResultSlots.addAll(Arrays.asList(slotNames));
    }
}

public Collection<String> getExpectedResultSlotKeys() {
    if (null == this.expectResultSlots)
        return Collections.emptySet();
    return this.expectResultSlots;
}

/**
 * If all commands in a request are completed, send all result slots, even if not explicitly
 * requested in list of result slots (Related to {@code expectResultSlots}).
 * Default is {@code true}.
 */
public void setSendResultSlotsIfCompletedAll(boolean v) {
    this.sendResultSlotsIfCompletedAll = v;
}

public boolean isSendResultSlotsIfCompletedAll() {
    return this.sendResultSlotsIfCompletedAll;
}

public RMICommand getRMICommand() {
    return rmiCommand;
}
public void setRMICommand(RMICommand RMICommand, String commandId) {
    this.rmiCommand = RMICommand;
    this.commandId = commandId;
}

/**
 * Indicates the requested type of RMIResponse.
 * Type 0 will block until result is available.
 * Type 1 will block only until queuing is done.
 * Type 2 will not block and return as soon as queued.
 */
public int getResultState() { return resultState; }
public void setResultState(int state) { this.resultState = state; }

public String getCommandId() {
    return commandId;
}

public void setLogLevel(String logLevel) {
    this.logLevel = logLevel;
}
public String getLogLevel() {
    return logLevel;
}

private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeInt(VERSION);
    out.writeInt(MIN_VERSION);
    if (rmiCommand != null)
        out.writeObject(rmiCommand);
    else
        out.writeObject(null);
    out.writeInt(compressionLevel);
    DeflaterOutputStream dout = null;
    Deflater deflater = null;
    if (this.compressionLevel != Deflater.NO_COMPRESSION) {
        deflater = new Deflater(this.compressionLevel);
        dout = new DeflaterOutputStream(out, deflater);
        out = new ObjectOutputStream(dout);
    }
    out.writeObject(commandId);
    out.writeBoolean(cancelOnTimeout);
    out.writeLong(timeout);
    out.writeInt(resultState);
    out.writeObject(logLevel);
    out.writeObject(slots);
    out.writeObject(appendData);
    out.writeObject(expectResultSlots);
    out.writeBoolean(sendResultSlotsIfCompletedAll);
    out.writeObject(log);

    // additional objects for future implementations
    out.writeInt(0);

    out.flush();
    if (dout != null) {
        assert deflater != null; // compiler happy
        dout.finish();
        deflater.end();
    }
}

private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    version = in.readInt();
    int minversion = in.readInt();
    if (minversion > VERSION) {
        throw new IOException("Unsupported version of RMIRequest: " + version);
    }
    rmiCommand = (RMICommand)in.readObject();
    compressionLevel = in.readInt();
    Inflater inf = null;
    if (compressionLevel != 0) {
        inf = new Inflater();
        InflaterInputStream iin = new InflaterInputStream(in, inf);
        in = new ObjectInputStream(iin);
    }
    commandId = (String)in.readObject();
    cancelOnTimeout = in.readBoolean();
    timeout = in.readLong();
    resultState = in.readInt();
    logLevel = (String)in.readObject();
    slots = (Map<String, Object>) in.readObject();
    appendData = (Map<String, Object>) in.readObject();
    expectResultSlots = (List) in.readObject();
    sendResultSlotsIfCompletedAll = in.readBoolean();
    log = (String) in.readObject();

    // additional objects for future implementations are read and skipped
    int nAdditionalObjects = in.readInt();
    while (nAdditionalObjects-- > 0) {
        in.readObject();
    }

    if (inf != null) {
        inf.end();
    }
}

public void clearSlotData() {
    if (slots != null)
        slots.clear();
    if (appendData != null)
        appendData.clear();
    slots = null;
    appendData = null;
}

public String getLog()                { return log; }
public void setLog(String log)        { this.log = log; }

}
