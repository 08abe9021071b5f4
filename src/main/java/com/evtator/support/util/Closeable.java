/*
 * Defines a close contract and helpers that close a mixed batch of objects, carrying on past
 * failures and rethrowing the first error once every item has been tried. Objects that are neither
 * this interface nor arrays of it are closed through a public no-argument close method found by
 * reflection, or skipped if none exists.
 */
package com.evtator.support.util;

import java.lang.reflect.Method;

public interface Closeable {
    public void close();

    public static class Closer {
        public static void closeAll(Object... channels) {
            RuntimeException ex = null;
            for(Object c : channels) {
                try {
                    if (c == null)
                        continue;
                    if (c instanceof Closeable[])
                        close((Closeable[])c);
                    else if (c instanceof Closeable)
                        ((Closeable)c).close();
                    else {
                        try {
                            // getMethod sees only public methods, so a non-public close counts as
                            // absent.
                            Method m = c.getClass().getMethod("close", new Class[] {});
                            m.invoke(c, new Object[] {});
                        } catch(NoSuchMethodException outerEx) { /* no close method - cannot do much more */ }
                    }
                } catch (RuntimeException e1) {
                    // Only the first failure is kept, so one failing channel cannot stop the rest
                    // from closing.
                    if (ex == null)
                        ex = e1;
                } catch (Exception e2) {
                    // Checked exceptions, such as those from the reflective call, are wrapped so
                    // the method can throw unchecked.
                    if (ex == null)
                        ex = new RuntimeException(e2);
                }
            }

            if (ex != null)
                throw ex;
        }

        public static void close(Closeable[] channels) {
            RuntimeException ex = null;
            for(Closeable c : channels) {
                try {
                    c.close();
                } catch (RuntimeException e) {
                    if (ex == null)
                        ex = e;
                }
            }

            if (ex != null)
                throw ex;
        }
    }
}
