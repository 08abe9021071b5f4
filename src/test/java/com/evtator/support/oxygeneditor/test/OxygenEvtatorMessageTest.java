package com.evtator.support.oxygeneditor.test;

import com.evtator.support.ipc.SharedMemIPC;
import com.evtator.support.oxygeneditor.OxygenEvtatorMessage;
import com.evtator.support.oxygeneditor.OxygenPluginPeer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.junit.Assert;
import org.junit.Test;

/**
 * Commands sent over shared memory and answered by the stand-in editor peer.
 */
public class OxygenEvtatorMessageTest {

	@Test
	public void testCommands() throws Exception {
		Logger logger = Logger.getLogger(OxygenEvtatorMessageTest.class.getName());
		File dir = Files.createTempDirectory("oxygen").toFile();
		File toPeer = new File(dir, "ipc.a");
		File fromPeer = new File(dir, "ipc.b");
		File doc = new File(dir, "doc.xml");
		Files.write(doc.toPath(), "<doc/>".getBytes());
		// the peer stands for the editor, a process of its own
		Process peer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			OxygenPluginPeer.class.getName(), fromPeer.getPath(), toPeer.getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		Assert.assertEquals("ready", new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine());
		SharedMemIPC.BidirectionalEndPoint ipc = SharedMemIPC.createBidirectionalEndPoint(toPeer, fromPeer, logger);
		try {
			OxygenEvtatorMessage msg = new OxygenEvtatorMessage(ipc, logger);
			int register = msg.appendCmdRegister("key-1", 8080, dir.toURI().toString());
			int open = msg.appendCmdOpen(doc.getPath(), 42);
			int save = msg.appendCmdSave(new File(dir, "missing.xml").getPath());
			msg.execute(true);
			Assert.assertEquals(OxygenEvtatorMessage.STATE_SUCCESS, msg.getCmdResultState(register));
			Assert.assertEquals("key-1", msg.getCmdResult(register).getAttr(OxygenEvtatorMessage.ATTR_KEY));
			Assert.assertEquals(OxygenEvtatorMessage.STATE_SUCCESS, msg.getCmdResultState(open));
			Assert.assertEquals(OxygenEvtatorMessage.STATE_ERROR, msg.getCmdResultState(save));

			msg = new OxygenEvtatorMessage(ipc, logger);
			int checkin = msg.appendCmdCheckin(42);
			int close = msg.appendCmdClose(doc.getPath());
			msg.execute(true);
			Assert.assertEquals(OxygenEvtatorMessage.STATE_SUCCESS, msg.getCmdResultState(checkin));
			// the check-in closed the asset's file already
			Assert.assertEquals(OxygenEvtatorMessage.STATE_ERROR, msg.getCmdResultState(close));
		} finally {
			ipc.close(true);
			peer.getOutputStream().close();
			peer.waitFor(10, TimeUnit.SECONDS);
			toPeer.delete();
			fromPeer.delete();
			doc.delete();
			dir.delete();
		}
	}
}
