/*
 * Every animation builds itself, so an animation can be passed anywhere a builder is accepted.
 */
package com.evtator.support.scenegraph.animation;

public interface SGAnimationBuilder {
    SGAnimation build();
}
