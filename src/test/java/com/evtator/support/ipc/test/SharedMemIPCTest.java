package com.evtator.support.ipc.test;

import com.evtator.support.ipc.SharedMemIPC;
import com.evtator.support.ipc.SharedMemIPCSample;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.junit.Assert;
import org.junit.Test;

/**
 * Exchanges messages with the echo responder of SharedMemIPCSample, running in a second JVM.
 */
public class SharedMemIPCTest {

    @Test
    public void testEchoBetweenProcesses() throws Exception {
        File dir = Files.createTempDirectory("ipc").toFile();
        String base = new File(dir, "channel").getPath();
        Process responder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), SharedMemIPCSample.class.getName(), "r", base)
            .redirectErrorStream(true).start();
        SharedMemIPC.BidirectionalEndPoint ipc = null;
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(responder.getInputStream()));
            String line;
            while ((line = out.readLine()) != null && !line.startsWith("Hit return")) {
                // wait until the responder has opened its end
            }
            Assert.assertNotNull("responder ended early", line);

            // the sender's roles of the two files are swapped, as in SharedMemIPCSample
            ipc = SharedMemIPC.createBidirectionalEndPoint(new File(base + ".receive"), new File(base + ".send"),
                Logger.getLogger(SharedMemIPCTest.class.getName()));
            for (int size : new int[] { 40, 100000 }) {
                byte[] message = new byte[size];
                for (int i = 0; i < size; i++) {
                    message[i] = (byte) ('A' + i % 26);
                }
                byte[] response = ipc.sendSynchronousMessage(message, 10, TimeUnit.SECONDS);
                Assert.assertTrue("echo of " + size + " bytes", Arrays.equals(message, response));
            }
            responder.getOutputStream().write('\n');
            responder.getOutputStream().flush();
            Assert.assertTrue(responder.waitFor(10, TimeUnit.SECONDS));
        } finally {
            if (ipc != null) {
                ipc.close(true);
            }
            responder.destroy();
        }
    }
}
