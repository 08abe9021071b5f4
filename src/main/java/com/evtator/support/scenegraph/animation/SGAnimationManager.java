/*
 * Runs animations and manages frame listeners; SGPlatform supplies a default instance.
 */
package com.evtator.support.scenegraph.animation;

public interface SGAnimationManager {
    void run(SGAnimation animation);

    void addListener(SGAnimationListener listener);
    void removeListener(SGAnimationListener listener);
}
