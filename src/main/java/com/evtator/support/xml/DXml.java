package com.evtator.support.xml;

import com.evtator.support.util.TypeConversion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Writer;

import javax.xml.bind.annotation.XmlTransient;

/**
 * DXml implements the CXmlDataInterface interface and attaches to the CXml element
 * in the object data member.
 * 
 * legacy-mode definitions:
 * ---alias---
 * If DXml is in legacy-mode, an object of this class can act as an
 * alias for an other "real" legacy object.
 * In such a case the flags are always redirected to the "real object".
 * @see #isAlias()
 * @see #convertIntoAliasFor(DXml)
 *
 */
@XmlTransient
public class DXml implements CXmlDataInterface, Cloneable, Externalizable
{
    static final long serialVersionUID = 1172610132849067307L;

    public static final String NEW_VAL_NS = "new-val";
    public static final String NEW_FCT_NS = "new-fct";
    public static final String CORPUS_NS = "corpus";
    public static final String CS_NS = "cs";
    public static final String EVTATOR_NS = "evtator";

    /**
     * Qualified forward references to a compile-time constant are allowed. NS_URI_BASE + "corpus"
     * folds to the full URI string.
     */
    public static final String NEW_VAL_URI = DXml.NS_URI_BASE + NEW_VAL_NS;
    public static final String NEW_FCT_URI = DXml.NS_URI_BASE + NEW_FCT_NS;
    public static final String CORPUS_URI = DXml.NS_URI_BASE + CORPUS_NS;
    /**
     * Note that the URI suffix is "xpath-functions", not CS_NS.
     */
    public static final String CS_URI = DXml.NS_URI_BASE + "xpath-functions";
    public static final String EVTATOR_URI = DXml.NS_URI_BASE + EVTATOR_NS;

    public static final String NEW_VAL_PREFIX = NEW_VAL_NS + ':';
    public static final String NEW_FCT_PREFIX = NEW_FCT_NS + ':';
    public static final String CORPUS_PREFIX = CORPUS_NS + ':';
    public static final String CS_PREFIX = CS_NS + ':';
    
    public static final String LOCAL_ATTR_PREFIX = CORPUS_PREFIX + "attr_";

    
    /**
     * Marker stored as newFct to record a pending removal of an attribute that has a committed
     * value.
     */
    public static final String NULL_FCT_VAL = "$NULL";
    
    public static final String ATTR_FLAGS = CORPUS_PREFIX + "dto_flags";

    public static final String NS_URI_BASE = "http://www.evtator.com/xml/3.0.0/";    
    public static final String CUSTOM_NS_URI_BASE = NS_URI_BASE + "custom/";

    public static final String ATTR_REFID = "corpus:refid";
    
    protected AXml xml;
    protected Flags flags;

    // legacy-mode:
    protected DXml aliasOf;

    /**
     * The event manager is only created if needed.
     */
    CXmlEventManager eventManager;
        
    public static final class Flags implements AttributeWriter, Comparable<Flags>
    {
        private final static char FLAG_PERSISTENT = 'p';
        private final static char FLAG_TRANSACTIONAL = 't';
        private final static char FLAG_NEW = 'n';
        private final static char FLAG_MODIFIED = 'm';
        private final static char FLAG_DELETED = 'd';
        
        public static final Flags FLAGS0 = new Flags(
          (String)null);
        
        public final boolean isPersistent;
        public final boolean isTransactional;
        public final boolean isNew;
        public final boolean isModified;
        public final boolean isDeleted;

        /**
         * Order-independent letter parsing: duplicates and unknown letters are ignored. "dp" and
         * "pd" both mean persistent and deleted. A null string gives all-false.
         */
        private Flags(String flags)
        {
            if (flags != null)
            {
                isPersistent = flags.indexOf(FLAG_PERSISTENT) != -1;
                isTransactional = flags.indexOf(FLAG_TRANSACTIONAL) != -1;
                isNew = flags.indexOf(FLAG_NEW) != -1;
                isModified = flags.indexOf(FLAG_MODIFIED) != -1;
                isDeleted = flags.indexOf(FLAG_DELETED) != -1;
            }
            else
            {
                isPersistent = false;
                isTransactional = false;
                isNew = false;
                isModified = false;
                isDeleted = false;
            }
        }
        
        public Flags(boolean isPersistent, boolean isTransactional, boolean isNew, boolean isModified, boolean isDeleted)
        {
            this.isPersistent = isPersistent;
            this.isTransactional = isTransactional;
            this.isNew = isNew;
            this.isModified = isModified;
            this.isDeleted = isDeleted;
        }
    
        /**
         * Null maps to the shared FLAGS0, and a Flags passes through unchanged. Any other object
         * is cast to String, so other types throw ClassCastException.
         */
        public static Flags create(Object flags)
        {
            if (flags == null)
                return FLAGS0;
            if (flags instanceof Flags)
                return (Flags)flags;
            return new Flags((String)flags);
        }

        @Override
        public void writeEscapedAttr(Writer out, String qName) throws IOException
        {
            // Empty flags write no attribute at all.
            String flagsString = toFlagsString();
            if (flagsString.length() == 0)
                return;
            CXmlUtil.writeEscapedAttr(out, null, qName, flagsString);
        }
        
        @Override
        public String serializeAttr()
        {
            return null;
        }
        
        /**
         * Canonical letter order p, t, n, m, d. Persistent and deleted together give "pd".
         */
        private String toFlagsString()
        {
            StringBuffer sb = new StringBuffer(5);
            if (isPersistent)
                sb.append(FLAG_PERSISTENT);
            if (isTransactional)
                sb.append(FLAG_TRANSACTIONAL);
            if (isNew)
                sb.append(FLAG_NEW);
            if (isModified)
                sb.append(FLAG_MODIFIED);
            if (isDeleted)
                sb.append(FLAG_DELETED);
            return sb.toString();
        }

        public boolean isNewDeletedOrModified()
        {
            return isModified || isNew || isDeleted;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj == this) return true;
            if (!(obj instanceof Flags)) return false;
            Flags flags = (Flags)obj;
            return isPersistent == flags.isPersistent
                    && isTransactional == flags.isTransactional
                    && isNew == flags.isNew
                    && isDeleted == flags.isDeleted
                    && isModified == flags.isModified;
        }

        @Override
        public int hashCode()
        {
            // Combines the five bits with the usual 17/37 scheme, consistent with equals.
            int result = 17;
            result = 37 * result + (isPersistent ? 1 : 0);
            result = 37 * result + (isTransactional ? 1 : 0);
            result = 37 * result + (isNew ? 1 : 0);
            result = 37 * result + (isDeleted ? 1 : 0);
            result = 37 * result + (isModified ? 1 : 0);
            return result;
        }
        
        public boolean isEmpty()
        {
            return !isPersistent 
            && !isTransactional
            && !isNew
            && !isModified
            && !isDeleted;
        }

        @Override
        public String toString()
        {
            return toFlagsString();
        }

        @Override
        public int compareTo(Flags o)
        {
            // Ordered by the canonical string, so "" < "p" < "pt".
            return toFlagsString().compareTo(o.toFlagsString());
        }
    }
    
    /**
     * UpdateValue is a combination of the value, the original
     * value and an optional function call. UpdateValue is always stored
     * as the attribute value.
     */
    public static final class UpdateValue implements AttributeWriter
    {
        public final Object orgVal;
        public final Object newVal;
        public final Object newFct;
        
        public UpdateValue(Object orgVal, Object newVal, Object newFct)
        {
            this.orgVal = orgVal;
            this.newVal = newVal;
            this.newFct = newFct;
        }
                
        public UpdateValue(Object orgVal)
        {
            this.orgVal = orgVal;
            this.newVal = null;
            this.newFct = null;
        }
    
        /**
         * Returns the transactional attribute value.
         * Can be the org value, the new value or a FctValue object.
         * Returns <code>null</code> if no value is set.
         */
        public Object getValue()
        {
            // Priority is function over new value over original. NULL_FCT_VAL means a pending
            // removal and reads as null. Other functions come back wrapped in a FctValue.
            if (newFct != null)
            {
                if (newFct.equals(NULL_FCT_VAL))
                    return null;
                return new FctValue(newFct);
            }
            if (newVal != null)
                return newVal;
            return orgVal;
        }

        /**
         * Returns the attribute value depending if only committed (org) or the
         * transactional value shall be read.
         * @param isTransactional  true if transactional value shall be returned
         */
        public Object getValue(boolean isTransactional)
        {
            if (isTransactional)
                return getValue();
            return orgVal;
        }

        public Object getNewVal()
        {
            return newVal;
        }

        public Object getNewFct()
        {
            return newFct;
        }
        
        public Object getOrgVal()
        {
            return orgVal;
        }

        public boolean isModified()
        {
            return newVal != null || newFct != null;
        }
        
        @Override
        public void writeEscapedAttr(Writer out, String qName) throws IOException
        {
            if (orgVal != null)
                CXmlUtil.writeEscapedAttr(out, null, qName, orgVal);
            if (newVal != null)
                CXmlUtil.writeEscapedAttr(out, NEW_VAL_PREFIX, qName, newVal);
            if (newFct != null)
                CXmlUtil.writeEscapedAttr(out, NEW_FCT_PREFIX, qName, newFct);
        }
        
        @Override
        public String serializeAttr()
        {
            return null;
        }

        /**
         * Returns null for anything that is not an UpdateValue.
         */
        public static UpdateValue cast(Object object)
        {
            if (object instanceof UpdateValue)
                return (UpdateValue)object;
            
            return null;
        }

        /**
         * Wraps a plain value as an unmodified UpdateValue with only orgVal.
         */
        public static UpdateValue as(Object object)
        {
            if (object instanceof UpdateValue)
                return (UpdateValue)object;
            
            return new UpdateValue(object);
        }

        public boolean getBooleanOrg(boolean defaultValue)
        {
            if (orgVal == null) return defaultValue;
            return TypeConversion.toBoolean(orgVal, defaultValue);
        }

        public boolean getBooleanNew(boolean defaultValue)
        {
            if (newVal == null) return defaultValue;
            return TypeConversion.toBoolean(newVal, defaultValue);
        }
        
        public static boolean isModified(Object value)
        {
            if (value instanceof UpdateValue)
            {
                UpdateValue updVal = (UpdateValue)value;
                return updVal.isModified();
            }
            
            return false;
        }

        public static Object getOrgVal(Object value)
        {
            if (value instanceof UpdateValue)
            {
                value = ((UpdateValue)value).orgVal;
            }
            
            return value;
        }

        /**
         * Unlike getValue, newVal is checked before newFct, and NULL_FCT_VAL comes back as a
         * FctValue rather than null. Plain values give null.
         */
        public static Object getUpdVal(Object value)
        {
            if (!(value instanceof UpdateValue)) return null;
            
            UpdateValue updVal = (UpdateValue)value;
            if (updVal.newVal != null)
                return updVal.newVal;
            if (updVal.newFct != null)
                return new FctValue(updVal.newFct);
            
            return null;
        }

        public static int getIntOrgVal(Object value, int defaultValue)
        {
            if (value instanceof UpdateValue)
            {
                value = ((UpdateValue)value).orgVal;
            }
            
            if (value == null) return defaultValue;
            return TypeConversion.toInteger(value, defaultValue);
        }

        /**
         * Only newVal counts. A pending function or a plain value gives defaultValue.
         */
        public static int getIntUpdVal(Object value, int defaultValue)
        {
            if (value instanceof UpdateValue)
            {
                value = ((UpdateValue)value).newVal;
                
                if (value == null) return defaultValue;
                return TypeConversion.toInteger(value, defaultValue);
            }
            
            return defaultValue;
        }

        public static long getLongOrgVal(Object value, long defaultValue)
        {
            if (value instanceof UpdateValue)
            {
                value = ((UpdateValue)value).orgVal;
            }
            
            if (value == null) return defaultValue;
            return TypeConversion.toLong(value, defaultValue);
        }

        public static long getLongUpdVal(Object value, long defaultValue)
        {
            if (value instanceof UpdateValue)
            {
                value = ((UpdateValue)value).newVal;
                
                if (value == null) return defaultValue;
                return TypeConversion.toLong(value, defaultValue);
            }
            
            return defaultValue;
        }
        
        public static String getStringOrgVal(Object value)
        {
            if (value instanceof UpdateValue)
            {
                value = ((UpdateValue)value).orgVal;
            }
            
            return TypeConversion.toString(value);
        }

        /**
         * A plain value is converted as is. For an UpdateValue only newVal is used, never the
         * function.
         */
        public static String getStringUpdVal(Object value)
        {
            if (value instanceof UpdateValue)
            {
                value = ((UpdateValue)value).newVal;
            }
            
            return TypeConversion.toString(value);
        }
        
        @Override
        public String toString()
        {
            Object value = getValue();
            return value != null ? value.toString() : null;
        }
        
        public String toDebugString()
        {
            return "[orgVal=" + orgVal + ", newVal=" + newVal + ", newFct=" + newFct + "]";
        }
    }

    /**
     * FctValue class for distinct difference between normal string
     * values and function call values stored in attribute values.
     */
    public static final class FctValue
    {
        Object value;
        
        public FctValue(Object value)
        {
            this.value = value;
        }

        public Object getValue()
        {
            return value;
        }

        @Override
        public boolean equals(Object o)
        {
            // Equality and hash follow the wrapped value, so two functions with the same body are
            // equal.
            if (!(o instanceof FctValue)) return false;
            FctValue fctValue = (FctValue)o;
            return fctValue.value.equals(value);
        }
        
        @Override
        public int hashCode()
        {
            return value.hashCode();
        }
        
        @Override
        public String toString()
        {
            return value != null ? value.toString() : "null";
        }
    }

    /**
     * Create an empty and unattached DXml object without any element information.
     */
    public DXml()
    {
    }

    /**
     * Create a DXml object with the given AXml object.
     * @param  xml     the xml object
     */
    public DXml(AXml xml)
    {
        init(xml);
    }
    
    public final void init(AXml xml)
    {
        // Detaches the previously bound node first, so one DXml is never the data interface of two
        // nodes.
        if (this.xml != null && this.xml != xml)
            this.xml.removeDataInterface();
        // BXml nodes get empty flags and skip both flag parsing and the new-val/new-fct folding.
        if (xml instanceof BXml)
        {
            this.xml = xml;
            this.flags = Flags.FLAGS0;
            xml.setDataInterface(this);
            return;
        }
        this.xml = xml;
        xml.setDataInterface(this);
        // A flags attribute that arrives as a String is parsed once and written back as a Flags
        // instance, so later reads skip parsing. The identity check avoids a rewrite when the
        // attribute already held that instance.
        Object flagObject = xml.getDataAttr(ATTR_FLAGS);
        flags = Flags.create(flagObject);
        if (flagObject != flags)
            xml.setDataAttr(ATTR_FLAGS, flags);
        if (flags.isModified || flags.isNew)
        {
            // Folds the serialized "new-val:x" and "new-fct:x" attributes back into one
            // UpdateValue on "x". This reverses UpdateValue.writeEscapedAttr. The prefixed
            // attribute is cleared, and events are suppressed because this is a load, not an edit.
            // It only runs when the flags say new or modified.
            for (Node attr : xml.getAttributes())
            {
                String qName = attr.getNodeName();
                if (qName.startsWith(NEW_VAL_PREFIX))
                {
                    qName = qName.substring(NEW_VAL_PREFIX.length());
                    Object newValue = attr.getNodeValueObject();
                    attr.setNodeValue(null);
                    setDataAttrTransactional(xml, qName, newValue, null, false);
                }
                else if (qName.startsWith(NEW_FCT_PREFIX))
                {
                    qName = qName.substring(NEW_FCT_PREFIX.length());
                    Object newFct = attr.getNodeValueObject();
                    attr.setNodeValue(null);
                    setDataAttrTransactional(xml, qName, null, newFct, false);
                }
            }
        }
    }

    /**
     * Asserts that the given xml is not attached to a parent. Throws an IllegalStateException
     * if the xml has already a parent.
     * @param xml the xml to assert
     */
    public static void assertOrphan(AXml xml)
    {
        if (xml.getParentNode() != null)
            throw new IllegalStateException("XML node \"" +  xml.getNodeName() + "\" has already a parent element + \"" + xml.getParentNode().getNodeName() + "\":\n" + xml.cloneMutableFlat());
    }

    /**
     * Removes the 'flag' attribute from the given xml instance.
     * @param xml      instance to remove the flags
     * @return the given xml instance
     * @see #removeFlagsRecursive(AXml)
     */
    public static AXml removeFlags(AXml xml)
    {
        xml.setDataAttr(DXml.ATTR_FLAGS, null);
        return xml;
    }

    /**
     * Removes the 'flag' attribute recursively from the xml instance.
     * @param xml      instance to remove the flags
     * @return the instance removed from flags
     * @see #removeFlags(AXml)
     */
    public static AXml removeFlagsRecursive(AXml xml)
    {
        // Unlike clearFlagsRecursive, this removes the attribute, and leaves any DXml's cached
        // flags untouched.
        xml.setDataAttr(DXml.ATTR_FLAGS, null);
        for (AXml childXml = xml.getFirstChildElement(); childXml != null;)
        {
            // The next sibling is read before descending, so the walk does not depend on the
            // processed child.
            AXml nextChildXml = childXml.getNextSiblingElement();
            removeFlagsRecursive(childXml);
            childXml = nextChildXml;
        }
        
        return xml;
    }

    /**
     * Returns the given node and child nodes with cleared flags.
     * @param xml
     * @return the given node
     */
    public static AXml clearFlagsRecursive(AXml xml)
    {
        // Only non-empty flags are reset, and they are reset to FLAGS0, not removed. The DXml's
        // cached field is updated too, since its getters read that field and not the attribute.
        Object flagObject = xml.getDataAttr(DXml.ATTR_FLAGS);
        if (flagObject != null)
        {
            Flags flags = Flags.create(flagObject);
            if (!flags.isEmpty())
            {
                xml.setDataAttr(DXml.ATTR_FLAGS, Flags.FLAGS0);
    
                DXml dxml = cast(xml);
                if (dxml != null)
                    dxml.flags = Flags.FLAGS0;
            }
        }
        for (AXml childXml = xml.getFirstChildElement(); childXml != null;)
        {
            AXml nextChildXml = childXml.getNextSiblingElement();
            clearFlagsRecursive(childXml);
            childXml = nextChildXml;
        }
        
        return xml;
    }

    /**
     * Returns the flags of this object (or of the aliased object).
     */
    public Flags getFlags()
    {
        if (aliasOf != null)
        {
            return aliasOf.getFlags();
        }
        return flags;
    }
    
    /**
     * Create a DXml element with the given element name attached.
     * @param  name  element name of the newly created element (may contain prefixes)
     */
    public DXml(String name)
    {
        xml = AXml.createElement(name);
        xml.setDataInterface(this);
        // Starts with empty flags without writing a flags attribute.
        flags = new Flags(null);
    }
    
    /**
     * Return the DXml element for the given AXml object.
     * @return  the DXml element or null if not attached to a DXml interface
     */
    public static DXml cast(AXml xml)
    {
        if (xml != null)
        {
            CXmlDataInterface dataInterf = xml.getDataInterface();
            if (dataInterf instanceof DXml)
                return (DXml)dataInterf;
        }
        return null;
    }
    
    public static final boolean isDXml(AXml xml)
    {
        return xml.getDataInterface() instanceof DXml;
    }
    
    /**
     * Returns the ref-id number or <code>null</code> if not set or no number.
     */
    public Integer getRefId()
    {
        Object value = xml.getDataAttr(ATTR_REFID);
        return TypeConversion.toInteger(value);
    }
    
    /**
     * Returns the ref-id number or defaultValue if not set or no number.
     * @param defaultValue  the default value to return, if no value success
     */
    public int getRefId(int defaultValue)
    {
        Object value = xml.getDataAttr(ATTR_REFID);
        return TypeConversion.toInteger(value, defaultValue);
    }
    
    /**
     * Returns the ref-id number or <code>null</code> if not set or no number
     * for the given xml instance.
     */
    public static Integer getRefId(AXml xml)
    {
        Object value = xml.getDataAttr(ATTR_REFID);
        return TypeConversion.toInteger(value);
    }
    
    /**
     * Returns the ref-id number or defaultValue if not set or no number
     * for the given xml instance.
     * @param defaultValue  the default value to return, if no value success
     */
    public static int getRefId(AXml xml, int defaultValue)
    {
        Object value = xml.getDataAttr(ATTR_REFID);
        return TypeConversion.toInteger(value, defaultValue);
    }

    /**
     * Sets the ref-id to the given number.
     * The ref-id allows the mapping between two elements similar to XML id attributes.
     * @param refID     the reference number to set
     */
    public void setRefId(Integer refID)
    {
        xml.setDataAttr(ATTR_REFID, refID);
    }
    
    /**
     * Sets the ref-id to the given number.
     * The ref-id allows the mapping between two elements similar to XML id attributes.
     * @param refID     the reference number to set
     */
    public static void setRefId(AXml xml, Integer refID)
    {
        xml.setDataAttr(ATTR_REFID, refID);
    }
    
    /**
     * The event manager is only created if needed.
     */
    public CXmlEventManager getEventManager(boolean create)
    {
        // Created lazily, and only when create is true. Otherwise it may return null.
        if (create && eventManager == null)
            eventManager = new CXmlEventManager();
        return eventManager;
    }

    /**
     * Attach a DXml object to every AXml element given the DXml subclass.
     * @param  xml the xml with or without attached DXml object
     * @return the DXml object which is attached to xml
     */
    public static DXml attachDXml(AXml xml)
    {
        DXml root;
        // An existing DXml is reused, so its flags and listeners survive. Children are attached
        // recursively.
        if (xml.getDataInterface() instanceof DXml)
        {
            root = (DXml)xml.getDataInterface();
        }
        else
        {
            root = new DXml(xml);
        }
        for (AXml childXml = xml.getFirstChildElement(); childXml != null; childXml = childXml.getNextSiblingElement())
        {
            attachDXml(childXml);
        }
        return root;
    }

    /**
     * Adds uri decls for the standard prefixes for the given element.
     * @param xml the xml instance
     */
    public static void addNamespaceDecl(AXml xml)
    {
        if (xml == null)
            return;
        
        // All three prefixes are bound to NS_URI_BASE itself. A null node is ignored.
        xml.addNamespaceDecl(NS_URI_BASE, CORPUS_NS);
        xml.addNamespaceDecl(NS_URI_BASE, NEW_VAL_NS);
        xml.addNamespaceDecl(NS_URI_BASE, NEW_FCT_NS);
    }

    /**
     * Attach DXml recursively and set the whole document transactional.
     * @param  xml the root node to attach with DXml objects
     * @return the DXml object (root) for the given xml
     */
    public static DXml attachDXmlTransactional(AXml xml)
    {
        DXml dxml = attachDXml(xml);
        dxml.setTransactionalRecursive(true);
        return dxml;
    }
    
    /**
     * Remove all DXml interfaces from all AXml elements.
     */
    public static void detachDXml(AXml xml)
    {
        detachDXmlFromNode(xml);
        // Walks all child nodes, not only elements.
        for (AXml child = xml.getFirstChild(); child != null; child = child.getNextSibling())
            detachDXml(child);
    }
    
    private static void detachDXmlFromNode(AXml xml)
    {
        // A node serving as its own data interface is left alone. A DXml loses its listeners and
        // its node link before being unbound.
        CXmlDataInterface dataInterface = xml.getDataInterface();
        if (dataInterface != xml)
        {
            if (dataInterface instanceof DXml)
            {
                DXml dxml = (DXml)dataInterface;
                if (dxml.eventManager != null)
                {
                    dxml.eventManager.removeAllListeners();
                    dxml.eventManager = null;
                }
                dxml.xml = null;
                xml.removeDataInterface();
            }
        }
    }
    
    /**
     * Get the AXml element for this DXml object.
     * @return  the AXml element (or null if not set)
     * @deprecated use {@link #xml()}
     */
    @Deprecated
    public final AXml getXml()
    {
        return xml;
    }

    /**
     * Get the AXml element for this DXml object.
     * @return  the AXml element (or null if not set)
     */
    public final AXml xml()
    {
        return xml;
    }
    
    /**
     * Returns the modification flag for this object.
     */
    public final boolean isModified()
    {
        if (aliasOf != null)
        {
            return aliasOf.isModified();
        }
        return flags.isModified;
    }

    public final void setModified(boolean isModified)
    {
        if (aliasOf != null)
        {
            aliasOf.setModified(isModified);
        }
        else if (flags.isModified != isModified)
        {
            // Flags are immutable, so a change builds a new instance and mirrors it into the flags
            // attribute. Unchanged values write nothing. Aliases forward to the real object.
            flags = new Flags(flags.isPersistent, flags.isTransactional, flags.isNew, isModified, flags.isDeleted);
            xml.setDataAttr(ATTR_FLAGS, flags);
        }
    }
    
    public void setModifiedRecursive(boolean isModified)
    {
        setModified(isModified);
        for (AXml childXml = xml.getFirstChildElement(); childXml != null; childXml = childXml.getNextSiblingElement())
        {
            if (childXml.getDataInterface() instanceof DXml)
            {
                ((DXml)childXml.getDataInterface())
                 .setModifiedRecursive(isModified);
            }
        }
    }
    
    /**
     * Returns the new flag for this object.
     */
    public final boolean isNew()
    {
        if (aliasOf != null)
        {
            return aliasOf.isNew();
        }
        return flags.isNew;
    }

    public final void setNew(boolean isNew)
    {
        if (aliasOf != null)
        {
            aliasOf.setNew(isNew);
        }
        else if (flags.isNew != isNew)
        {
            flags = new Flags(flags.isPersistent, flags.isTransactional, isNew, flags.isModified, flags.isDeleted);
            xml.setDataAttr(ATTR_FLAGS, flags);
        }
    }
    
    public void setNewRecursive(boolean isNew)
    {
        setNew(isNew);
        for (AXml childXml = xml.getFirstChildElement(); childXml != null; childXml = childXml.getNextSiblingElement())
        {
            if (childXml.getDataInterface() instanceof DXml)
            {
                ((DXml)childXml.getDataInterface())
                 .setNewRecursive(isNew);
            }
        }
    }
    
    public static void setTransactional(AXml xml, boolean isTransactional)
    {
        if (xml.getDataInterface() instanceof DXml)
        {
            ((DXml)xml.getDataInterface()).setTransactional(isTransactional);
        }
        else
        {
            // Without a DXml the flags attribute is updated directly. Absent flags start from
            // all-false with only this bit set. The write happens when a new Flags was built or a
            // String was parsed.
            Object flagObject = xml.getDataAttr(ATTR_FLAGS);
            Flags flags = null;
            if (flagObject == null)
            {
                flags = new Flags(false, isTransactional, false, false, false);
            }
            else
            {
                flags = Flags.create(flagObject);
                if (flags.isTransactional != isTransactional)
                    flags = new Flags(flags.isPersistent, isTransactional, flags.isNew, flags.isModified, flags.isDeleted);
            }
            if (flagObject != flags)
                xml.setDataAttr(ATTR_FLAGS, flags);
        }
    }

    public static void setNew(AXml xml, boolean isNew)
    {
        if (xml.getDataInterface() instanceof DXml)
        {
            ((DXml)xml.getDataInterface()).setNew(isNew);
        }
        else
        {
            // Same pattern as setTransactional(AXml, boolean), for the new bit.
            Object flagObject = xml.getDataAttr(ATTR_FLAGS);
            Flags flags = null;
            if (flagObject == null)
            {
                flags = new Flags(false, false, isNew, false, false);
            }
            else
            {
                flags = Flags.create(flagObject);
                if (flags.isNew != isNew)
                    flags = new Flags(flags.isPersistent, flags.isTransactional, isNew, flags.isModified, flags.isDeleted);
            }
            if (flagObject != flags)
                xml.setDataAttr(ATTR_FLAGS, flags);
        }
    }

    public static void setModified(AXml xml, boolean isModified)
    {
        if (xml.getDataInterface() instanceof DXml)
        {
            ((DXml)xml.getDataInterface()).setModified(isModified);
        }
        else
        {
            // Same pattern, for the modified bit.
            Object flagObject = xml.getDataAttr(ATTR_FLAGS);
            Flags flags = null;
            if (flagObject == null)
            {
                flags = new Flags(false, false, false, isModified, false);
            }
            else
            {
                flags = Flags.create(flagObject);
                if (flags.isModified != isModified)
                    flags = new Flags(flags.isPersistent, flags.isTransactional, flags.isNew, isModified, flags.isDeleted);
            }
            if (flagObject != flags)
                xml.setDataAttr(ATTR_FLAGS, flags);
        }
    }
    
    public static void setDeleted(AXml xml, boolean isDeleted)
    {
        if (xml.getDataInterface() instanceof DXml)
        {
            ((DXml)xml.getDataInterface()).setDeleted(isDeleted);
        }
        else
        {
            // Same pattern, for the deleted bit.
            Object flagObject = xml.getDataAttr(ATTR_FLAGS);
            Flags flags = null;
            if (flagObject == null)
            {
                flags = new Flags(false, false, false, false, isDeleted);
            }
            else
            {
                flags = Flags.create(flagObject);
                if (flags.isDeleted != isDeleted)
                    flags = new Flags(flags.isPersistent, flags.isTransactional, flags.isNew, flags.isModified, isDeleted);
            }
            if (flagObject != flags)
                xml.setDataAttr(ATTR_FLAGS, flags);
        }
    }

    public static Flags getFlags(AXml xml)
    {
        if (xml.getDataInterface() instanceof DXml)
        {
            return ((DXml)xml.getDataInterface()).getFlags();
        }
        return Flags.create(xml.getDataAttr(ATTR_FLAGS));
    }

    public static boolean isDeleted(AXml xml)
    {
        if (xml.getDataInterface() instanceof DXml)
        {
            return ((DXml)xml.getDataInterface()).isDeleted();
        }
        Object flagsObj = xml.getDataAttr(ATTR_FLAGS);
        if (flagsObj == null)
            return false;
        return Flags.create(flagsObj).isDeleted;
    }

    public static boolean isModified(AXml xml)
    {
        if (xml.getDataInterface() instanceof DXml)
        {
            return ((DXml)xml.getDataInterface()).isModified();
        }
        Object flagsObj = xml.getDataAttr(ATTR_FLAGS);
        if (flagsObj == null)
            return false;
        return Flags.create(flagsObj).isModified;
    }

    public static boolean isNew(AXml xml)
    {
        if (xml.getDataInterface() instanceof DXml)
        {
            return ((DXml)xml.getDataInterface()).isNew();
        }
        Object flagsObj = xml.getDataAttr(ATTR_FLAGS);
        if (flagsObj == null)
            return false;
        return Flags.create(flagsObj).isNew;
    }

    public static boolean isTransactional(AXml xml)
    {
        if (xml.getDataInterface() instanceof DXml)
        {
            return ((DXml)xml.getDataInterface()).isTransactional();
        }
        Object flagsObj = xml.getDataAttr(ATTR_FLAGS);
        if (flagsObj == null)
            return false;
        return Flags.create(flagsObj).isTransactional;
    }
    
    /**
     * Returns true if this object is new, deleted or modified.
     */
    public final boolean isNewDeletedOrModified()
    {
        if (aliasOf != null)
        {
            return aliasOf.isNewDeletedOrModified();
        }
        return flags.isNewDeletedOrModified();
    }

    public boolean isNewDeletedOrModifiedRecursive()
    {
        if (isNewDeletedOrModified())
            return true;

        // Children without a DXml are skipped.
        for (AXml childXml = xml.getFirstChildElement(); childXml != null; childXml = childXml.getNextSiblingElement())
        {
            DXml childDXml = cast(childXml);
            if (childDXml != null)
            {
                if (childDXml.isNewDeletedOrModifiedRecursive())
                    return true;
            }
        }
        return false;
    }

    /**
     * Reads the flags attribute directly and ignores any DXml, so alias redirection does not apply
     * here.
     */
    public static boolean isNewDeletedOrModified(AXml xml)
    {
        Object flagsObj = xml.getDataAttr(ATTR_FLAGS);
        if (flagsObj == null)
            return false;
        Flags flags = Flags.create(flagsObj);
        return flags.isModified || flags.isNew || flags.isDeleted;
    }
    
    /**
     * Unlike the instance version, this walks every child element, with or without a DXml.
     */
    public static boolean isNewDeletedOrModifiedRecursive(AXml xml)
    {
        if (isNewDeletedOrModified(xml))
            return true;

        for (AXml childXml = xml.getFirstChildElement(); childXml != null; childXml = childXml.getNextSiblingElement())
        {
            if (isNewDeletedOrModifiedRecursive(childXml))
                return true;
        }
        return false;
    }

    /**
     * Returns true if this object is persistent.
     */
    public final boolean isPersistent()
    {
        if (aliasOf != null)
        {
            return aliasOf.isPersistent();
        }
        return flags.isPersistent;
    }

    public final void setPersistent(boolean isPersistent)
    {
        if (aliasOf != null)
        {
            aliasOf.setPersistent(isPersistent);
        }
        else if (flags.isPersistent != isPersistent)
        {
            flags = new Flags(isPersistent, flags.isTransactional, flags.isNew, flags.isModified, flags.isDeleted);
            xml.setDataAttr(ATTR_FLAGS, flags);
        }
    }
    
    public void setPersistentRecursive(boolean isModified)
    {
        setPersistent(isModified);
        for (AXml childXml = xml.getFirstChildElement(); childXml != null; childXml = childXml.getNextSiblingElement())
        {
            if (childXml.getDataInterface() instanceof DXml)
            {
                ((DXml)childXml.getDataInterface())
                 .setPersistentRecursive(isModified);
            }
        }
    }
    
    /**
     * Returns true if this object is/should be transactional enabled.
     */
    public final boolean isTransactional()
    {
        if (aliasOf != null)
        {
            return aliasOf.isTransactional();
        }
        return flags.isTransactional;
    }

    public final void setTransactional(boolean isTransactional)
    {
        if (aliasOf != null)
        {
            aliasOf.setTransactional(isTransactional);
        }
        else if (flags.isTransactional != isTransactional)
        {
            flags = new Flags(flags.isPersistent, isTransactional, flags.isNew, flags.isModified, flags.isDeleted);
            xml.setDataAttr(ATTR_FLAGS, flags);
        }
    }
    
    public void setTransactionalRecursive(boolean isTransactional)
    {
        setTransactional(isTransactional);
        for (AXml childXml = xml.getFirstChildElement(); childXml != null; childXml = childXml.getNextSiblingElement())
        {
            if (childXml.getDataInterface() instanceof DXml)
            {
                ((DXml)childXml.getDataInterface())
                 .setTransactionalRecursive(isTransactional);
            }
        }
    }
    
    /**
     * Returns the deleted flag for this object.
     */
    public final boolean isDeleted()
    {
        if (aliasOf != null)
        {
            return aliasOf.isDeleted();
        }
        return flags.isDeleted;
    }
        
    public final void setDeleted(boolean isDeleted)
    {
        if (aliasOf != null)
        {
            aliasOf.setDeleted(isDeleted);
        }
        else if (flags.isDeleted != isDeleted)
        {
            flags = new Flags(flags.isPersistent, flags.isTransactional, flags.isNew, flags.isModified, isDeleted);
            xml.setDataAttr(ATTR_FLAGS, flags);
        }
    }

    public void setDeletedRecursive(boolean isDeleted)
    {
        setDeleted(isDeleted);
        for (AXml childXml = xml.getFirstChildElement(); childXml != null; childXml = childXml.getNextSiblingElement())
        {
            if (childXml.getDataInterface() instanceof DXml)
            {
                ((DXml)childXml.getDataInterface())
                 .setDeletedRecursive(isDeleted);
            }
        }
    }
    
    /**
     * Returns true if this object acts an alias for an other DXml element (which must be given in
     * {@link #convertIntoAliasFor(DXml)}.
     * @see #getXml()
     * @see #convertIntoAliasFor(DXml)
     */
    public boolean isAlias()
    {
        return aliasOf != null;
    }
    
    /**
     * <b>legacy-mode only:</b>
     * Convert any DXml object into an alias.
     * 
     * @param  newObject the new DXml object which is usually not part of an XML tree.
     * @throws IllegalArgumentException if the given object is already an alias
     *                       or alias cycle detected for newObject target object.
     */
    public void convertIntoAliasFor(DXml newObject)
    {
        // Before aliasing, the chain starting at newObject is walked. It fails if it reaches this
        // object or loops back to newObject. Example: if A is an alias of B,
        // B.convertIntoAliasFor(A) walks A to B and throws. The own attributes are dropped because
        // all flag access is redirected from now on.
        if (aliasOf != null)
            throw new IllegalArgumentException("is already an alias: " + this);
        if (newObject == this)
            throw new IllegalArgumentException("attempt to create an alias of myself: " + this);
        // detect alias cycles
        DXml dto = newObject;
        while (dto != null)
        {
            dto = dto.aliasOf;
            if (dto == newObject || dto == this)
                throw new IllegalArgumentException("alias cycle detected for object: " + newObject + "; myself: " + this);
        }
        xml.removeAttributes();
        aliasOf = newObject;
    }

    /**
     * Set an attribute non-transactional with the given value.
     * @param   attributeName  the attribute name
     * @param   attributeValue   the attribute value (or null if to be removed)
     */
    public final void setAttributeNonTransactional(String attributeName, Object attributeValue)
    {
        // Writes straight to the node, with no UpdateValue, modified flag or event.
        xml.setDataAttr(attributeName, attributeValue);
    }

    @Override
    public Object getDataAttr(String qName)
    {
        // In transactional mode the "new-fct:" prefix reads the raw pending function of the plain
        // attribute. That is the stored string, not a FctValue. A plain value has no function, so
        // this returns null.
        if (isTransactional() && qName.startsWith(NEW_FCT_PREFIX))
        {
            qName = qName.substring(NEW_FCT_PREFIX.length());
            Object value = xml.getDataAttr(qName);
            if (value instanceof UpdateValue)
                return ((UpdateValue)value).newFct;
            return null;
        }
        // Non-transactional reads see only the committed orgVal. Transactional reads see the
        // pending value, with NULL_FCT_VAL as null.
        Object value = xml.getDataAttr(qName);
        if (value instanceof UpdateValue)
            return ((UpdateValue)value).getValue(isTransactional());
        return value;
    }
    
    /**
     * Sets an attribute and forces in DTO-objects the reset the
     * org-value.
     * @param qName  the attribute name
     * @param value  the new value to set
     */
    public void resetAttr(String qName, Object value)
    {
        // Bypasses the transactional bookkeeping: no UpdateValue, no modified flag, no event.
        if (value instanceof UpdateValue)
            throw new IllegalStateException("attempt to set attribute as UpdateValue directly");
        xml.setDataAttr(qName, value);
    }
    
    @Override
    public AXml getEffectiveNode()
    {
        // Follows the alias chain to the node that actually holds the state.
        if (aliasOf != null)
            return aliasOf.getEffectiveNode();
        return xml;
    }
    
    @Override
    public void setDataAttr(String qName, Object value)
    {
        setAttribute(xml, qName, value);
    }
    
    /**
     * Whether the write is transactional depends on the node's flags. A "new-fct:" prefix turns
     * the value into a function for the unprefixed attribute. Events fire only when a DXml is
     * attached.
     */
    public static void setAttribute(AXml xml, String qName, Object value)
    {
        if (isTransactional(xml))
        {
            if (!qName.startsWith(DXml.NEW_FCT_PREFIX))
                setDataAttrTransactional(xml, qName, value, null, isDXml(xml));
            else
            {
                String attrName = qName.substring(DXml.NEW_FCT_PREFIX.length());
                setDataAttrTransactional(xml, attrName, null, value, isDXml(xml));                
            }
        }
        else
        {
            setDataAttrNonTransactional(xml, qName, value);
        }
    }

    public static void setAttributeTransactional(AXml xml, String qName, Object value)
    {
        if (!qName.startsWith(DXml.NEW_FCT_PREFIX))
            setDataAttrTransactional(xml, qName, value, null, isDXml(xml));
        else
        {
            String attrName = qName.substring(DXml.NEW_FCT_PREFIX.length());
            setDataAttrTransactional(xml, attrName, null, value, isDXml(xml));                
        }
    }

    /**
     * Get attribute value from AXml object.
     * @param  xml the XML object
     * @param  qName  the attribute name (may contain a prefix)
     * @return value of attribute with key <code>qName</code>. If key not present, then parameter <code>defaultValue</code> is returned.
     */
    public static Object getAttribute(AXml xml, String qName, Object defaultValue)
    {
        // Always resolves to the pending value, whatever the transactional flag, and a pending
        // removal yields defaultValue.
        Object result = resolveUpdateValue(xml.getAttrObject(qName));
        return result != null ? result : defaultValue;
    }
    
    /**
     * Get an hierarchical object with the given path key.
     * @param  xml the XML object
     * @param  key   path for the corpus value structure
     * @param defaultValue the default value, which is return if no value exists
     * @return the found object or <code>defaultValue</code>
     */
    public static Object getObject(AXml xml, String key, Object defaultValue)
    {
        Object result = resolveUpdateValue(xml.getObject(key));
        return result != null ? result : defaultValue;
    }

    public static Object resolveUpdateValue(Object value)
    {
        if (value instanceof UpdateValue)
        {
            return ((UpdateValue)value).getValue();
        }
        
        return value;
    }

    /**
     * Plain overwrite with no original kept. An event fires only if the effective value differs.
     */
    private final static void setDataAttrNonTransactional(AXml xml, String qName, Object newVal)
    {
        if (newVal instanceof UpdateValue)
            throw new IllegalStateException("attempt to set attribute as UpdateValue directly");
        
        Object oldVal = xml.getDataAttr(qName);
        xml.setDataAttr(qName, newVal);
        if (hasAttributeChanged(oldVal, newVal))
            CXmlEventManager.fireAttributeModified(xml, qName);
    }

    /**
     * Core of the transactional write. newVal and newFct are mutually exclusive, and neither may
     * already be an UpdateValue. The outcome depends on whether the node is flagged new. A new
     * node stores the plain value, or an UpdateValue holding only the function. An existing node
     * keeps its committed value as orgVal inside an UpdateValue, so discardChanges can restore it.
     */
    private final static void setDataAttrTransactional(AXml xml, String qName, Object newVal, Object newFct, boolean fireEvents)
    {
        if (newVal != null && newFct != null)
            throw new IllegalStateException("can't set both newVal and newFct: newVal=" + newVal + ", newFct=" + newFct);
        
        if (newVal instanceof UpdateValue || newFct instanceof UpdateValue)
            throw new IllegalStateException("attempt to set attribute as UpdateValue directly");
        
        boolean isNew = isNew(xml);
        
        // filter out java.util.Date values
        newVal = CXmlUtil.wrapDateObject(newVal);
        
        Node attr = xml.getAttrNode(qName);
        Object currentAttrValue = attr != null ? attr.getNodeValueObject() : null;
        
        // New objects store the value directly, without keeping an original value.
        Object newAttrValue;
        if (isNew)
        {
            if (newFct != null)
            {
                // create function value element if new-fct is requested and remove new-val
                newAttrValue = new UpdateValue(null, null, newFct);
            }
            else
            {
                newAttrValue = newVal;
            }
        }
        else
        {
            // get the original value from currently existing fct-values
            Object orgVal = currentAttrValue;
            if (orgVal instanceof UpdateValue)
            {
                UpdateValue updVal = (UpdateValue)orgVal;
                orgVal = updVal.orgVal;
            }
            // With no committed value, a removal request (NULL_FCT_VAL, or no value and no
            // function) leaves nothing to record. The attribute is cleared rather than kept as a
            // pending change.
            if (orgVal == null)
            {
                // if no org-val is set org-val is null, so set newVal and newFct to new values

                if (newFct != null && NULL_FCT_VAL.equals(newFct))
                    newAttrValue = null;
                else if (newFct == null && newVal == null)
                    newAttrValue = null;
                else
                    newAttrValue = new UpdateValue(null, newVal, newFct);
            }
            else
            {
                // compare new value with org-value
                if (newFct != null)
                {
                    // create newFct value
                    newAttrValue = new UpdateValue(orgVal, null, newFct);
                }
                else if (newVal == null)
                {
                    // set newVal to null and newFct to NULL_FCT_VAL
                    newAttrValue = new UpdateValue(orgVal, null, NULL_FCT_VAL);
                }
                else if (orgVal.equals(newVal) || orgVal.toString().equals(newVal.toString()))
                {
                    // undo any previous new-val setting, the new new-val equals the org-val
                    newAttrValue = orgVal;
                }
                else
                {
                    // set new-val as modification of org-val
                    newAttrValue = new UpdateValue(orgVal, newVal, null);
                }
            }
        }

        // only if any modification exists, store the new modified attribute
        // otherwise reset to unmodified org-val

        if (newAttrValue != null)
        {
            // The flags attribute holds the node state itself and must stay a plain Flags value.
            // Wrapping it in an UpdateValue would hide it from Flags.create.
            if (newAttrValue instanceof UpdateValue 
            && DXml.ATTR_FLAGS.equals(qName))
                throw new IllegalStateException("corpus:dto_flags attribute must not be updated transactionally");
            
            if (attr != null)
                attr.setNodeValue(newAttrValue);
            else
                xml.appendAttribute(qName, newAttrValue);
        }
        else if (attr != null)
        {
            attr.setNodeValue(null);
        }

        // fire modified events and set modified dto-flag if changed
        
        if (fireEvents || !isNew)
        {
            // Non-new nodes get the modified flag whenever the effective value changes. New nodes
            // never do, since they are already flagged new. Events fire only when fireEvents is
            // set, so init can rebuild pending values without firing events.
            if (hasAttributeChanged(currentAttrValue, newAttrValue))
            {
                if (!isNew)
                    setModified(xml, true);
                if (fireEvents)
                    CXmlEventManager.fireAttributeModified(xml, qName);
            }                
        }
    }
    
    /**
     * Returns true if the effective values of the two attribute values differ.
     */
    private static boolean hasAttributeChanged(Object oldValue, Object newValue)
    {
        // Compares effective values: for an UpdateValue this is getValue(), so a pending
        // NULL_FCT_VAL counts as null. The identity shortcut covers two nulls and the same object.
        if (oldValue == newValue) return false;
        
        Object value1 = oldValue;
        Object value2 = newValue;
        UpdateValue oldUpdateValue = oldValue instanceof UpdateValue ? (UpdateValue)oldValue : null;
        UpdateValue newUpdateValue = newValue instanceof UpdateValue ? (UpdateValue)newValue : null;
        if (oldUpdateValue != null) value1 = oldUpdateValue.getValue();
        if (newUpdateValue != null) value2 = newUpdateValue.getValue();
        return !TypeConversion.equals(value1, value2);
    }
    
    /**
     * Sets only a transactional modified attribute the attribute with the
     * given qName to the given updateValue object.
     * 
     * @param qName
     * @param updateValue
     */
    public void setUpdateValueAttr(String qName, UpdateValue updateValue)
    {
        // Preconditions: transactional mode, a non-null value, and a value that carries a newVal
        // or newFct. It is stored as given, without comparison to the current value.
        if (!isTransactional())
            throw new IllegalArgumentException("setUpdateValueAttr can only be called in transactional mode");
        if (updateValue == null)
            throw new IllegalArgumentException("setUpdateValueAttr: updateValue is null");
        if (!updateValue.isModified())
            throw new IllegalArgumentException("setUpdateValueAttr: updateValue has neither new-val nor new-fct set");

        xml.setDataAttr(qName, updateValue);
        if (!isNew())
            setModified(true);
        CXmlEventManager.fireAttributeModified(xml, qName);
    }

    /**
     * Sets the given function to the attribute.
     * This function checks that the object is in transactional mode and throws
     * an IllegalArgumentException if it is not.
     * This method implements the special new-fct attribute namespace.
     * @param  qName       attribute name (with or without ns prefix)
     * @param  value       the function body to set (is stored as the attribute value)
     * @throws IllegalArgumentException if not in transactional mode
     */
    public void setAttributeFunct(String qName, String value)
    {
        setAttributeFunct(xml, qName, value);
    }
    
    public static void setAttributeFunct(AXml xml, String qName, String value)
    {
        // Functions exist only as pending changes, so a non-transactional node rejects them.
        // Events always fire here.
        if (!isTransactional(xml))
            throw new IllegalArgumentException("Function value cannot be set in non transactional mode");
        
        if (value == null)
            throw new IllegalArgumentException("Function value cannot be null");
        
        setDataAttrTransactional(xml, qName, null, value, true);
    }
    
    /**
     * Copies new values to org values and resets the new, deleted, modified
     * and transactional flags. Deleted nodes are removed from the tree.
     */
    public void applyChanges()
    {
        applyChanges(xml);
    }
    
    public static void applyChanges(AXml xml)
    {
        // The pending attribute values are resolved only when the flags report new, deleted or
        // modified. A pending newVal becomes the value. Otherwise the orgVal is kept unless the
        // change was a removal (NULL_FCT_VAL) or there is no orgVal, in which case the attribute
        // is cleared.
        if (isNewDeletedOrModified(xml))
        {
            for (Node attr : xml.getAttributes())
            {
                Object value = attr.getNodeValueObject();
                if (!(value instanceof UpdateValue))
                    continue;
                UpdateValue uValue = (UpdateValue)value;
                if (uValue.newVal != null)
                    attr.setNodeValue(uValue.newVal);
                else if (!NULL_FCT_VAL.equals(uValue.newFct) && uValue.orgVal != null)
                    attr.setNodeValue(uValue.orgVal);
                else
                    attr.setNodeValue(null);
            }
        }

        // cache previous value
        boolean wasDeleted = DXml.isDeleted(xml);
        
        if (xml.getDataInterface() instanceof DXml)
        {
            DXml dxml =  DXml.cast(xml);
            dxml.setNew(false);
            dxml.setDeleted(false);
            dxml.setModified(false);
            dxml.setTransactional(false);
            
            // A deleted node that is applied is no longer backed by a committed copy.
            if (wasDeleted)
                dxml.setPersistent(false);
        }
        else
        {
            // Without a DXml, the flags attribute is rewritten directly. Only the persistent bit
            // survives, and only for a node that was not deleted. Otherwise the attribute is
            // removed.
            if (xml.getDataAttr(ATTR_FLAGS) != null)
            {
                Flags oldFlags = Flags.create(xml.getDataAttr(ATTR_FLAGS));
                if (!wasDeleted && oldFlags.isPersistent)
                {
                    Flags newFlags = new Flags(true, false, false, false, false);
                    xml.setDataAttr(ATTR_FLAGS, newFlags);
                }
                else
                {
                    // No attribute is set in that case.
                    xml.setDataAttr(ATTR_FLAGS, null);
                }
            }
        }

        // Removal happens last, after the node's own values and flags are settled.
        if (wasDeleted)
            xml.remove();
    }
    
    /**
     * Apply all changes recursively for the whole subtree with the current
     * node as root.
     */
    public void applyChangesRecursive()
    {
        applyChangesRecursive(xml);
    }
    
    public static void applyChangesRecursive(AXml xml)
    {
        // The first child is taken before applyChanges, and each next sibling before recursing. A
        // deleted child removes itself from the tree, which would end the sibling walk.
        AXml childXml = xml.getFirstChildElement();
        applyChanges(xml);
        for (; childXml != null;)
        {
            AXml nextChildXml = childXml.getNextSiblingElement();
            applyChangesRecursive(childXml);
            childXml = nextChildXml;
        }
    }
    
    /**
     * Remove all changes and reset this object to the original value and its 
     * new, modified and deleted flag to 'false'.
     */
    public void discardChanges()
    {
        for (Node attr : xml.getAttributes())
        {
            Object value = attr.getNodeValueObject();
            if (!(value instanceof UpdateValue))
                continue;
            UpdateValue uValue = (UpdateValue)value;
            attr.setNodeValue(uValue.orgVal);
        }
        
        // cache previous value
        boolean wasNew = isNew();
        
        setDeleted(false);
        setNew(false);
        setModified(false);
        setTransactional(false);
        
        // a new object is no longer persistent and is removed from the tree
        if (wasNew)
        {
            setPersistent(false);
            xml.remove();
        }
    }

    /**
     * Discard all changes recursively for the whole subtree with the current
     * node as root.
     */
    public void discardChangesRecursive()
    {
        discardChangesRecursive(xml);
    }
    
    public static void discardChangesRecursive(AXml xml)
    {
        // The first child is read before discardChanges, and each next sibling before recursing,
        // because a new node removes itself from the tree during the discard.
        AXml childXml = xml.getFirstChildElement();
        if (xml.getDataInterface() instanceof DXml)
        {
            ((DXml)xml.getDataInterface()).discardChanges();
        }
        for (; childXml != null;)
        {
            AXml nextChildXml = childXml.getNextSiblingElement();
            discardChangesRecursive(childXml);
            childXml = nextChildXml;
        }
    }
    
    /**
     * Searches a child object with a given relative key to this dto object.
     * 
     * @param  keyPath multi level key like 'element1/element2/@attribute'
     * @return object which has the given key or <code>null</code> if not found
     *         hierarchy level does not fit to the key structure.
     */
    public DXml find(String keyPath)
    {
        AXml result = xml.find(keyPath);
        // Null also when the found node has no DXml.
        if (result == null)
            return null;
        if (!(result.getDataInterface() instanceof DXml))
            return null;
        return (DXml)result.getDataInterface();
    }
      
    /**
     * Return an iterator on child elements with the given key path. (May contain a namespace)
     * For the optional namespace of the key path the same rules for resolution apply as for 
     * element and attribute names. (Optional key path prefixes are resolved in the context
     * of the element the key starts from.)
     * @param key  the key path to search in (may contain a namespace prefix)
     * @return a new iterator
     */
    public DXmlIterator findAll(String key)
    {
        return new DXmlIterator(this, xml.findAll(key));
    }
    
    /**
     * Append the new child DXml object to the end of the child list.
     * @param child the new object to set
     */
    public void appendChild(DXml child)
    {
        xml.appendChild(child.xml);
    }
    
    @Override
    public void childNodeAdded(AXml childNode)
    {
        // only element nodes
        if (childNode.getNodeType() != Node.ELEMENT_NODE)
            return;
        
        // Only nodes without a DXml are attached here, and under a transactional parent they
        // become transactional and new as a whole subtree. Nodes that already carry a DXml keep
        // their own flags. The added event fires in both cases.
        if (cast(childNode) == null)
        {
            boolean transactional = isTransactional();
            DXml dxml = attachDXml(childNode);
            if (transactional)
            {
                dxml.setTransactionalRecursive(true);
                dxml.setNewRecursive(true);
            }
        }
    
        CXmlEventManager.fireElementAdded(childNode, xml);
    }

    @Override
    public void elementContentModified(Object value)
    {
        CXmlEventManager.fireElementContentModified(xml);
    }

    @Override
    public void childNodeRemoved(AXml childNode)
    {
        if (childNode.getNodeType() == Node.ELEMENT_NODE)
            CXmlEventManager.fireElementRemoved(childNode, xml);
        // Listeners are dropped for the whole removed subtree, not just for element nodes.
        CXmlEventManager.removeAllListenersFromTree(childNode);
    }
    
    /**
     * Delete this object (mark it as deleted).
     * If the object is not transactional or is new, then it is
     * physically removed from the tree.
     */
    public void delete()
    {
        if (!isDeleted())
        {
            setDeleted(true);
            // Outside a transaction, or for a node that never existed in committed state, deletion
            // is immediate removal. Otherwise the node stays in the tree marked deleted until
            // applyChanges. The state event fires after any removal.
            if (!isTransactional() || isNew())
                xml.remove();
            CXmlEventManager.fireElementStateChanged(xml);
        }
    }

    
    /**
     * Delete this node and all child nodes recursive.
     * @see #delete()
     */
    public void deleteRecursive()
    {
        // Children are deleted before the parent, and each next sibling is read first because a
        // deleted child may remove itself.
        AXml childXml = xml.getFirstChildElement();
        while (childXml != null)
        {
            AXml node = childXml;
            childXml = childXml.getNextSiblingElement();
            if (node.getDataInterface() instanceof DXml)
                ((DXml)node.getDataInterface()).deleteRecursive();
        }
        delete();
    }
    
    /**
     * Removes the delete flag from this node.
     */
    public void undelete()
    {
        if (isDeleted())
        {
            setDeleted(false);
            CXmlEventManager.fireElementStateChanged(xml);
        }
    }

    
    /**
     * Removes the delete flag from this node and from all child nodes recursive.
     * @see #undelete()
     */
    public void undeleteRecursive()
    {
        // Same walk as deleteRecursive: children first, next sibling read before the call.
        AXml childXml = xml.getFirstChildElement();
        while (childXml != null)
        {
            AXml node = childXml;
            childXml = childXml.getNextSiblingElement();
            if (node.getDataInterface() instanceof DXml)
                ((DXml)node.getDataInterface()).undeleteRecursive();
        }
        undelete();
    }
    
    /**
     * Makes a clone of this node without its children; the clone is NON-mutable.
     * @return the new object
     * @see #cloneMutableFlat()
     */
    @SuppressWarnings("unchecked")
    public <T extends DXml> T cloneFlat()
    {
        return cloneInternal(false);
    }

    /**
     * Makes a clone of this node without its children; the clone is mutable.
     * @return the new object
     * @see #cloneFlat()
     */
    @SuppressWarnings("unchecked")
    public <T extends DXml> T cloneMutableFlat()
    {
        return cloneInternal(true);
    }
    
    @SuppressWarnings("unchecked")
    public <T extends DXml> T cloneDeep()
    {
        return (T)cloneRecursive(this, null, false, false);
    }
    
    @SuppressWarnings("unchecked")
    public <T extends DXml> T cloneMutableDeep()
    {
        return (T)cloneRecursive(this, null, false, true);
    }
    
    @SuppressWarnings("unchecked")
    public <T extends DXml> T cloneAndMakeTransient(boolean depthCopy)
    {
        DXml result;
        if (depthCopy)
        {
            result = cloneRecursive(this, null, true, true);
        }            
        else
        {
            // A flat clone is made mutable first, since makeTransient rewrites its attributes.
            result = cloneInternal(true);
            result.makeTransient();            
        }
        return (T)result;
    }
    
    /**
     * Clone the flattened tree and the attached DXml objects
     */
    protected static DXml cloneRecursive(DXml object, DXml destParent, boolean makeTransient, boolean mutable)
    {
        // DXml children are cloned with their DXml. Other child nodes, including non-elements, are
        // cloned as plain nodes under the cloned parent.
        DXml clonedObject = object.cloneInternal(mutable);
        if (destParent != null)
            destParent.xml.appendChild(clonedObject.xml);
        for (AXml child = object.xml.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child.getDataInterface() instanceof DXml)
                cloneRecursive((DXml)child.getDataInterface(), clonedObject, makeTransient, mutable);
            else
                child.clone(clonedObject.xml, mutable);
        }
        // Children are made transient before their parent, since the recursion has already
        // returned. applyChanges on a deleted clone removes it from the cloned tree.
        if (makeTransient)
            clonedObject.makeTransient();
        return clonedObject;
    }

    @SuppressWarnings("unchecked")
    protected <T extends DXml> T cloneInternal(boolean mutable)
    {
        try
        {
            // super.clone copies the fields shallowly. The Flags instance may be shared because it
            // is immutable and setters replace it. Alias link and listeners are not carried over,
            // and the node is cloned flat and bound to the new DXml.
            DXml dxml = (DXml)super.clone();
            dxml.aliasOf = null; // clones are never legacy-mode alias objects
            dxml.eventManager = null;
            if (mutable)
                dxml.xml = xml.cloneMutableFlat();
            else
                dxml.xml = xml.cloneFlat();
            dxml.xml.setDataInterface(dxml);
            return (T)dxml;
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException("clone not supported for class " + getClass().getName(), e);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Clones are flat and non-mutable.
        return cloneFlat();
    }
    
    protected void makeTransient()
    {
        // applyChanges resolves pending values and clears the transactional flags. The clone is
        // then marked as not persistent.
        applyChanges();
        this.setPersistent(false);
    }

    @Override
    public String toString()
    {
        return xml.toString();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        CXmlWriter writer = new CXmlWriter(true);
        writer.write(out, xml);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // Reading needs a node to fill, so a placeholder element named "dummy" is created. The
        // flags field is not set here.
        this.xml = AXml.createElement("dummy");
        CXmlReader reader = new CXmlReader(this.xml);
        reader.read(in);
    }

    public Object readResolve()
    {
        // The deserialized object is replaced by whatever DXml the reader bound to the node. That
        // may differ from this instance, and is null if nothing was bound.
        return xml.getDataInterface();
    }

}
