/*
 * Exercises the lazy iterable helpers of IterableFj with FunctionalJava.F callbacks: block
 * mapping, filtering, concatenation, mapping on an executor, sorting and insertion. The first
 * three tests only print what they produce and assert nothing. The last two assert results: remove
 * after a lookahead must leave the source list unchanged, and inserting an empty iterable must
 * yield the input unchanged.
 */
package com.evtator.support.fj.test;

import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

public class FunctionalJavaTest extends TestCase
{
    public FunctionalJavaTest()
    {
    }

    public void testIterables()
    {
        List<String> src = new ArrayList<String>();
        // Twelve numeric strings plus a trailing null give 13 items, so blocks of 5 split them as
        // 5, 5 and 3, and the last block includes the null.
        for (int i = 0; i < 12; i++)
        {
            src.add("" + i);
        }
        src.add(null);

        for (Iterator iterator = IterableFj.mapInBlocks(src, 5, new FunctionalJava.F<List<String>, List<Integer>>()
        {
            // This one list is cleared and refilled on each call, so each block's result is read
            // through before the next block is mapped.
            List<Integer> dst = new ArrayList<Integer>();

            @Override
            public List<Integer> f(List<String> items)
            {
                System.out.println(" do " + items);
                dst.clear();
                for (String s : items)
                {
                    if (s == null)
                    {
                        // The null element maps to -1 because Integer.parseInt cannot take null.
                        dst.add(-1);
                    }
                    else
                    {
                        dst.add(Integer.parseInt(s));
                    }
                    System.out.println(" adding " + s);
                }
                return dst;
            }
        }).iterator(); iterator.hasNext();)
        {
            int i = (Integer) iterator.next();
            System.out.println(i);
        }

        // Only the string "10" passes, so exactly one match is printed; the null element compares
        // unequal without error.
        for (String s : IterableFj.filter(src, new FunctionalJava.F<String, Boolean>()
        {
            @Override
            public Boolean f(String x)
            {
                return "10".equals(x);
            }
        }))
        {
            System.out.println("filter matched " + s);
        }

        // Concatenating the list with itself prints all 13 items twice, the null included.
        for (String s : IterableFj.concat(src, src))
        {
            System.out.println("concat matched " + s);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void testIterables2()
    {
        // Ten fixed threads and an unbounded queue run the mapping function passed to threaded
        // below.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 10, 1000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
        
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int i = 1; i < 100; i++)
        {
            list.add(i);
        }
        
        Iterable<Integer> iter = (Iterable)list;
        iter = IterableFj.map(iter, new FunctionalJava.F<Integer, Integer>()
        {
            public Integer f(Integer arg)
            {
                try
                {
                    // Producing takes 50 ms per item and consuming takes 100 ms, so the printout
                    // shows production running ahead of consumption.
                    Thread.sleep(50);
                }
                catch (InterruptedException e)
                {
                }
                
                System.out.println("produced: " + arg);
               return arg; 
            }
        });
        
        iter = IterableFj.threaded(iter, executor, 10);
        
        for (int i : iter)
        {
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
            }
            System.out.println("got: " + i);
        }
        
        // Without shutdown the ten core threads stay alive after the test returns.
        executor.shutdown();
        System.out.println("done");
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes", "boxing" })
    public void testIterables3()
    {
        IterableFj<Integer> iter = IterableFj.arrayIterable(new Integer[]{5, 7, 10, 33, 22, 1, 2, 3});
        iter = iter.sort(new Comparator<Integer>()
        {
            public int compare(Integer o1, Integer o2)
            {
                // Subtraction is a correct ascending order here because the values are small, so
                // the printout is 1, 2, 3, 5, 7, 10, 22, 33.
                return o1 - o2;
            }
        });
        System.out.println(iter.toList());
    }

    public void testRemoveAfterHasNextKeepsSource()
    {
        // hasNext looks ahead in the source, so remove must not delete the element found there.
        List<Integer> src = new ArrayList<Integer>(Arrays.asList(1, 2, 3));
        Iterator<Integer> it = IterableFj.filter(src, new FunctionalJava.F<Integer, Boolean>()
        {
            public Boolean f(Integer i)
            {
                return i % 2 == 1;
            }
        }).iterator();
        // next() yields 1, and hasNext() then passes over 2 and finds 3.
        it.next();
        it.hasNext();
        try
        {
            it.remove();
        }
        catch (IllegalStateException e)
        {
        }
        // A thrown IllegalStateException is accepted; the test only requires that neither 1 nor 3
        // was removed.
        assertEquals(Arrays.asList(1, 2, 3), src);

        src = new ArrayList<Integer>(Arrays.asList(1, 2));
        it = IterableFj.mapAndFilter(src, new FunctionalJava.F<Integer, Integer>()
        {
            public Integer f(Integer i)
            {
                // Even values map to null, so after 1 is returned, hasNext() has to evaluate 2.
                return i % 2 == 1 ? i : null;
            }
        }).iterator();
        it.next();
        it.hasNext();
        try
        {
            it.remove();
        }
        catch (IllegalStateException e)
        {
        }
        assertEquals(Arrays.asList(1, 2), src);
    }

    public void testInsertEmptyIterable()
    {
        List<Integer> result = new ArrayList<Integer>();
        // Inserting an empty list at index 1 must keep 1, 2, 3 in order with nothing added.
        for (Iterator<Integer> it = IterableFj.insert(Arrays.asList(1, 2, 3), 1, new ArrayList<Integer>()).iterator(); it.hasNext();)
        {
            result.add(it.next());
        }
        assertEquals(Arrays.asList(1, 2, 3), result);
    }
}
