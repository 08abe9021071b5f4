package com.evtator.support.service;

import com.evtator.support.xml.AXml;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Class for server-to-server events.
 *
 */
public class ServerEvent implements Serializable, Comparable<ServerEvent> {

	/**
	 * A changed value makes events serialized with the old one fail to deserialize, with
	 * InvalidClassException.
	 */
	public static final long serialVersionUID = -498539035187414765L;
	/**
	 * Maximum number of event parameters.
	 */
	public static final int MAX_PARAMETERS = 16;
    private static final String[] ZERO_PARAMS = {};
	/**
	 * Array containing String constants for event parameter names.
	 */
    public static final String[] PARAM_NAMES = new String[MAX_PARAMETERS];
    
    public static final String TIMESTAMP_FORMAT = "dd.MM.yyyy-HH:mm:ss.SSS Z";

    static {
        for (int i = 0; i < MAX_PARAMETERS; i++) {
            // These are the attribute names param0 to param15, used both to read and to write
            // event XML.
            PARAM_NAMES[i] = ("param" + i).intern();
        }
    }

    private int ccn = -1;
	private int userId = -1;
	private long id = -1;
    private String target;
    private String method;
    private String source;
    private String description;
    private String serverName;
	private boolean noRemotePost;
	private boolean notPersistent = false;
	
	private String[] params;
    private AXml xmlParam;
	
    private boolean isBatchProcessing = false;

	private boolean isBatched = false;

    /**
     * Set when the object is constructed. Deserialization doesn't run field initializers, so a
     * received event keeps the sender's value.
     */
    private long localTimestamp = new Date().getTime();

    /**
     * Used only by create, which fills the fields itself.
     */
    private ServerEvent() {
		super();
    }
	
    /**
     * Creates a new server event.
     * 
     * @param serverName server name to which this event should be posted
     * @param target target name (i.e. Class name of the target Distributor)
     * @param method method name
     * @param params parameters for this event
     * @return server event
     * @deprecated use {@link #ServerEvent(String, String, Object...)} 
     */
	@Deprecated
    public static ServerEvent create(String serverName, String target, String method, Object... params) {
		ServerEvent event = new ServerEvent();
        // Rejects more than MAX_PARAMETERS (16) arguments, matching the constructors.
        if (params.length > MAX_PARAMETERS) {
			throw new IllegalArgumentException("maximum number of event parameters is " + MAX_PARAMETERS);
		}
		event.serverName = serverName;
        event.target = target;
        event.method = method;
        int lastParam = 0;
        // Trailing null arguments are dropped. ("a", null, "b", null) gives length 3 with index 1
        // still null, and all-null or no arguments give an empty array. This keeps equals and
        // getEventXml unaffected by trailing nulls.
        for (int i = params.length - 1; i >= 0; i--) {
            if (params[i] != null) {
                lastParam = i + 1;
                break;
            }
        }
        event.params = new String[lastParam];
        for (int i = 0; i < lastParam; i++) {
            if (params[i] != null) {
                if (params[i] instanceof String) {
                    event.params[i] = (String) params[i];
                } else {
                    // Non-string values are stored via toString(). getParamInt and getParamLong
                    // parse them back, so the original type is not kept.
                    event.params[i] = params[i].toString();
                }
            }
        }
        return event;
    }
    
	/**
	 * Constructs a new ServerEvent and sets the {@link #getServerName()}
	 * to the producing server.
     * 
     * @param endpointName end point name (i.e. Class name of the target Distributor)
	 * @param method method name
	 * @param param1 first event parameter
	 */
    public ServerEvent(String endpointName, String method, Object param1) {
        this(endpointName, method, new Object[] { param1 });
    }
    
	/**
	 * Constructs a new ServerEvent and sets the {@link #getServerName()}
	 * to the producing server.
     * 
     * @param endpointName end point name (i.e. Class name of the target Distributor)
	 * @param method method name
	 * @param param1 first event parameter
	 * @param param2 second event parameter
	 */
    public ServerEvent(String endpointName, String method, Object param1, Object param2) {
        this(endpointName, method, new Object[] { param1, param2 });
    }

	/**
	 * Constructs a new ServerEvent and sets the {@link #getServerName()}
	 * to the producing server.
     * 
     * @param endpointName end point name (i.e. Class name of the target Distributor)
	 * @param method method name
	 * @param params parameters for this event
	 */
    public ServerEvent(String endpointName, String method, Object... params) {
        this(true, endpointName, method, params);
    }
    
	/**
     * Constructs a new ServerEvent and optionally sets the {@link #getServerName()} to the producing server.
	 * 
     * @param setServerName if true, the server name will be set to the producing server and server name,
     *            end point name and method must not be null or empty
     * @param endpointName end point (target) name
	 * @param method method name
	 * @param params parameters for this event
	 */
    public ServerEvent(boolean setServerName, String endpointName, String method, Object... params) {
        super();
        this.serverName = setServerName ? ServiceLocator.getServerName() : null;
        // The names are checked only when setServerName is true. With false, target, method and
        // server name may be null.
        if (setServerName && (serverName == null || serverName.length() == 0 || endpointName == null || endpointName.length() == 0
                || method == null || method.length() == 0)) {
            throw new IllegalArgumentException("error creating event: serverName, target and name must not be null or empty");
		}
        // Accepts up to MAX_PARAMETERS (16) values, matching the 16 names in PARAM_NAMES used to
        // write and read event XML.
        if (params.length > MAX_PARAMETERS) {
			throw new IllegalArgumentException("maximum number of event parameters is " + MAX_PARAMETERS);
		}
        this.target = endpointName;
        this.method = method;
        int lastParam = 0;
		// Same trimming of trailing nulls as in create.
		for (int i = params.length - 1; i >= 0; i--) {
			if (params[i] != null) {
				lastParam = i + 1;
				break;
			}
		}
        this.params = new String[lastParam];
		for (int i = 0; i < lastParam; i++) {
			if (params[i] != null) {
				if (params[i] instanceof String) {
                    this.params[i] = (String) params[i];
				} else {
                    this.params[i] = params[i].toString();
				}
			}
		}
    }

	/**
	 * Creates a new server event from an xml representation.
	 * 
	 * The xml element should look like:
	 * <event server-name="serverName" target="target" method="method"
	 * param0="param0" param1="param1" param2="param2" param3="param3"
	 * param4="param4" param5="param5" param6="param6" param7="param7"
	 * param8="param8" param9="param9" />
	 * 
	 * @param eventXml
	 *            xml event
	 * @param defaultServerName
	 *            server name used if the xml has none
	 */
	public ServerEvent(AXml eventXml, String defaultServerName) {
		super();
		id = eventXml.getAttrLong("id", -1);
        serverName = eventXml.getAttr("server-name", defaultServerName);
        target = eventXml.getAttr("target");
        method = eventXml.getAttr("method");
        if (target == null || target.length() == 0) {
            throw new IllegalArgumentException("error creating event: target must not be null or empty");
		}
        source = eventXml.getAttr("source");
        description = eventXml.getAttr("description");
		ccn = eventXml.getAttrInt("ccn", -1);
		userId = eventXml.getAttrInt("userid", -1);
		// Scanning downwards sizes the array from the highest attribute present, and lower gaps
		// stay null. With only param2 and param5 set, the array has length 6. Only param0 to
		// param15 are read.
		for (int i = 15; i >= 0; i--) {
			String param = eventXml.getAttr(PARAM_NAMES[i]);
			if (param != null) {
				if (params == null) {
					params = new String[i + 1];
				}
				params[i] = param;
			}
		}
		if (params == null) {
            // With no parameter attributes, the shared empty array is used. It has no slots, so
            // sharing it cannot carry writes between events.
            params = ZERO_PARAMS;
		}
		xmlParam = eventXml.getFirstChildElement();
	}

    /**
     * Enable/disable the event as persistent event.
     * 
     * @param notPersistent event is not persistent
     */
    public final void setNotPersistent(boolean notPersistent) {
        this.notPersistent = notPersistent;
    }

    /**
     * The event should not be stored as persistent event on a server.
     * 
     * @return boolean
     */
    public final boolean isNotPersistent() {
        return notPersistent;
    }

    private static AtomicLong idSeed = new AtomicLong(0);
    
    /**
     * Create an id for this event unless one is already set. The id is based on milliseconds since 1.January 1970
     * and is unique for events from the same JVM, but not between different JVMs.
     */
    public void setupId() {
        // -1 marks an unset id, so ids already set by setId or read from XML are kept. Ids only
        // increase within this JVM. Events in millisecond 1000 get 1000, then 1001 and 1002. A
        // later clock reading of 1001 still yields 1003, because it is not above the seed.
        if (this.id != -1) {
            return;
        }
        id = System.currentTimeMillis();
        long currentID = idSeed.get();
        if (id > currentID) {
            // If another thread moved the seed first, the CAS fails and the code falls through to
            // incrementAndGet, so two threads never return the same id.
            if (idSeed.compareAndSet(currentID, id)) {
                return;
            }
        }
        id = idSeed.incrementAndGet();
    }

    /**
     * Compares two {@link ServerEvent}s by their {@link #getId()}.
     */
	@Override
	public int compareTo(ServerEvent o) {
        // Orders by id only. The explicit comparison avoids the overflow that subtracting two
        // longs could cause. Events without an id all compare as equal.
        return id < o.id ? -1 : (id == o.id ? 0 : 1);
	}

	/**
	 * Server event hashCode.
	 */
	@Override
	public int hashCode() {
		// Requires a non-null target, which the validating and XML constructors ensure. Only
		// fields that equals also compares feed in, so equal events hash alike.
		int h = target.hashCode();
		if (method != null) {
			h ^= method.hashCode();
        }
        if (source != null) {
            h ^= source.hashCode();
        }
		if (params.length > 0 && params[0] != null) {
			h ^= params[0].hashCode();
		}
		return h;
	}

	/**
	 * Server event equals.
	 * 
	 * @param o
	 *            object to be compared
	 * @return true if both server events are equal; false if not equal or incompatible to ServerEvent.
	 */
    @Override
	public boolean equals(Object o) {
		// Compares serverName, target, method, source, id, ccn and params. Description, userId,
		// the xml parameter, the flags and the timestamp are ignored.
		if (!(o instanceof ServerEvent)) {
			return false;
		}
		ServerEvent event = (ServerEvent) o;
        if (serverName == null ? event.serverName != null : !serverName.equals(event.serverName)) {
			return false;
		}
        if (target == null ? event.target != null : !target.equals(event.target)) {
			return false;
		}
        if (method == null ? event.method != null : !method.equals(event.method)) {
			return false;
		}
        if (source == null ? event.source != null : !source.equals(event.source)) {
            return false;
        }
        // An unset id (-1) equals only another unset id.
        if (id == -1 ? event.id != -1 : id != event.id) {
			return false;
		}
        if (ccn == -1 ? event.ccn != -1 : ccn != event.ccn) {
            return false;
        }
		if (params.length != event.params.length) {
			return false;
		}
		for (int i = 0; i < params.length; i++) {
			if (params[i] == null ? event.params[i] != null : !params[i].equals(event.params[i])) {
				return false;
			}
		}
		return true;
    }
    
    /**
     * Check if this server event is matched by any of the given server events. Specified attributes must match exactly.
     * @param eventList list of event which should be filtered.
     * @return true if this server event matches one of the given.
     */
    public boolean matches(ServerEvent[] eventList) {
        // Each list entry acts as a pattern. A null field or a null parameter matches anything,
        // and a pattern with fewer parameters ignores the rest. A non-null pattern parameter
        // beyond this event's parameters fails. An empty list returns false.
        for (ServerEvent event : eventList) {
            if (event.serverName == null || event.serverName.equals(serverName)) {
                if (event.target == null || event.target.equals(target)) {
                    if (event.method == null || event.method.equals(method)) {
                        if (event.source == null || event.source.equals(source)) {
                            int i = 0;
                            boolean error = false;
                            for (; i < event.params.length; i++) {
                                if (event.params[i] != null) {
                                    if (i >= params.length || !event.params[i].equals(params[i])) {
                                        error = true;
                                        break;
                                    }
                                }
                            }
                            if (!error) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
	}
	
	/**
	 * Returns the target of this server event (i.e. Class name of the target Distributor).
	 * 
	 * @return target of this server event.
	 */
    public String getTarget() {
        return target;
    }

    /**
     * Returns the method of this server event.
     * 
     * @return method of this server event.
     */
    public String getMethod() {
        return method;
    }

    /**
     * Returns the server name of this server event.
     * @see #setServerName(String)
     * @return server name of this server event
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * Sets the server name of this server event.
     * @param serverName server name
     */
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /**
     * Returns the source of this server event.
     * 
     * @return source of this server event.
     */
    public String getSource() {
        return source;
    }

    /**
     * Sets the source of this server event.
     * 
     * @param source of this server event.
     */
    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Returns the description of this server event.
     * 
     * @return description of this server event.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description of this server event.
     * 
     * @param description of this server event.
     */
    public void setDescription(String description) {
        this.description = description;
    }

	public int getCCN() {
		return ccn;
	}

	/**
	 * Set the CCN to which this server event is related.
	 * 
	 * @param ccn the ccn related to this server event.
	 */
	public void setCCN(int ccn) {
		this.ccn = ccn;
	}

	/**
	 * Get the id of the event.
     * @see #setupId()
	 * @return event id
	 */
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Set the user id who is responsible for this event.
	 * 
	 * @param userId user responsible for this event
	 */
	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getUserId() {
		return userId;
	}

	/**
	 * Do not post this event to remote server.
     * @return true if this event should not forwarded to remote application server
	 */
	public boolean isNoRemotePost() {
		return noRemotePost;
	}

	public void setNoRemotePost(boolean noRemotePost) {
		this.noRemotePost = noRemotePost;
	}

	/**
	 * Returns the event parameter at the given index.
	 * 
	 * @param idx index
     * @return event parameter at the given index or null if the index is greater than the number of parameters
	 */
    public String getParam(int idx) {
		// A negative index throws ArrayIndexOutOfBoundsException.
		if (idx >= params.length) {
			return null;
		}
		return params[idx];
	}

    /**
     * Set an event parameter at a given index. The event parameter must exists.
     * 
     * @param idx index of the event parameter
     * @param value value for the event parameter
     */
    public void setParam(int idx, String value) {
        // Only the MAX_PARAMETERS bound is checked. An index from params.length up to 15, or a
        // negative one, throws ArrayIndexOutOfBoundsException, so the slot must already exist. An
        // index of 16 or more is ignored without error.
        if (idx < MAX_PARAMETERS) {
            params[idx] = value;
        }
    }
    
    /**
     * Returns all string parameters of this server event.
     * 
     * @return string parameters of this server event.
     */
    public String[] getParams() {
        // Returns the internal array, so writes through it change this event, including its equals
        // and hashCode.
        return params;
    }

	/**
	 * Whether this event was produced on a remote server or reveived as remote event.
	 * @return true if the produce server is not the same as the receiving server
	 */
	public boolean isRemoteEvent() {
        return !ServiceLocator.getServerName().equals(serverName);
    }

	/**
	 * Returns the int event parameter at the given index.
	 * 
	 * @param idx index
	 * @param defaultValue default value to be returned in case of failure
     * @return int event parameter at the given index or the default value if the index is greater than the number of parameters
	 */
    public int getParamInt(int idx, int defaultValue) {
        // Missing, null, non-numeric or out-of-range values give defaultValue; for example
        // "3000000000" exceeds the int range. A negative index still throws, because that
        // exception is not caught.
        if (idx >= params.length) {
            return defaultValue;
        }
        try {
            String param = params[idx];
            if (param == null) {
                return defaultValue;
            }
            return Integer.parseInt(param);
        } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        
    /**
     * Returns the long event parameter at the given index.
     * 
     * @param idx index
     * @param defaultValue default value to be returned in case of failure
     * @return long event parameter at the given index or the default value if the index is greater than the number of parameters
     */
    public long getParamLong(int idx, long defaultValue) {
        if (idx >= params.length) {
            return defaultValue;
        }
        try {
            String param = params[idx];
            if (param == null) {
                return defaultValue;
            }
            return Long.parseLong(param);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
    
    /**
     * Returns the first child xml element of this server event as mutable xml.
     * @return the value of the mutable deep-cloned first xml child element.
     */
    public AXml getXmlParam() {
        // Returns a deep copy, so changes made by the caller don't reach the event. setXmlParam
        // stores its argument without copying.
        if (xmlParam != null) {
            return xmlParam.cloneMutableDeep();
        }
        return null;
    }
    
    /**
     * Set the xml parameter of this server event.
     * @param xmlParam xml parameter for this server event
     */
    public void setXmlParam(AXml xmlParam) {
        this.xmlParam = xmlParam;
	}

	/**
	 * Returns the event xml.
	 * 
     * @return the event xml
	 */
	public AXml getEventXml() {
        AXml eventXml = AXml.createElement("event");
		if (id != -1) {
            eventXml.setAttr("id", id);
        }
        eventXml.setAttr("server-name", serverName);
        eventXml.setAttr("target", target);
        eventXml.setAttr("method", method);
        eventXml.setAttr("source", source);
        eventXml.setAttr("description", description);
		// ccn is always written, even as -1, while id and userId are left out when unset. The XML
		// constructor maps missing values back to -1.
		eventXml.setAttr("ccn", ccn);
		if (userId != -1) {
			eventXml.setAttr("userid", userId);
		}
		for (int i = 0; i < params.length; i++) {
			eventXml.setAttr(PARAM_NAMES[i], params[i]);
		}
        if (xmlParam != null) {
            eventXml.appendChild(xmlParam.cloneMutableDeep());
        }
        return eventXml;
    }

	/**
	 * Returns the server event's string representation.
	 * @return the server event's string representation.
	 */
	@Override
	public String toString() {
        StringBuilder sb = new StringBuilder();
		sb.append('[');
        if (source != null) {
            sb.append("source=");
            sb.append(source);
            sb.append(", ");
        }
		if (serverName != null) {
			sb.append("serverName=");
			sb.append(serverName);
			sb.append(", ");
		}
        sb.append("target=");
        sb.append(target);
        if (method != null) {
            sb.append(", method=");
            sb.append(method);
        }
		if (description != null) {
			sb.append(", desc=");
            sb.append(description);
		}
		if (id != -1) {
            sb.append(", id=");
            sb.append(id);
		}
		if (ccn != -1) {
            sb.append(", ccn=");
            sb.append(ccn);
        }
		if (userId != -1) {
			sb.append(", user=");
			sb.append(userId);
		}
        // Null parameters are skipped but keep their index, so with p0 and p1 null the output
        // shows "p2=x".
        for (int i = 0; i < params.length; i++) {
            if (params[i] != null) {
				sb.append(", p");
                sb.append(Integer.toString(i));
				sb.append('=');
                sb.append(params[i]);
            }
		}
		sb.append(']');
		return sb.toString();
	}

    public boolean isBatchProcessing() {
        return isBatchProcessing;
    }
    
    public void setBatchProcessing(boolean batchProcessing) {
        this.isBatchProcessing = batchProcessing;
    }

    public boolean isBatched() {
        return isBatched;
    }

    public void setBatched(boolean batched) {
        this.isBatched = batched;
    }

    public long getLocalTimestamp() {
        return localTimestamp;
    }
}
