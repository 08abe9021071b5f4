package com.evtator.support.fj.test;

import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

/**
 * The lazy iterable operations, checked by their results.
 */
public class IterableFjTest {

    private static final FunctionalJava.F<Integer, Integer> SQUARE = new FunctionalJava.F<Integer, Integer>() {
        @Override
        public Integer f(Integer a) {
            return a * a;
        }
    };

    @Test
    public void testSequentialOperations() {
        IterableFj<Integer> src = IterableFj.arrayIterable(new Integer[] { 3, 1, 4, 1, 5 });

        Assert.assertEquals(Arrays.asList(3, 4, 5), src.filter(new FunctionalJava.F<Integer, Boolean>() {
            @Override
            public Boolean f(Integer a) {
                return a > 2;
            }
        }).toList());
        Assert.assertEquals(Arrays.asList(9, 1, 16, 1, 25), src.map(SQUARE).toList());
        Assert.assertEquals(Arrays.asList(1, 1, 3, 4, 5), src.sort(Comparator.<Integer>naturalOrder()).toList());
        Assert.assertEquals("[3, 1, 4, 1, 5]", src.toString());
        Assert.assertArrayEquals(new Integer[] { 3, 1, 4, 1, 5 }, src.toArray(Integer[]::new));
        // null results of the mapping are left out
        Assert.assertEquals(Arrays.asList(3, 1, 1, 5), IterableFj.mapAndFilter(src, new FunctionalJava.F<Integer, Integer>() {
            @Override
            public Integer f(Integer a) {
                return a % 2 == 0 ? null : a;
            }
        }).toList());
        Assert.assertEquals(Arrays.asList(3, 1, 4, 1, 5, 7), src.concat(Arrays.asList(7)).toList());
        Assert.assertEquals(Arrays.asList(3, 8, 9, 1, 4, 1, 5), src.insert(2, Arrays.asList(8, 9)).toList());
        Assert.assertEquals(Arrays.<Object>asList(1, 2, 3, 4), IterableFj.flatten(
            Arrays.<Object>asList(1, Arrays.asList(2, Arrays.asList(3)), 4)).toList());
        Assert.assertEquals(5, IterableFj.count(src));
        Assert.assertEquals(Integer.valueOf(3), src.first());
        Assert.assertFalse(IterableFj.empty().exists());
        Assert.assertTrue(src.forall(new FunctionalJava.F<Integer, Boolean>() {
            @Override
            public Boolean f(Integer a) {
                return a > 0;
            }
        }));
    }

    @Test
    public void testBlocksAndThreads() {
        List<Integer> src = new ArrayList<Integer>();
        for (int i = 0; i < 23; i++) {
            src.add(i);
        }
        final List<Integer> blockSizes = new ArrayList<Integer>();
        List<Integer> mapped = IterableFj.mapInBlocks(src, 10, new FunctionalJava.F<List<Integer>, List<Integer>>() {
            @Override
            public List<Integer> f(List<Integer> block) {
                blockSizes.add(block.size());
                List<Integer> result = new ArrayList<Integer>();
                for (Integer i : block) {
                    result.add(-i);
                }
                return result;
            }
        }).toList();
        Assert.assertEquals(Arrays.asList(10, 10, 3), blockSizes);
        Assert.assertEquals(23, mapped.size());
        Assert.assertEquals(Integer.valueOf(-22), mapped.get(22));

        ThreadPoolExecutor tpe = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        try {
            Assert.assertEquals(src, IterableFj.threaded(src, tpe, 5).toList());
            List<Integer> squares = new ArrayList<Integer>();
            for (Integer i : src) {
                squares.add(i * i);
            }
            Assert.assertEquals(squares, IterableFj.forkJoin(src, SQUARE, tpe, 5).toList());
        } finally {
            tpe.shutdown();
        }
    }
}
