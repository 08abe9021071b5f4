/*
 * Exercises ConcurrentLinkedList through JUnit: appending, forward and backward iteration with
 * index reporting, removal through iterators, several iterators over one list seeing each other's
 * removals, and concurrent appends from four threads. Each single-threaded test starts from the
 * ten-element list A to J built in setUp. The parallel test builds its own Integer list and uses
 * two CountDownLatch instances, one to release all writer threads together and one to let the main
 * thread wait until every writer has ended, before it checks the size and the order of each
 * thread's values.
 */
package com.evtator.support.util.test;

import com.evtator.support.util.ConcurrentLinkedList;
import com.evtator.support.util.ConcurrentLinkedListIterator;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Testclass for {@link ConcurrentLinkedList}.
 */
public class ConcurrentLinkedListTest {

    /**
     * Rebuilt by setUp before every test, so removals in one test never reach another.
     */
    private ConcurrentLinkedList<String> list;

    @Before
    public void setUp() throws Exception {
        list = new ConcurrentLinkedList<String>();

        list.add("A");
        list.add("B");
        list.add("C");
        list.add("D");
        list.add("E");
        list.add("F");
        list.add("G");
        list.add("H");
        list.add("I");
        list.add("J");
    }

    @After
    public void tearDown() throws Exception {
        list = null;
    }

    @Test
    public void testSize() {
        Assert.assertEquals("Size not valid", 10, list.size());
    }

    @Test
    public void testAdd() {
        Assert.assertTrue("Adding element failed", list.add("K"));
        Assert.assertEquals("Size not valid", 11, list.size());
        // listIterator(10) starts with the caret before index 10, which after the append holds K,
        // the eleventh element.
        Iterator<String> iter = list.listIterator(10);
        Assert.assertNotNull("Iterator is invalid", iter);
        Assert.assertEquals("Iterator does not point to correct value", "K", iter.next());
        Assert.assertFalse("Iterator is not at the end", iter.hasNext());
    }

    @Test
    public void testAddAll() {
        LinkedList<String> collection = new LinkedList<String>();
        collection.add("K");
        collection.add("L");
        collection.add("M");
        collection.add("N");
        collection.add("O");
        collection.add("P");
        collection.add("Q");
        collection.add("R");
        collection.add("S");
        collection.add("T");
        Assert.assertTrue("Adding collection failed", list.addAll(collection));
        Assert.assertEquals("Size not valid", 20, list.size());
        // Starting at index 10 skips A to J; the loop then expects the ten new elements in
        // collection order, and any extra trailing element would make collection.get throw.
        Iterator<String> iter = list.listIterator(10);
        Assert.assertNotNull("Iterator is invalid", iter);
        int i = 0;
        while (iter.hasNext()) {
            Assert.assertEquals("Iterator does not point to correct value", collection.get(i++), iter.next());
        }
    }

    @Test
    public void testIterator() {
        Iterator<String> iter = list.iterator();
        Assert.assertNotNull("Iterator is invalid", iter);
        // remove before any next has no last-returned element and must throw; any exception type
        // is accepted.
        try {
            iter.remove();
            Assert.fail("No exception if root element is deleted.");
        }catch (Exception e) {
            // expected
        }

        // The first pass reads A and B, removes B and expects C right after; the second pass uses
        // a fresh iterator and expects A followed directly by C, showing the removal reached the
        // list.
        for (int i=0; i<2; i++) {
            Assert.assertTrue("No next element", iter.hasNext());
            Assert.assertEquals("First element is wrong", "A", iter.next());

            if (i == 0) {
                Assert.assertTrue("No next element", iter.hasNext());
                Assert.assertEquals("Second element is wrong", "B", iter.next());
                iter.remove();
            }

            Assert.assertTrue("No next element", iter.hasNext());
            Assert.assertEquals("Third element is wrong", "C", iter.next());
            iter = list.iterator();
        }
    }

    @Test
    public void testListIterator() {
        ListIterator<String> iter = list.listIterator();
        Assert.assertNotNull("Iterator is invalid", iter);
        // Indexes follow the ListIterator rule: nextIndex counts the elements before the caret and
        // previousIndex is one less, so a fresh iterator reports 0 and -1.
        Assert.assertEquals("Expected index is wrong", 0, iter.nextIndex());
        Assert.assertEquals("Expected index is wrong", -1, iter.previousIndex());
        Assert.assertEquals("Expected element is wrong", "A", iter.next());
        Assert.assertEquals("Expected index is wrong", 1, iter.nextIndex());
        Assert.assertEquals("Expected index is wrong", 0, iter.previousIndex());
        Assert.assertEquals("Expected element is wrong", "A", iter.previous());
        Assert.assertEquals("Expected index is wrong", 0, iter.nextIndex());
        Assert.assertEquals("Expected index is wrong", -1, iter.previousIndex());
        Assert.assertEquals("Expected element is wrong", "A", iter.next());
        Assert.assertEquals("Expected index is wrong", 1, iter.nextIndex());
        Assert.assertEquals("Expected index is wrong", 0, iter.previousIndex());
        Assert.assertEquals("Expected element is wrong", "B", iter.next());
        Assert.assertEquals("Expected index is wrong", 2, iter.nextIndex());
        Assert.assertEquals("Expected index is wrong", 1, iter.previousIndex());
        Assert.assertEquals("Expected element is wrong", "C", iter.next());
        Assert.assertEquals("Expected index is wrong", 3, iter.nextIndex());
        Assert.assertEquals("Expected index is wrong", 2, iter.previousIndex());
        Assert.assertEquals("Expected element is wrong", "C", iter.previous());
        Assert.assertEquals("Expected index is wrong", 2, iter.nextIndex());
        Assert.assertEquals("Expected index is wrong", 1, iter.previousIndex());
        Assert.assertEquals("Expected element is wrong", "B", iter.previous());
        Assert.assertEquals("Expected index is wrong", 1, iter.nextIndex());
        Assert.assertEquals("Expected index is wrong", 0, iter.previousIndex());
        // The last element returned was B, by previous(), so remove deletes B while the caret
        // stays between A and C with nextIndex 1.
        iter.remove();
        Assert.assertEquals("Expected element is wrong", "A", iter.previous());
        Assert.assertEquals("Expected index is wrong", 0, iter.nextIndex());
        Assert.assertEquals("Expected index is wrong", -1, iter.previousIndex());
        Assert.assertEquals("Expected element is wrong", "A", iter.next());
        Assert.assertEquals("Expected index is wrong", 1, iter.nextIndex());
        Assert.assertEquals("Expected index is wrong", 0, iter.previousIndex());
        // With B gone, C now sits at index 1, so after reading it nextIndex is 2.
        Assert.assertEquals("Expected element is wrong", "C", iter.next());
        Assert.assertEquals("Expected index is wrong", 2, iter.nextIndex());
        Assert.assertEquals("Expected index is wrong", 1, iter.previousIndex());

        // Insertion through the iterator must throw UnsupportedOperationException; any other
        // exception propagates and fails the test.
        try {
            iter.add("C'");
            Assert.fail("Expected UnsupportedOperationException isn't thrown while executing iter.add(\"C'\") ");
        }
        catch (UnsupportedOperationException e) { // ok
        }

        // Rewinding to the start and reading A, C, D confirms the removal persists and the indexes
        // restart from 0.
        while (iter.hasPrevious()) {
            iter.previous();
        }
        Assert.assertEquals("Expected index is wrong", 0, iter.nextIndex());
        Assert.assertEquals("Expected index is wrong", -1, iter.previousIndex());
        Assert.assertEquals("Expected element is wrong", "A", iter.next());
        Assert.assertEquals("Expected index is wrong", 1, iter.nextIndex());
        Assert.assertEquals("Expected index is wrong", 0, iter.previousIndex());
        Assert.assertEquals("Expected element is wrong", "C", iter.next());
        Assert.assertEquals("Expected index is wrong", 2, iter.nextIndex());
        Assert.assertEquals("Expected index is wrong", 1, iter.previousIndex());
        Assert.assertEquals("Expected element is wrong", "D", iter.next());
        Assert.assertEquals("Expected index is wrong", 3, iter.nextIndex());
        Assert.assertEquals("Expected index is wrong", 2, iter.previousIndex());
    }

    @Test
    public void testTurnAfterCachedNeighbour() {
        // Two next calls leave the caret between B and C, with B as the last returned element.
        ListIterator<String> iter = list.listIterator();
        iter.next();
        iter.next();
        // hasNext() caches C, and previous() must drop it, so next() gives back B.
        Assert.assertTrue(iter.hasNext());
        Assert.assertEquals("B", iter.previous());
        Assert.assertEquals("B", iter.next());
        // hasPrevious() caches A, and next() must drop it, so previous() gives back C, then B.
        Assert.assertTrue(iter.hasPrevious());
        Assert.assertEquals("C", iter.next());
        Assert.assertEquals("C", iter.previous());
        Assert.assertEquals("B", iter.previous());
        // hasPrevious() caches A, and remove() of B moves the caret onto A, so A comes once.
        iter.next();
        Assert.assertTrue(iter.hasPrevious());
        iter.remove();
        Assert.assertEquals("A", iter.previous());
        Assert.assertFalse(iter.hasPrevious());
    }

    @Test
    public void testMultipleSequentialIterators() {
        // Three iterators over the same list must be distinct objects with their own positions.
        ConcurrentLinkedListIterator<String> iterA = list.concurrentLinkedListIterator();
        Assert.assertNotNull("Iterator is invalid", iterA);
        ConcurrentLinkedListIterator<String> iterB = list.concurrentLinkedListIterator();
        Assert.assertNotNull("Iterator is invalid", iterB);
        ConcurrentLinkedListIterator<String> iterC = list.concurrentLinkedListIterator();
        Assert.assertNotNull("Iterator is invalid", iterC);

        Assert.assertNotSame("Iterator A and B must not be the same", iterA, iterB);
        Assert.assertNotSame("Iterator A and C must not be the same", iterA, iterC);
        Assert.assertNotSame("Iterator B and C must not be the same", iterB, iterC);

        // getNext peeks at the element next would return without moving, and getPrevious is null
        // at the start.
        String next = iterA.getNext();
        Assert.assertNull("Expected null for previous node", iterA.getPrevious());
        Assert.assertEquals("Expected the same value for getNext() as for next()", next, iterA.next());

        next = iterB.getNext();
        Assert.assertNull("Expected null for previous node", iterB.getPrevious());
        Assert.assertEquals("Expected the same value for getNext() as for next()", next, iterB.next());

        // Both iterators return B here, so each has B as its last returned element.
        Assert.assertEquals("Expected the same value for iterA and iterB after two next() ops", iterA.next(), iterB.next());

        // iterA removes B; iterB, still placed just after B, steps back onto A, so the removed
        // node is skipped for it as well.
        iterA.remove();
        Assert.assertEquals("Expected element is wrong", "A", iterA.getPrevious());
        Assert.assertEquals("Expected element is wrong", "C", iterA.getNext());
        Assert.assertEquals("Expected element is wrong", "A", iterB.previous());
        Assert.assertEquals("Expected element is wrong", "A", iterB.next());
        Assert.assertEquals("Expected element is wrong", "A", iterB.getPrevious());
        Assert.assertEquals("Expected element is wrong", "C", iterB.getNext());

        // iterA continues from A: C is now index 1, so nextIndex reads 2 after it, then 3 after D.
        Assert.assertEquals("Expected element is wrong", "C", iterA.next());
        Assert.assertEquals("Expected index is wrong", 2, iterA.nextIndex());
        Assert.assertEquals("Expected index is wrong", 1, iterA.previousIndex());
        Assert.assertEquals("Expected element is wrong", "D", iterA.next());
        Assert.assertEquals("Expected index is wrong", 3, iterA.nextIndex());
        Assert.assertEquals("Expected index is wrong", 2, iterA.previousIndex());

        Assert.assertEquals("Expected element is wrong", "C", iterB.next());
        Assert.assertEquals("Expected index is wrong", 2, iterB.nextIndex());
        Assert.assertEquals("Expected index is wrong", 1, iterB.previousIndex());
        Assert.assertEquals("Expected element is wrong", "D", iterB.next());
        Assert.assertEquals("Expected index is wrong", 3, iterB.nextIndex());
        Assert.assertEquals("Expected index is wrong", 2, iterB.previousIndex());
        // Walking iterB back from after D to the start passes D, C and A, never the removed B, and
        // ends at indexes 0 and -1.
        Assert.assertEquals("Expected element is wrong", "D", iterB.previous());
        Assert.assertEquals("Expected index is wrong", 2, iterB.nextIndex());
        Assert.assertEquals("Expected index is wrong", 1, iterB.previousIndex());
        Assert.assertEquals("Expected element is wrong", "C", iterB.previous());
        Assert.assertEquals("Expected index is wrong", 1, iterB.nextIndex());
        Assert.assertEquals("Expected index is wrong", 0, iterB.previousIndex());
        Assert.assertEquals("Expected element is wrong", "A", iterB.previous());
        Assert.assertEquals("Expected index is wrong", 0, iterB.nextIndex());
        Assert.assertEquals("Expected index is wrong", -1, iterB.previousIndex());

        // iterC was created before the removal but had not moved; it still sees A, C, D with the
        // shifted indexes.
        Assert.assertEquals("Expected index is wrong", 0, iterC.nextIndex());
        Assert.assertEquals("Expected index is wrong", -1, iterC.previousIndex());
        Assert.assertEquals("Expected element is wrong", "A", iterC.next());
        Assert.assertEquals("Expected index is wrong", 1, iterC.nextIndex());
        Assert.assertEquals("Expected index is wrong", 0, iterC.previousIndex());
        Assert.assertEquals("Expected element is wrong", "C", iterC.next());
        Assert.assertEquals("Expected index is wrong", 2, iterC.nextIndex());
        Assert.assertEquals("Expected index is wrong", 1, iterC.previousIndex());
        Assert.assertEquals("Expected element is wrong", "D", iterC.next());
        Assert.assertEquals("Expected index is wrong", 3, iterC.nextIndex());
        Assert.assertEquals("Expected index is wrong", 2, iterC.previousIndex());
    }

    @Test
    public void testMultipleParallelIterators() throws InterruptedException {
        // This test tries to add values in parallel from more than one thread

        final int nThreads = 4;
        // Thread i inserts startValues[i] through startValues[i] + nValuesPerThread - 1; with 4
        // threads and 10000 values the ranges are 1..10000, 10001..20000, 20001..30000 and
        // 30001..40000, with no overlap.
        final int[] startValues = new int[nThreads];
        final int nValuesPerThread = 10000;

        for (int i=0; i < nThreads; i++) {
            startValues[i] = (i * nValuesPerThread) + 1;
        }

        final ConcurrentLinkedList<Integer> list = new ConcurrentLinkedList<Integer>();

        // startLatch lets all writers begin adding at the same moment; finishedLatch lets the main
        // thread wait for every writer, including one whose adds failed.
        final CountDownLatch startLatch = new CountDownLatch(nThreads);
        final CountDownLatch finishedLatch = new CountDownLatch(nThreads);
        TestThread[] threads = new TestThread[nThreads];

        for (int i = 0; i < nThreads; i++) {
            threads[i] = new TestThread(list, startValues[i], startValues[i] + nValuesPerThread - 1,
                    startLatch, finishedLatch);
            threads[i].start();
        }

        finishedLatch.await(); // wait for all threads to finish
        System.out.println("All threads have finished");

        // check if threads have finished successfully
        for (int i = 0; i < nThreads; i++) {
            // The exception field is read only after finishedLatch.await, so the value each thread
            // set before its countDown is visible here.
            Assert.assertNull("Thread finished with error: " + threads[i].exception, threads[i].exception);
        }

        // 4 times 10000: the total must be exactly 40000.
        Assert.assertEquals("size of list not as expected", nThreads * nValuesPerThread, list.size());

        // For each thread, the scan skips other threads' values and advances nextExpectedValue on
        // each match, so countValues reaches 0 only if that thread's whole range appears in
        // ascending order. Example: for thread 1 the scan looks for 10001, then 10002, ignoring 1,
        // 20001 and the rest.
        for (int i = 0; i < nThreads; i++) {
            int nextExpectedValue = startValues[i];
            int countValues = nValuesPerThread;

            for (Integer entry : list) {
                // entry is unboxed for the comparison, so values are compared numerically, not by
                // reference.
                if (entry != nextExpectedValue) {
                    continue;
                }
                nextExpectedValue++;
                if (--countValues == 0) {
                    break;
                }
            }

            // A missing or out-of-order value stalls the scan, leaving countValues above 0.
            Assert.assertEquals("Some values not added to list. Next expected value: " + nextExpectedValue, 0, countValues);
        }
    }

    /**
     * Writer thread; exception holds the Throwable from the add loop, or null when every add
     * succeeded.
     */
    private static class TestThread extends Thread {
        public Throwable exception;

        private final List<Integer> list;
        private final int startValue;
        private final int endValue;
        private final CountDownLatch startLatch;
        private final CountDownLatch finishedLatch;

        /**
         * endValue is inclusive.
         */
        TestThread(List<Integer> list, int startValue, int endValue, CountDownLatch startLatch, CountDownLatch finishedLatch) {
            this.list = list;
            this.startValue = startValue;
            this.endValue = endValue;
            this.startLatch = startLatch;
            this.finishedLatch = finishedLatch;
        }

        @Override
        public void run() {
            System.out.println("Thread started" + startValue);

            // Counting down before waiting makes the latch reach zero only once all nThreads
            // writers have started.
            startLatch.countDown();

            try {
                startLatch.await();
            }
            catch (InterruptedException e) {
                // An interrupt while waiting ends this thread with an unchecked exception before
                // any add.
                throw new RuntimeException(e);
            }

            System.out.println("Starting to insert " + startValue);
            try {
                for (int value = startValue; value <= endValue; value++) {
                    list.add(value);
                }
            }
            catch (Throwable e) {
                // Catching Throwable also records errors, so the main thread can report them.
                e.printStackTrace();
                exception = e;
            }
            finally {
                // In finally so the main thread's await is released whether or not adding failed.
                finishedLatch.countDown();
                System.out.println("Finished " + startValue);
            }
        }
    }

}
