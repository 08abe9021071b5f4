/*
 * Runs several animations side by side and reports finished once none of them still needs ticks.
 * It can be made from ready animations or from builders, which are built at construction.
 */
package com.evtator.support.scenegraph.animation;

public class SGParallelAnimation implements SGAnimation {

	private final SGAnimation[] animations;
	private boolean finished = false;
	private boolean canceled;


	public SGParallelAnimation(SGAnimation... animations) {
		this.animations = animations;
	}

	public SGParallelAnimation(SGAnimationBuilder... builders) {
		this.animations = animations(builders);
	}

	private static SGAnimation[] animations(SGAnimationBuilder[] builders) {
		SGAnimation[] result = new SGAnimation[builders.length];
		for (int i = 0; i < builders.length; i++) {
			result[i] = builders[i].build();
		}
		return result;
	}

	@Override
	public void init() {
		canceled = false;
		// An empty set, or one whose members all finish during init, starts out finished.
		finished = true;
		for (SGAnimation animation : animations) {
			animation.init();
			if (!animation.finished()) {
				finished = false;
			}
		}
	}

	@Override
	public void tick(long currentTimeMS) {
		if (canceled) {
			return;
		}
		// The flag is cleared if any child still needed a tick, so completion shows on the tick
		// after the last child finishes.
		finished = true;
		for (SGAnimation animation : animations) {
			if (!animation.finished()) {
				animation.tick(currentTimeMS);
				finished = false;
			}
		}
	}

	@Override
	public boolean finished() {
		return finished || canceled;
	}

	@Override
	public void cancel() {
		// Only stops further ticks; the children are not canceled.
		canceled = true;
	}


	@Override
	public SGAnimation build() {
		return this;
	}

}
