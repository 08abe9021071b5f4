/*
 * Root node of a scene: it forwards dirty and resize events to registered listeners. It also owns
 * the dirty-rectangle tracker, which it creates on the first draw and passes into every node draw.
 */
package com.evtator.support.scenegraph;

import java.util.ArrayList;
import java.util.List;

public class SGScene extends SGNode {
    /**
     * Listeners are notified in the order they were added, and duplicates are allowed. Adding or
     * removing a listener from inside a notification makes the ArrayList iterator throw
     * ConcurrentModificationException.
     */
    private List<Listener> listeners = new ArrayList<>();
    private SGDirtyRects dirtyRects;
    /**
     * Stays true through the first draw and becomes false on the second draw call.
     */
    private boolean initialDraw = true;

    public interface Listener {
        void repaintRequired();
        void sizeChanged();
    }

    public SGScene() { this(0, 0); }

    public SGScene(double width, double height) {
        setLocation(0, 0);
        setSize(width, height);
    }

    @Override
    public void setDirty() {
        super.setDirty();
        for (Listener l : listeners) l.repaintRequired();
    }

    @Override
    public void setSize(double width, double height) {
        super.setSize(width, height);
        for (Listener l : listeners) l.sizeChanged();
    }

    public void addListener(Listener l) {
        listeners.add(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    /**
     * The first call only creates the tracker; every later call clears initialDraw. So
     * getDirtyRects returns null until draw has run at least twice.
     */
    public void draw(SGGraphics g) {
        if (dirtyRects == null) {
            dirtyRects = new SGDirtyRects();
        } else {
            initialDraw = false;
        }
        super.draw(g, dirtyRects);
    }

    /**
     * Null after zero or one draw calls; after that it returns the tracker's current list.
     */
    public List<SGDirtyRects.DirtyRect> getDirtyRects() {
        return initialDraw ? null : dirtyRects.getDirtyRects();
    }

    /**
     * Does nothing before the first draw, because the tracker does not exist yet.
     */
    public void clearDirtyRects() {
        if (dirtyRects != null) {
            dirtyRects.clear();
        }
    }
}
