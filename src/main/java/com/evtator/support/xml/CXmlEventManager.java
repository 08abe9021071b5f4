package com.evtator.support.xml;

import java.util.ArrayList;

/**
 * Manages registered events from an {@link AXml} node. If listeners are added to a node they
 * will get notified for every event from it's sub nodes.
 *
 */
public final class CXmlEventManager {

    private ArrayList<CXmlEventListener> listeners = new ArrayList<>();

    // event lock object, used in processing methods like to avoid adding new listeners inside listener events.
    private boolean notificationActive = false;

    /**
     * Constructor.
     */
    public CXmlEventManager() {
        super();
    }

    /**
     * Adds a {@link CXmlEventListener} to the event manager (from the associated {@link AXml} data node),
     * if the {@code listener} is already registered, registers it again.
     *
     * @param listener the {@link CXmlEventListener} to add to the event manager
     */
    public void addCXmlEventListener(CXmlEventListener listener) {
        // single threaded, but it can be, that during an event a new listener is added and that may concurrently modify listeners ArrayList
        if (notificationActive) {
            listeners = new ArrayList<CXmlEventListener>(listeners);
        }
        listeners.add(listener);
    }

    /**
     * Removes a {@link CXmlEventListener} from the event manager (from the assoziated {@link AXml} data node),
     * only removes it once.
     *
     * @param listener the {@link CXmlEventListener} to be removed
     */
    public void removeCXmlEventListener(CXmlEventListener listener) {
        // single threaded, but it can be, that during an event a listener is removed and that may concurrently modify listeners ArrayList
        if (notificationActive) {
            listeners = new ArrayList<CXmlEventListener>(listeners);
        }
        listeners.remove(listener);
    }

    /**
     * Removes all event listeners from the event manager.
     */
    public void removeAllListeners() {
        listeners.clear();
    }

    /**
     * Fires an attributeModified event to all registered listeners of the event manager (from the
     * {@code observable} data node).
     *
     * @param observable the data node this event manager is associated to (registered listeners of the event manager
     *                   get notified)
     * @param element    the data node on which the event happened
     * @param qName      the qName of the modified attribute
     */
    private void doFireAttributeModified(AXml observable, AXml element, String qName) {
        boolean wasActive = notificationActive;
        try {
            notificationActive = true;
            ArrayList<CXmlEventListener> ls = listeners;
            // notice iteration over copy ls, to avoid side effects if a listener adds another listener
            for (int i = 0; i < ls.size(); ) {
                CXmlEventListener listener = ls.get(i);
                listener.attributeModified(observable, element, qName);
                if (i < ls.size() && listener == ls.get(i)) {
                    // regular listener, not removed to self
                    i++;
                } // else self removed and i is already set to next listener
            }
        } finally {
            notificationActive = wasActive;
        }
    }

    /**
     * Fires an elementRemoved event to all registered listeners of the event manager (from the {@code observable}
     * data node).
     *
     * @param observable      the data node this event manager is associated to (registered listeners of the event manager
     *                        get notified)
     * @param element         the data node on which the event happened
     * @param formerParentElm the parent data node (before the data node on which the event happened is removed)
     */
    private void doFireElementRemoved(AXml observable, AXml element, AXml formerParentElm) {
        boolean wasActive = notificationActive;
        try {
            notificationActive = true;
            ArrayList<CXmlEventListener> ls = listeners;
            // notice iteration over copy ls, to avoid side effects if a listener adds another listener
            for (int i = 0; i < ls.size(); ) {
                CXmlEventListener listener = ls.get(i);
                listener.elementRemoved(observable, element, formerParentElm);
                if (i < ls.size() && listener == ls.get(i)) {
                    // regular listener, not removed to self
                    i++;
                } // else self removed and i is already set to next listener
            }
        } finally {
            notificationActive = wasActive;
        }
    }

    /**
     * Fires an elementAdded event to all registered listeners of the event manager (from the {@code observable}
     * data node).
     *
     * @param observable the data node this event manager is associated to (registered listeners of the event manager
     *                   get notified)
     * @param element    the data node on which the event happened
     * @param parentElm  the parent data node (into which the data node was added)
     */
    private void doFireElementAdded(AXml observable, AXml element, AXml parentElm) {
        boolean wasActive = notificationActive;
        try {
            notificationActive = true;
            ArrayList<CXmlEventListener> ls = listeners;
            // notice iteration over copy ls, to avoid side effects if a listener adds another listener
            for (int i = 0; i < ls.size(); ) {
                CXmlEventListener listener = ls.get(i);
                listener.elementAdded(observable, element, parentElm);
                if (i < ls.size() && listener == ls.get(i)) {
                    // regular listener, not removed to self
                    i++;
                } // else self removed and i is already set to next listener
            }
        } finally {
            notificationActive = wasActive;
        }
    }

    /**
     * Fires an elementContentModified event to all registered listeners of the event manager (from the
     * {@code observable} data node).
     *
     * @param observable the data node this event manager is associated to (registered listeners of the event manager
     *                   get notified)
     * @param element    the data node on which the event happened
     */
    private void doFireElementContentModified(AXml observable, AXml element) {
        boolean wasActive = notificationActive;
        try {
            notificationActive = true;
            ArrayList<CXmlEventListener> ls = listeners;
            // notice iteration over copy ls, to avoid side effects if a listener adds another listener
            for (int i = 0; i < ls.size(); ) {
                CXmlEventListener listener = ls.get(i);
                listener.elementContentModified(observable, element);
                if (i < ls.size() && listener == ls.get(i)) {
                    // regular listener, not removed to self
                    i++;
                } // else self removed and i is already set to next listener
            }
        } finally {
            notificationActive = wasActive;
        }
    }

    /**
     * Fires an elementStateChanged event to all registered listeners of the event manager (from the {@code observable}
     * data node).
     *
     * @param observable the data node this event manager is associated to (registered listeners of the event manager
     *                   get notified)
     * @param element    the data node on which the event happened
     */
    private void doFireElementStateChanged(AXml observable, AXml element) {
        boolean wasActive = notificationActive;
        try {
            notificationActive = true;
            ArrayList<CXmlEventListener> ls = listeners;
            // notice iteration over copy ls, to avoid side effects if a listener adds another listener
            for (int i = 0; i < ls.size(); ) {
                CXmlEventListener listener = ls.get(i);
                listener.elementStateChanged(observable, element);
                if (i < ls.size() && listener == ls.get(i)) {
                    // regular listener, not removed to self
                    i++;
                } // else self removed and i is already set to next listener
            }
        } finally {
            notificationActive = wasActive;
        }
    }

    /**
     * Gets the {@link CXmlEventManager} of the {@code node} if the {@link CXmlDataInterface} exists and if it is a
     * DXml data interface.
     *
     * @param node the data node to get the {@link CXmlEventManager} from
     * @return the {@link CXmlEventManager} of the {@code node} if the {@link CXmlDataInterface} exists and if it is a
     *         DXml data interface or {@code null} respectively.
     */
    private static CXmlEventManager getEventManager(AXml node) {
        CXmlDataInterface dataIntf = node.getDataInterface();
        if (!(dataIntf instanceof DXml)) {
            return null;
        }
        return ((DXml)dataIntf).eventManager;
    }

    /**
     * Fires an elementStateChanged event to the event managers of the {@code element} and of all its ancestors,
     * starting at the {@code element} and going up to the root node.
     *
     * @param element the data node on which the event happened
     */
    public static void fireElementStateChanged(AXml element) {
        for (AXml node = element; node != null; node = node.getParentNode()) {
            CXmlEventManager eventManager = getEventManager(node);
            if (eventManager != null) {
                eventManager.doFireElementStateChanged(node, element);
            }
        }
    }

    /**
     * Fires an attributeModified event to the event managers of the {@code element} and of all its ancestors,
     * starting at the {@code element} and going up to the root node.
     *
     * @param element the data node on which the event happened
     * @param qName   the qName of the modified attribute
     */
    public static void fireAttributeModified(AXml element, String qName) {
        for (AXml node = element; node != null; node = node.getParentNode()) {
            CXmlEventManager eventManager = getEventManager(node);
            if (eventManager != null) {
                eventManager.doFireAttributeModified(node, element, qName);
            }
        }
    }

    /**
     * Fires an elementContentModified event to the event managers of the {@code element} and of all its ancestors,
     * starting at the {@code element} and going up to the root node.
     *
     * @param element the data node on which the event happened
     */
    public static void fireElementContentModified(AXml element) {
        for (AXml node = element; node != null; node = node.getParentNode()) {
            CXmlEventManager eventManager = getEventManager(node);
            if (eventManager != null) {
                eventManager.doFireElementContentModified(node, element);
            }
        }
    }

    /**
     * Fires an elementAdded event to the event managers of the {@code element} and of all its ancestors,
     * starting at the {@code element} and going up to the root node.
     *
     * @param element the data node on which the event happened
     * @param parentElm the parent node of the added {@code element}
     */
    public static void fireElementAdded(AXml element, AXml parentElm) {
        for (AXml node = element; node != null; node = node.getParentNode()) {
            CXmlEventManager eventManager = getEventManager(node);
            if (eventManager != null) {
                // element added forwarded in tree: notify about element addition
                eventManager.doFireElementAdded(node, element, parentElm);
            }
        }
    }

    /**
     * Fires an elementRemoved event to the event manager of the removed {@code element} first and then to the event
     * managers of the {@code formerParentElm} and of all its ancestors up to the root node.
     *
     * @param element the data node on which the event happened
     * @param formerParentElm the formerParent node of the removed {@code element}
     */
    public static void fireElementRemoved(AXml element, AXml formerParentElm) {
        CXmlEventManager eventManager = getEventManager(element);
        if (eventManager != null) {
            // the removed element is no longer in the parent chain, notify it first
            eventManager.doFireElementRemoved(element, element, formerParentElm);
        }
        for (AXml node = formerParentElm; node != null; node = node.getParentNode()) {
            eventManager = getEventManager(node);
            if (eventManager != null) {
                // element removed forwarded in tree: notify about element removal
                eventManager.doFireElementRemoved(node, element, formerParentElm);
            }
        }
    }

    /**
     * Removes recursively all event listeners from all event managers of all nodes with data interfaces starting from
     * the {@code element} to the bottom most child node.
     *
     * @param element the data node on which the event listeners are removed
     */
    public static void removeAllListenersFromTree(AXml element) {
        CXmlEventManager eventManager = getEventManager(element);
        if (eventManager != null) {
            eventManager.removeAllListeners();
        }
        for (AXml childNd = element.getFirstChildElement(); childNd != null; childNd = childNd.getNextSiblingElement()) {
            removeAllListenersFromTree(childNd);
        }
    }


    /**
     * Creates a debug xml representation of all registered event listeners, an {@code event-listeners} element
     * with a {@code listener-count} attribute and one {@code listener} child element per listener.
     *
     * @return the debug xml representation as AXml instance
     */
    public AXml toDebugXml() {
        AXml resultNd = AXml.createElement("event-listeners");
        resultNd.setAttr("listener-count", listeners.size());
        for (CXmlEventListener listener : listeners) {
            AXml listenerNd = AXml.createElement("listener");
            listenerNd.setAttr("name", listener.toString());
            listenerNd.setAttr("class", listener.getClass().getName());
            resultNd.appendChild(listenerNd);
        }
        return resultNd;
    }
}
