/*
 * Animates one double property between two values: each tickImpl call passes the progress value t
 * through the easing function and writes the interpolated result into the property. The nested
 * Builder collects the settings, and build creates the animation from them.
 */
package com.evtator.support.scenegraph.animation;

public class SGEasingAnimation extends SGAbstractAnimation {

	private final SGDoubleProperty p;
	private final double from;
	private final double to;
	private final SGEasing.EasingFct easingFct;

	public SGEasingAnimation(int durationMS, SGEasing.EasingFct easingFct, SGDoubleProperty p, double from, double to) {
		super(durationMS);
		this.easingFct = easingFct;
		this.p = p;
		this.from = from;
		this.to = to;
	}

	protected void tickImpl(double t) {
		// The eased factor scales the span; for example from 10 to 30 with an eased factor of 0.25
		// gives 10 + 0.25 * 20 = 15.
		double value = from + easingFct.f(t) * (to - from);
		p.set(value);
	}

	public static class Builder implements SGAnimationBuilder {

		private SGDoubleProperty p;
		private double from;
		private double to;
		/**
		 * The start defaults to the property's value when the builder is created and the target to
		 * 0; linear easing applies when withEasing is never called.
		 */
		private SGEasing.EasingFct easingFct = SGEasing.LINEAR;
		/**
		 * Stays 0 unless withDuration is called.
		 */
		private int durationMS;


		public Builder(SGDoubleProperty p) {
			this.p = p;
			// The start is read once, here, so later changes to the property before build do not
			// affect it unless from is called.
			this.from = p.get();
		}

		public SGAnimation build() {
			return new SGEasingAnimation(durationMS, easingFct, p, from, to);
		}

		public Builder from(double from) {
			this.from = from;
			return this;
		}

		public Builder to(double to) {
			this.to = to;
			return this;
		}

		public Builder withEasing(SGEasing.EasingFct easingFct) {
			this.easingFct = easingFct;
			return this;
		}

		public Builder withDuration(int durationMS) {
			this.durationMS = durationMS;
			return this;
		}

	}
}
