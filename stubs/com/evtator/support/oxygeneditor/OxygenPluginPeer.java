/*
 * Stand-in for the XML editor plug-in (Oxygen XML Editor with its evtator plug-in) that
 * OxygenEvtatorMessage talks to over SharedMemIPC. The editor is a host program and is not
 * rebuilt: this peer keeps the editor's registration and the set of open files, answers each
 * command of a message with a result and sends the message back under the same message id.
 * SharedMemIPC locks its files per process, so the peer runs in a process of its own:
 *   java com.evtator.support.oxygeneditor.OxygenPluginPeer SEND-FILE RECEIVE-FILE
 * It prints "ready" once it listens and stops when its standard input ends.
 */
package com.evtator.support.oxygeneditor;

import com.evtator.support.ipc.SharedMemIPC;
import com.evtator.support.xml.AXml;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class OxygenPluginPeer implements SharedMemIPC.MessageHandler {

	private static final Logger logger = Logger.getLogger(OxygenPluginPeer.class.getName());

	private final SharedMemIPC.BidirectionalEndPoint ipc;

	private String registerKey;
	private int httpPort;
	private String localFolderUrl;

	/** The open files, by path, with their asset ids. */
	private final Map<String, Long> openFiles = new LinkedHashMap<String, Long>();

	/**
	 * @param sendFile the file the peer sends into, which is the receive file of the other side
	 * @param receiveFile the file the peer receives from, which is the send file of the other side
	 */
	public OxygenPluginPeer(File sendFile, File receiveFile) throws IOException, InterruptedException {
		ipc = SharedMemIPC.createBidirectionalEndPoint(sendFile, receiveFile, logger);
		ipc.setMessageHandler(this);
	}

	public void close() {
		ipc.close(false);
	}

	public static void main(String[] args) throws Exception {
		OxygenPluginPeer peer = new OxygenPluginPeer(new File(args[0]), new File(args[1]));
		System.out.println("ready");
		System.out.flush();
		while (System.in.read() >= 0) {
			// runs until the input ends
		}
		peer.close();
	}

	@Override
	public synchronized void messageReceived(long messageId, byte[] message) throws Exception {
		OxygenEvtatorMessage msg = new OxygenEvtatorMessage(ipc, messageId, message, logger);
		for (AXml cmd : msg.getCmdNodes()) {
			if (answer(cmd)) {
				if (OxygenEvtatorMessage.METHOD_REGISTER.equals(cmd.getAttr(OxygenEvtatorMessage.ATTR_METHOD))) {
					msg.appendCmdRegisterResultSuccess(cmd, registerKey);
				} else {
					msg.appendCmdResultSuccess(cmd);
				}
			} else {
				msg.appendCmdResultError(cmd);
			}
		}
		byte[] reply = msg.getInputString().getBytes(StandardCharsets.UTF_8);
		ipc.sendMessage(messageId, reply, 0, reply.length, 5, TimeUnit.SECONDS);
	}

	/**
	 * Carries out one command; false if the editor cannot do it.
	 */
	private boolean answer(AXml cmd) {
		String method = cmd.getAttr(OxygenEvtatorMessage.ATTR_METHOD);
		String filePath = cmd.getAttr(OxygenEvtatorMessage.ATTR_FILEPATH);
		long assetId = cmd.getAttrLong(OxygenEvtatorMessage.ATTR_ASSET_ID, -1);
		if (OxygenEvtatorMessage.METHOD_REGISTER.equals(method)) {
			registerKey = cmd.getAttr(OxygenEvtatorMessage.ATTR_KEY);
			httpPort = cmd.getAttrInt(OxygenEvtatorMessage.ATTR_PORT, 0);
			localFolderUrl = cmd.getAttr(OxygenEvtatorMessage.ATTR_LOCAL_FOLDER_URL);
			return registerKey != null;
		}
		if (registerKey == null) {
			return false;
		}
		if (OxygenEvtatorMessage.METHOD_OPEN.equals(method)) {
			if (filePath == null || !new File(filePath).isFile()) {
				return false;
			}
			openFiles.put(filePath, assetId);
			return true;
		}
		if (OxygenEvtatorMessage.METHOD_SAVE.equals(method)) {
			return openFiles.containsKey(filePath);
		}
		if (OxygenEvtatorMessage.METHOD_CLOSE.equals(method)) {
			return openFiles.remove(filePath) != null;
		}
		if (OxygenEvtatorMessage.METHOD_CHECKIN.equals(method) || OxygenEvtatorMessage.METHOD_CHECKOUT_ABORT.equals(method)) {
			// the asset's files are closed in the editor
			boolean found = false;
			for (Iterator<Long> it = openFiles.values().iterator(); it.hasNext();) {
				if (it.next() == assetId) {
					it.remove();
					found = true;
				}
			}
			return found;
		}
		return false;
	}
}
