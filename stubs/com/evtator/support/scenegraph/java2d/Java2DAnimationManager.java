/*
 * Stand-in for the UI toolkit platform that the scene graph is drawn with (the host program hands
 * an SGPlatform to SGFactory.initialize; nothing in this library implements one): plain Java2D over
 * BufferedImages, usable headless.
 */
package com.evtator.support.scenegraph.java2d;

import java.util.ArrayList;
import java.util.List;

import com.evtator.support.scenegraph.animation.SGAnimation;
import com.evtator.support.scenegraph.animation.SGAnimationListener;
import com.evtator.support.scenegraph.animation.SGAnimationManager;

/**
 * Frame driven animation manager. There is no UI thread here: whoever owns the scene calls
 * {@link #tick(long)} once per frame (with System.currentTimeMillis(), as the animations expect)
 * or {@link #runFrames(int)}; run may be called from any thread.
 */
public class Java2DAnimationManager implements SGAnimationManager {
    private final List<SGAnimation> running = new ArrayList<>();
    private final List<SGAnimationListener> listeners = new ArrayList<>();

    @Override
    public synchronized void run(SGAnimation animation) {
        animation.init();
        running.add(animation);
    }

    @Override
    public synchronized void addListener(SGAnimationListener listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized void removeListener(SGAnimationListener listener) {
        listeners.remove(listener);
    }

    /** Whether animations are still running. */
    public synchronized boolean isRunning() {
        return !running.isEmpty();
    }

    /**
     * Advances every running animation to the given time, drops the finished ones and tells the
     * listeners that the frame is complete. Animations started during the frame tick next frame.
     */
    public void tick(long currentTimeMS) {
        List<SGAnimation> frame;
        List<SGAnimationListener> frameListeners;
        synchronized (this) {
            frame = new ArrayList<>(running);
            frameListeners = new ArrayList<>(listeners);
        }
        for (SGAnimation a : frame) {
            if (!a.finished()) {
                a.tick(currentTimeMS);
            }
        }
        synchronized (this) {
            running.removeIf(SGAnimation::finished);
        }
        for (SGAnimationListener l : frameListeners) {
            l.frameCompleted();
        }
    }

    /**
     * Ticks frames of about 16 ms until no animation runs or maxFrames have passed; returns
     * whether all animations finished.
     */
    public boolean runFrames(int maxFrames) throws InterruptedException {
        for (int i = 0; i < maxFrames && isRunning(); i++) {
            tick(System.currentTimeMillis());
            Thread.sleep(16);
        }
        return !isRunning();
    }
}
