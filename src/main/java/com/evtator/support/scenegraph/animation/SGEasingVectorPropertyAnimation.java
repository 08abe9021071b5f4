/*
 * Moves a two-component vector property between two points: each tickImpl call computes one eased
 * factor, applies it to both axes and then sets x and y together. The nested Builder gathers the
 * endpoints, easing and duration, and build turns them into the animation.
 */
package com.evtator.support.scenegraph.animation;

public class SGEasingVectorPropertyAnimation extends SGAbstractAnimation {

	private final SGVectorProperty p;
	private final double fromX;
	private final double fromY;
	private final double toX;
	private final double toY;
	private final SGEasing.EasingFct easingFct;

	public SGEasingVectorPropertyAnimation(int durationMS, SGEasing.EasingFct easingFct, SGVectorProperty p, double fromX, double fromY, double toX, double toY) {
		super(durationMS);
		this.easingFct = easingFct;
		this.p = p;
		this.fromX = fromX;
		this.fromY = fromY;
		this.toX = toX;
		this.toY = toY;
	}

	protected void tickImpl(double t) {
		// One shared factor for both axes keeps the point on the straight segment between the
		// endpoints; for example from (0, 0) to (100, 50) with a factor of 0.2 gives (20, 10).
		double f = easingFct.f(t);
		double xValue = fromX + f * (toX - fromX);
		double yValue = fromY + f * (toY - fromY);
		p.set(xValue, yValue);
	}


	public static class Builder implements SGAnimationBuilder {

		private SGVectorProperty p;
		/**
		 * Unless set, the start is the property's x and y when the builder was created, the target
		 * is (0, 0), easing is linear and the duration is 0.
		 */
		private double fromX;
		private double toX;
		private double fromY;
		private double toY;
		private SGEasing.EasingFct easingFct = SGEasing.LINEAR;
		private int durationMS;


		public Builder(SGVectorProperty p) {
			this.p = p;
			this.fromX = p.getX();
			this.fromY = p.getY();
		}

		public SGAnimation build() {
			return new SGEasingVectorPropertyAnimation(durationMS, easingFct, p, fromX, fromY, toX, toY);
		}


		public Builder from(double fromX, double fromY) {
			this.fromX = fromX;
			this.fromY = fromY;
			return this;
		}

		public Builder to(double toX, double toY) {
			this.toX = toX;
			this.toY = toY;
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
