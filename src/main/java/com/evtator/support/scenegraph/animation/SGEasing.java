/*
 * Easing curves that map a progress fraction t in [0,1] to eased progress, with f(0)=0 and f(1)=1
 * for the base curves. out and inOut derive variants from a base curve by mirroring it or by
 * splicing two halves together.
 */
package com.evtator.support.scenegraph.animation;

public class SGEasing {

    /**
     * Point-mirrors the curve: f_out(t) = 1 - f(1-t). Example: QUADRATIC_OUT(0.5) = 1 - 0.25 =
     * 0.75, fast at the start and slow at the end.
     */
    public static EasingFct out(final EasingFct fct) {
        return new EasingFct() {

            @Override
            public double f(double t) {
                return 1 - fct.f(1-t);
            }
        };
    }

    /**
     * The first half runs the curve on doubled time, scaled into [0,0.5]; the second half is its
     * mirror. Example with QUADRATIC: t=0.25 gives 0.5*0.25=0.125, and t=0.75 gives
     * 1-0.25/2=0.875. The halves meet at 0.5 whenever f(1)=1.
     */
    public static EasingFct inOut(final EasingFct fct) {
        return new EasingFct() {

            @Override
            public double f(double t) {
                if (t <= 0.5) {
                    return 0.5 * fct.f(2*t);
                } else {
                    return 1 - fct.f(2*(1-t)) / 2;
                }
            }
        };
    }

    public interface EasingFct {
        public double f(double t);
    }

    public static final EasingFct LINEAR = new EasingFct() {

        @Override
        public double f(double t) {
            return t;
        }
    };

    public static final EasingFct QUADRATIC = new EasingFct() {

        @Override
        public double f(double t) {
            return t*t;
        }
    };
    public static final EasingFct QUADRATIC_OUT = out(QUADRATIC);

    public static final EasingFct CUBIC = new EasingFct() {

        @Override
        public double f(double t) {
            return t*t*t;
        }
    };

    public static final EasingFct CUBIC_OUT = out(CUBIC);

    public static final EasingFct QUARTIC = new EasingFct() {

        @Override
        public double f(double t) {
            return t*t*t*t;
        }
    };

    public static final EasingFct QUARTIC_OUT = out(QUARTIC);

    /**
     * Dips below zero before rising, which gives a pull-back effect: t=0.5 gives 0.125+0.25-0.5 =
     * -0.125, and t=1 gives 1.
     */
    public static final EasingFct BACK = new EasingFct() {

        @Override
        public double f(double t) {
            double t2 = t*t;
            double t3 = t2*t;
            return t3 + t2 - t;
        }
    };

    public static final EasingFct BACK_OUT = out(BACK);

    public static final EasingFct SINUS = new EasingFct() {

        @Override
        public double f(double t) {
            return Math.sin(t*1.5707963267948966192313216916398);
        }
    };

    public static final EasingFct SINUS_OUT = out(SINUS);

    /**
     * Four parabolic arcs joined at 4/11, 8/11 and 10/11, each landing higher than the last.
     * Example: t=1 gives 121/16 * (1/22)^2 + 63/64 = 1/64 + 63/64 = 1. Because the bounce happens
     * at the end here, BOUNCE_OUT moves the bounces to the start.
     */
    public static final EasingFct BOUNCE = new EasingFct() {

        @Override
        public double f(double t) {
            if (t < 4 / 11.0) {
                return (121 * t * t) / 16.0;
            } else if (t < 8 / 11.0) {
                t -= 6 / 11.0;
                return (121 / 16.0 * t * t) + 3 / 4.0;
            } else if (t < 10 / 11.0) {
                t -= 9 / 11.0;
                return (121 / 16.0 * t * t) + 15 / 16.0;
            } else {
                t -= 21 / 22.0;
                return (121 / 16.0 * t * t) + 63 / 64.0;
            }
        }
    };

    public static final EasingFct BOUNCE_OUT = out(BOUNCE);

    /**
     * Quarter-circle curve; any t outside [-1,1] makes the square root argument negative and the
     * result NaN.
     */
    public static final EasingFct CIRCLE = new EasingFct() {

        @Override
        public double f(double t) {
            return 1 - Math.sqrt((1) - t*t);
        }
    };

    public static final EasingFct CIRCLE_OUT = out(CIRCLE);

    /**
     * Quintic polynomial whose coefficients sum to 33-106+126-67+15 = 1, so f(0)=0 and f(1)=1.
     * Between those ends it oscillates; for example, t=0.5 gives 0.90625.
     */
    public static final EasingFct ELASTIC = new EasingFct() {

        @Override
        public double f(double t) {
            double ts = t*t;
            double tc = ts*t;
            return 33*tc*ts + -106*ts*ts + 126*tc + -67*ts + 15*t;
        }
    };

    public static final EasingFct ELASTIC_OUT = out(ELASTIC);
}
