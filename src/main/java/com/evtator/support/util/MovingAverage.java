package com.evtator.support.util;

/**
 * Helper to calculate moving average for float values over
 * a given timeConstant using default measurement interval.
 * -> timeConstant = <num-samples> * <sampling-interval>
 */
public final class MovingAverage {

    // moving average
    private float average;
    // time of last adding in milliseconds
    private long lastTime;
    // time constant in milliseconds
    private long timeConstant;

    /**
     * Constructor.
     * @param timeConstant
     */
    public MovingAverage(long timeConstant) {
        reset();
        this.timeConstant = timeConstant;
    }

    /**
     * Reset counter.
     */
    public synchronized void reset() {
        this.average = 0;
        this.lastTime = System.currentTimeMillis();
    }

    /**
     * Get average.
     * @return average.
     */
    public float getAverage() {
        return this.average;
    }

    /**
     * Get average.
     * @param value give last value
     * @return average.
     */
    public synchronized float getAverage(float value) {
        // Previews the average with value included, without storing it.
        long deltaTime = System.currentTimeMillis() - this.lastTime;
        return this.average + (value - this.average) * Math.min(this.timeConstant, deltaTime) / this.timeConstant;
    }

    /**
     * Add a measurement point.
     * @param value float value
     */
    public synchronized void addMeasurementPoint(float value) {
        long currTime = System.currentTimeMillis();
        long deltaTime = currTime - this.lastTime;
        // The step is weighted by the elapsed fraction of timeConstant, capped at 1. With constant
        // 1000, average 10 and value 20, after 250 ms the result is 10 + 10*250/1000 = 12.5. After
        // 1000 ms or more, the average equals the value.
        this.average += (value - this.average) * Math.min(this.timeConstant, deltaTime) / this.timeConstant;
        this.lastTime = currTime;
    }
}
