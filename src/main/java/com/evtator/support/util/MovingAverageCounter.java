package com.evtator.support.util;

/**
 * The class can provide the counter increase over a given time.
 */
public class MovingAverageCounter {

    private final int timeConstant;
    private final int slotDelta;
    private final int[] slotValuesCount;
    private int index;
    private long currentSlotTimestamp;
    
    /**
     * Constructor: number of slots = timeConstant / slotDelta
     * @param timeConstant  timeConstant in ms
     * @param slotDelta store interval in ms
     * @throws IllegalArgumentException if timeConstant is not a multiple of slotDelta
     */
    public MovingAverageCounter(int timeConstant, int slotDelta) {
        // E.g. 1000 and 100 give 10 slots. A slotDelta of 0 throws ArithmeticException.
        if ((timeConstant % slotDelta) != 0) {
            throw new IllegalArgumentException("timeConstant (" + timeConstant + " ms)"
                    + " must be a multiple of slotDelta (" + slotDelta + " ms)");
        }
        int nSlots = timeConstant / slotDelta;        
        this.timeConstant = timeConstant;
        this.slotDelta = slotDelta;
        this.slotValuesCount = new int[nSlots];
    }
    
    public int getTimeConstant() {
        return this.timeConstant;
    }

    /**
     * Increment counter by value.
     * @param value
     */
    public synchronized void incrCounter(int value) {
        long lastTimestamp = System.currentTimeMillis();
        // first value, init first slot
        if (this.currentSlotTimestamp == 0) {
            this.slotValuesCount[this.index] = value;
            this.currentSlotTimestamp = lastTimestamp;
            return;
        }
        // same slot, increment by value
        if (lastTimestamp < this.currentSlotTimestamp + this.slotDelta) {
            this.slotValuesCount[this.index] += value;
            return;
        }
        // new slot at least 1 delta later:, move index and reset slot/s, increment by value
        int n = Math.min((int)((lastTimestamp  - this.currentSlotTimestamp)
                / this.slotDelta), this.slotValuesCount.length);
        for (int i = 0; i < n; i++) {
            if (++this.index >= this.slotValuesCount.length) {
                this.index = 0;
            }
            this.slotValuesCount[this.index] = 0;
        }
        // Assigned rather than added, because the slot was just cleared.
        this.slotValuesCount[this.index]  = value;
        this.currentSlotTimestamp = lastTimestamp;
    }

    /**
     * Get counter sum within given timeConstant.
     * @return counter sum within given timeConstant
     */
    public synchronized long getAverageCounter() {
        // Slots are only cleared by incrCounter, so the oldest slots that have expired since the
        // last increment are skipped here.
        int nSlots = this.slotValuesCount.length;
        int nExpired = 0;
        if (this.currentSlotTimestamp != 0) {
            nExpired = (int) Math.max(0, Math.min((System.currentTimeMillis()
                    - this.currentSlotTimestamp) / this.slotDelta, nSlots));
        }
        long totalCount = 0;
        for (int i = nExpired; i < nSlots; i++) {
            totalCount += this.slotValuesCount[(this.index + 1 + i) % nSlots];
        }
        return totalCount;
    }

    /**
     * Counts calls in a busy loop for 10 s. The last-second sum times 10 is printed for comparison
     * with the total i.
     */
    public static void main(String[] args) {
        int timeInterval = 1000;
        MovingAverageCounter avg = new MovingAverageCounter(timeInterval, timeInterval / 10);
        long startTime = System.currentTimeMillis();
        long t1 = startTime + 10000;
        int i = 1;
        while (true) {
            long t = System.currentTimeMillis();
            if (t >= t1) {
                break;
            }
            avg.incrCounter(1);
            i++;
        }
        long endTime = System.currentTimeMillis();
        System.out.println("i=" + i + ", time=" + (endTime - startTime) + "ms"
                + ", counter=" + avg.getAverageCounter()
                + ", 10x=" + (avg.getAverageCounter() * 10));
    }
}
