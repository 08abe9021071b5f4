/*
 * Factory helpers for scene-node animations. Each property animation creates a property object
 * whose updater Runnable writes the value back into the node, then wraps it in an easing animation
 * or returns a builder for one. Helpers for wait, loop, sequence, parallel and one-shot action
 * compose animations. The run methods submit animations to the animation manager from SGFactory.
 */
package com.evtator.support.scenegraph.animation;

import com.evtator.support.scenegraph.SGFactory;
import com.evtator.support.scenegraph.SGNode;

public class SGAnimations {

    /**
     * Shared no-op animation that is always finished; a sequence containing it moves past it on
     * its first tick.
     */
    private static final SGAnimation NULL_ANIMATION = new SGAnimation() {

        @Override
        public void tick(long currentTimeMS) {
            // dummy
        }

        @Override
        public void init() {
            // dummy
        }

        @Override
        public boolean finished() { return true; }

        @Override
        public void cancel() {
            // dummy
        }

        @Override
        public SGAnimation build() { return this; }
    };

    public static SGAnimation nullAnimation() { return NULL_ANIMATION; }

    /**
     * The updater is attached after the property is constructed, so the node is not moved when the
     * animation is created; it moves only as the animation changes the property.
     */
    public static SGAnimation move(SGNode node, double fromX, double fromY, double toX, double toY, SGEasing.EasingFct easingFct, int durationMS) {
        SGVectorProperty p = new SGVectorProperty(fromX, fromY);
        Runnable updater = new Runnable() {

            @Override
            public void run() {
                node.setLocation(p.getX(), p.getY());
            }
        };
        p.setUpdater(updater);
        return new SGEasingVectorPropertyAnimation(durationMS, easingFct, p, fromX, fromY, toX, toY);
    }

    /**
     * The start point is the node's location when this method is called, not when the built
     * animation later runs.
     */
    public static SGEasingVectorPropertyAnimation.Builder move(SGNode node) {
        SGVectorProperty p = new SGVectorProperty(node.getX(), node.getY());
        Runnable updater = new Runnable() {

            @Override
            public void run() {
                node.setLocation(p.getX(), p.getY());
            }
        };
        p.setUpdater(updater);
        return new SGEasingVectorPropertyAnimation.Builder(p);
    }

    /**
     * Animates the node's alpha from one value to another; the value is applied through setAlpha
     * on each change.
     */
    public static SGAnimation fade(SGNode node, double from, double to, SGEasing.EasingFct easingFct, int durationMS) {
        SGDoubleProperty p = new SGDoubleProperty(from);
        Runnable updater = new Runnable() {

            @Override
            public void run() {
                double v = p.get();
                node.setAlpha(v);
            }
        };
        p.setUpdater(updater);
        return new SGEasingAnimation(durationMS, easingFct, p, from, to);
    }

    /**
     * Animates the node's scale factor through setScale, with the same deferred updater as move.
     */
    public static SGAnimation scale(SGNode node, double from, double to, SGEasing.EasingFct easingFct, int durationMS) {
        SGDoubleProperty p = new SGDoubleProperty(from);
        Runnable updater = new Runnable() {

            @Override
            public void run() {
                double v = p.get();
                node.setScale(v);
            }
        };
        p.setUpdater(updater);
        return new SGEasingAnimation(durationMS, easingFct, p, from, to);
    }

    /**
     * Starts from the node's scale at call time.
     */
    public static SGEasingAnimation.Builder scale(SGNode node) {
        SGDoubleProperty p = new SGDoubleProperty(node.getScale());
        Runnable updater = new Runnable() {

            @Override
            public void run() {
                double v = p.get();
                node.setScale(v);
            }
        };
        p.setUpdater(updater);
        return new SGEasingAnimation.Builder(p);
    }

    /**
     * Animates the node's rotation through setRotation, with the same pattern as scale.
     */
    public static SGAnimation rotate(SGNode node, double from, double to, SGEasing.EasingFct easingFct, int durationMS) {
        SGDoubleProperty p = new SGDoubleProperty(from);
        Runnable updater = new Runnable() {

            @Override
            public void run() {
                double v = p.get();
                node.setRotation(v);
            }
        };
        p.setUpdater(updater);
        return new SGEasingAnimation(durationMS, easingFct, p, from, to);
    }

    /**
     * Starts from the node's rotation at call time.
     */
    public static SGEasingAnimation.Builder rotate(SGNode node) {
        SGDoubleProperty p = new SGDoubleProperty(node.getRotation());
        Runnable updater = new Runnable() {

            @Override
            public void run() {
                double v = p.get();
                node.setRotation(v);
            }
        };
        p.setUpdater(updater);
        return new SGEasingAnimation.Builder(p);
    }

    /**
     * Changes nothing and finishes after durationMS; useful as a pause inside a sequence.
     */
    public static SGAnimation wait(int durationMS) {
        return new SGAbstractAnimation(durationMS) {
            @Override
            protected void tickImpl(double t) {
                // dummy
            }
        };
    }

    /**
     * A single animation is looped directly; zero or several are wrapped in a sequence first. An
     * empty sequence is finished at once, so looping nothing just calls init again on each tick.
     */
    public static SGAnimation loop(SGAnimation... animations) {
        if (animations.length == 1) {
            return new SGAnimationLoop(animations[0]);
        } else {
            return new SGAnimationLoop(new SGAnimationSequence(animations));
        }
    }

    /**
     * Builders are built when the sequence is created.
     */
    public static SGAnimation sequence(SGAnimationBuilder... animations) {
        return new SGAnimationSequence(animations);
    }

    public static SGAnimation parallel(SGAnimationBuilder... animations) {
        return new SGParallelAnimation(animations);
    }

    /**
     * Wraps the Runnable as a one-shot SGAction.
     */
    public static SGAnimation action(Runnable action) {
        return new SGAction() {

            @Override
            protected void run() {
                action.run();
            }
        };
    }

    /**
     * Each animation is submitted separately to the same manager, not chained as a sequence.
     */
    public static void run(SGAnimation... animations) {
        for (SGAnimation a : animations) {
            SGFactory.animationManager().run(a);
        }
    }

    public static void run(SGAnimation a) {
        SGFactory.animationManager().run(a);
    }

    /**
     * The builder is built at call time.
     */
    public static void run(SGAnimationBuilder b) {
        run(b.build());
    }
}
