/*
 * Measures how evenly four byte generators spread their output. main wraps java.util.Random and
 * SecureRandom in an adapter, builds bouncycastle DigestRandomGenerator over MD5 and SHA-512, and
 * hands each one to a runner. Each run draws 8000 bytes, maps them into the range 0 to 10, checks
 * the sample mean against 5, and applies a chi-square band to a histogram of ten unit-wide
 * buckets. After 10000 runs the runner prints pass and fail rates. Sample generation, bucketing
 * and the chi-square check all share the bound and size constants, so those constants must stay
 * consistent with each other.
 */
package com.evtator.support.util;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.prng.DigestRandomGenerator;
import org.bouncycastle.crypto.prng.RandomGenerator;

/**
 * Utility to test random number generators.
 */
public class RandomNumberGeneratorTest
{
    /**
     * Sampled range and bucket width; with these values Buckets derives round((10 - 0) / 1) = 10
     * buckets.
     */
    private static final double LOWER_BOUND     = 0.0d;
    private static final double UPPER_BOUND     = 10d;
    private static final double BUCKET_SIZE     = 1.0d;
    private static final int    SAMPLE_SIZE     = 8000;
    /**
     * Mean of a uniform distribution over the range: (10 + 0) / 2 = 5.
     */
    private static final double EXPECTED_MEAN   = (UPPER_BOUND + LOWER_BOUND) / 2;
    /**
     * Standard deviation of a uniform distribution, width / sqrt(12) = 10 / 3.464 ≈ 2.887; only
     * the verbose report uses it.
     */
    private static final double EXPECTED_STD_DEV = (UPPER_BOUND - LOWER_BOUND) / Math.sqrt(12d);
    private static final int    RUNS            = 10000;
    /**
     * Percent tolerance for the mean test; a sample mean of 4.9 gives (5 - 4.9) / 4.9 * 100 ≈
     * 2.04% and passes.
     */
    private static final double MAX_DELTA_MEAN  = 5.0d;

    public static void main(String[] args)
    {
        // The JDK generators do not implement the bouncycastle RandomGenerator interface, so they
        // go through RandomGeneratorContainer.
        RNGTestRunner rngTestRunner = new RNGTestRunner(new RandomGeneratorContainer(new java.util.Random()), "java.util.Random");
        rngTestRunner.run();

        rngTestRunner = new RNGTestRunner(new RandomGeneratorContainer(new java.security.SecureRandom()), "java.security.SecureRandom");
        rngTestRunner.run();

        rngTestRunner = new RNGTestRunner(new DigestRandomGenerator(new MD5Digest()), "org.bouncycastle.crypto.digests.MD5Digest");
        rngTestRunner.run();

        rngTestRunner = new RNGTestRunner(new DigestRandomGenerator(new SHA512Digest()), "org.bouncycastle.crypto.digests.SHA512Digest");
        rngTestRunner.run();
    }

    /**
     * Fills one byte per sample value, so each call yields SAMPLE_SIZE doubles drawn from only 256
     * distinct levels.
     */
    private static double[] generateSample(RandomGenerator random)
    {
        byte[] sampleAsBytes = new byte[SAMPLE_SIZE];
        random.nextBytes(sampleAsBytes);
        double[] sampleAsDouble = new double[SAMPLE_SIZE];
        for (int i = 0; i < sampleAsBytes.length; i++)
        {
            // Shifts the signed byte to 0..255 and scales it to [0, 1): -128 gives 0, 0 gives 0.5,
            // and 127 gives 255/256 ≈ 0.996.
            sampleAsDouble[i] = (sampleAsBytes[i] + 128) / 256.0d;
            // Stretches onto the range, so the values run from 0 to 9.9609375 in steps of 10/256.
            sampleAsDouble[i] = sampleAsDouble[i] * (UPPER_BOUND - LOWER_BOUND) + LOWER_BOUND;
        }
        return sampleAsDouble;
    }

    /**
     * Runs the mean test and the bucket test RUNS times on one generator, each time on a fresh
     * sample, and prints the tallies.
     */
    private static class RNGTestRunner
    {
        private final RandomGenerator random;
        private final String          className;
        private boolean               verboseResults = false;

        RNGTestRunner(final RandomGenerator random, final String className)
        {
            this.random = random;
            this.className = className;
            try
            {
                // The adapter rejects seeding with UnsupportedOperationException; catching it lets
                // the JDK generators keep their own seeding while the digest generators get the
                // current nanoTime mixed in.
                random.addSeedMaterial(System.nanoTime());
            }
            catch (UnsupportedOperationException e)
            {
                // One does not have to add a seed - ignore
            }
        }

        public void run()
        {
            // Per-run means and standard deviations are kept only for the verbose report.
            double[] means = new double[RUNS];
            double[] stdDevs = new double[RUNS];
            int runCount = 0;
            int passCount = 0;
            int failCount = 0;
            int bucketTestPassCount = 0;
            int bucketTestFailCount = 0;
            for (; runCount < RUNS; runCount++)
            {
                // A new histogram for every run keeps each chi-square result limited to one
                // sample.
                Buckets buckets = new Buckets(LOWER_BOUND, UPPER_BOUND, BUCKET_SIZE);
                double[] sample = generateSample(random);
                buckets.addResult(sample);
                DescriptiveStatistics stats = new DescriptiveStatistics(sample);

                double mean = stats.getMean();
                double stdDev = stats.getStandardDeviation();

                double delta = EXPECTED_MEAN - mean;
                // The deviation is taken relative to the sample mean and compared as an absolute
                // value, so both low and high means can fail.
                double deltaPercentage = (delta / mean) * 100;

                if (Math.abs(deltaPercentage) < MAX_DELTA_MEAN)
                {
                    passCount++;
                }
                else
                {
                    failCount++;
                }
                means[runCount] = mean;
                stdDevs[runCount] = stdDev;
                boolean chi2Pass = buckets.getChi2Result();
                if (chi2Pass)
                {
                    bucketTestPassCount++;
                }
                else
                {
                    bucketTestFailCount++;
                }
            }
            // verboseResults is initialised to false and no method here sets it, so the concise
            // report is the one chosen.
            if (verboseResults)
            {
                printResultsVerbose(means, stdDevs, runCount, passCount, failCount, bucketTestPassCount, bucketTestFailCount);
            }
            else
            {
                printResultsConcise(runCount, passCount, failCount, bucketTestPassCount, bucketTestFailCount);
            }
        }

        /**
         * Averages the per-run means and standard deviations over all runs and compares them with
         * the expected values, then prints counts alongside percentages.
         */
        private void printResultsVerbose(final double[] means,
                                         final double[] stdDevs,
                                         final int runCount,
                                         final int passCount,
                                         final int failCount,
                                         final int bucketTestPassCount,
                                         final int bucketTestFailCount)
        {
            DescriptiveStatistics meansStats = new DescriptiveStatistics(means);
            DescriptiveStatistics stdDevsStats = new DescriptiveStatistics(stdDevs);
            System.out.println("===============================");
            System.out.println(" Test results for " + className);

            System.out.println("===============================");
            double meanOfMeans = meansStats.getMean();
            System.out.println("  Mean of means: " + meanOfMeans);
            double delta = EXPECTED_MEAN - meanOfMeans;
            System.out.println("  Delta [abs]: " + delta);
            System.out.println("  Delta [%]  : " + ((delta / meanOfMeans) * 100d) + "%");
            // The cast to double before dividing keeps the fraction, e.g. 9512 of 10000 prints
            // 95.12.
            System.out.println("  Mean tests passed: " + passCount + " of " + runCount + " (" + (((double)passCount * 100) / runCount) + "%)");
            System.out.println("  Mean tests failed: " + failCount + " of " + runCount + " (" + (((double)failCount * 100) / runCount) + "%)");

            double meanOfStdDevsStats = stdDevsStats.getMean();
            System.out.println();

            System.out.println("  Mean of Std. devs: " + meanOfStdDevsStats);
            delta = EXPECTED_STD_DEV - meanOfStdDevsStats;
            System.out.println("  Delta [abs]: " + delta);
            System.out.println("  Delta [%]  : " + ((delta / meanOfStdDevsStats) * 100d) + "%");

            System.out.println("  Bucket test results: ");
            System.out.println("    Bucket tests passed: " + bucketTestPassCount + " of " + runCount + " (" + (((double)bucketTestPassCount * 100) / runCount) + "%)");
            System.out.println("    Bucket tests failed: " + bucketTestFailCount + " of " + runCount + " (" + (((double)bucketTestFailCount * 100) / runCount) + "%)");
        }

        private void printResultsConcise(final int runCount,
                                         final int passCount,
                                         final int failCount,
                                         final int bucketTestPassCount,
                                         final int bucketTestFailCount)
        {
            System.out.println("===============================");
            System.out.println(" Test results for " + className);
            System.out.println("===============================");
            System.out.println("  Mean tests passed: " + (((double)passCount * 100) / runCount) + "%");
            System.out.println("  Mean tests failed: " + (((double)failCount * 100) / runCount) + "%");

            System.out.println("  Bucket tests passed: " + (((double)bucketTestPassCount * 100) / runCount) + "%");
            System.out.println("  Bucket tests failed: " + (((double)bucketTestFailCount * 100) / runCount) + "%");
            System.out.println("===============================");
        }
    }

    /**
     * Adapts java.util.Random to RandomGenerator. Only the whole-array nextBytes delegates, which
     * is the only form generateSample calls; every other method throws.
     */
    private static class RandomGeneratorContainer implements RandomGenerator
    {
        private final java.util.Random random;

        RandomGeneratorContainer(java.util.Random random)
        { this.random = random; }

        @Override
        public void addSeedMaterial(final byte[] bytes)
        { throw new UnsupportedOperationException(); }

        @Override
        public void addSeedMaterial(final long l)
        { throw new UnsupportedOperationException(); }

        @Override
        public void nextBytes(final byte[] bytes)
        { this.random.nextBytes(bytes); }

        @Override
        public void nextBytes(final byte[] bytes, final int i, final int i1)
        { throw new UnsupportedOperationException(); }
    }

    /**
     * Histogram of sample values over equal-width buckets, filled by addResult and judged by
     * getChi2Result.
     */
    private static class Buckets
    {
        private double lowerBound;
        private double bucketSize;
        private int numberOfBuckets;
        private List<Integer> bucketList;

        Buckets(final double lowerBound, final double upperBound, final double bucketSize)
        {
            this.lowerBound = lowerBound;
            this.bucketSize = bucketSize;
            numberOfBuckets = (int) Math.round((upperBound - lowerBound) / bucketSize);
            // Boxes an all-zero int array into a mutable list with one counter per bucket.
            bucketList = IntStream.of(new int[numberOfBuckets]).boxed().collect(Collectors.toList());
        }

        void addResult(double result)
        {
            // Index for a value: 3.7 gives floor(3.7 - 0) / 1 = 3, and the largest sample, 9.96,
            // gives 9, so these bounds stay within buckets 0 to 9.
            int bucket = (int) (Math.floor(result - lowerBound) / bucketSize);
            int count = bucketList.get(bucket) + 1;
            bucketList.set(bucket, count);
        }
        void addResult(double[] samples)
        { Arrays.stream(samples).forEach(this::addResult); }

        boolean getChi2Result()
        {
            // Expected count per bucket for a uniform source: 8000 / 10 = 800.
            int expectedNumPerBucket = Math.round(SAMPLE_SIZE / numberOfBuckets);
            double chi2 = bucketList
                    .stream()
                    .mapToDouble(b -> ((b - expectedNumPerBucket) * (b - expectedNumPerBucket)) / (double) expectedNumPerBucket)
                    .sum();
            // A chi-square statistic with numberOfBuckets - 1 = 9 degrees of freedom has mean 9
            // and variance 18. The test passes inside mean ± 2 standard deviations, which is about
            // 0.515 to 17.485.
            int mean = numberOfBuckets - 1;
            int var = 2 * numberOfBuckets - 2;
            double stdDev = Math.sqrt(var);
            return chi2 > (mean - 2.0d * stdDev) && chi2 < (mean + 2.0d * stdDev);
        }

        /**
         * Prints each bucket index next to its count; the AtomicInteger gives the lambda a counter
         * it can increment.
         */
        void print()
        {
            AtomicInteger i = new AtomicInteger();
            System.out.println("----------");
            bucketList.forEach(b -> System.out.println(i.getAndIncrement() + " -> " + b));
            System.out.println("----------");
        }
    }
}
