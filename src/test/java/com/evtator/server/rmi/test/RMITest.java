package com.evtator.server.rmi.test;

import com.evtator.server.rmi.LocalRMIServer;
import com.evtator.server.rmi.RMIClientSF;
import com.evtator.server.rmi.RMICommand;
import com.evtator.server.rmi.RMICommandHelper;
import com.evtator.server.rmi.RMIPortRangeSF;
import com.evtator.server.rmi.RMIProcess;
import com.evtator.server.rmi.RMIProcessImpl;
import com.evtator.server.rmi.RMIProcessImplInterf;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.server.rmi.RMIServer;
import com.evtator.server.rmi.RMIServerException;
import com.evtator.server.rmi.RMIServerUtil;
import com.evtator.server.rmi.ReverseRMIClientSF;
import com.evtator.server.rmi.ReverseRMIServerSF;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.ConnectIOException;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Assert;
import org.junit.Test;

/**
 * Server lookup through the socket factories against the stand-in server on loopback, the reverse
 * connection handshake, process export, the request's serialized form and the command step.
 */
public class RMITest {

	@Test
	public void testLookupPlain() throws Exception {
		LocalRMIServer server = LocalRMIServer.start(0);
		try {
			RMIServer rmi = RMIServerUtil.lookupServer("rmi://localhost:" + server.getPort() + "/");
			Assert.assertEquals(LocalRMIServer.NAME, rmi.ping());
			Assert.assertFalse(rmi.isSecureConnection());
			// frmi sends every connection to the fixed port
			rmi = RMIServerUtil.lookupServer("frmi://localhost:" + server.getPort() + "/corpus.RMIServer");
			Assert.assertTrue(rmi.getInfo().contains(":" + server.getPort()));
			try {
				rmi.loginSalted("anna", "pw".toCharArray(), "standard", "en", "test");
				Assert.fail();
			} catch (RMIServerException e) {
				Assert.assertEquals("Login of anna refused: no user accounts on this server", e.getMessage());
			}
		} finally {
			RMIPortRangeSF.setOverride(null, 0);
			server.stop();
		}
	}

	@Test
	public void testLookupTLS() throws Exception {
		File ks = File.createTempFile("rmis", ".p12");
		ks.delete();
		char[] pw = "secret".toCharArray();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "srv", "-keyalg", "RSA",
			"-dname", "CN=localhost", "-ext", "san=dns:localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(),
			"-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).start();
		keytool.getInputStream().readAllBytes();
		Assert.assertEquals(0, keytool.waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(ks)) {
			keyStore.load(in, pw);
		}
		ks.delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, pw);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);

		LocalRMIServer server = LocalRMIServer.startSecure(0, context);
		try {
			RMIServer rmi = RMIServerUtil.lookupServer("rmis://localhost:" + server.getPort() + "/", tmf.getTrustManagers());
			Assert.assertTrue(rmi.isSecureConnection());
			// the default trust store does not know the test's own key
			TrustManagerFactory defaults = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			defaults.init((KeyStore) null);
			try {
				RMIServerUtil.lookupServer("frmis://localhost:" + server.getPort() + "/", defaults.getTrustManagers());
				Assert.fail();
			} catch (ConnectIOException e) {
				// expected
			}
		} finally {
			server.stop();
		}
	}

	@Test(timeout = 20000)
	public void testClientReadTimeout() throws Exception {
		// the server takes the connection but never answers the TLS handshake
		try (ServerSocket silent = new ServerSocket(0)) {
			RMIClientSF.setOverride(null, 0);
			RMIClientSF csf = new RMIClientSF(null, null, 0, 0);
			csf.setSoTimeout(0, 500, 0);
			try {
				csf.verifySslHandshake("localhost", silent.getLocalPort());
				Assert.fail();
			} catch (ConnectIOException e) {
				// read timed out
			}
		}
	}

	@Test(timeout = 20000)
	public void testClientRedirectsAnyHost() throws Exception {
		// a null source host redirects every connection to the target host
		try (ServerSocket server = new ServerSocket(0)) {
			RMIClientSF.setOverride(null, 0);
			RMIClientSF csf = new RMIClientSF(null, "localhost", 0, 0);
			csf.createSocket("nohost.invalid", server.getLocalPort()).close();
		}
	}

	@Test
	public void testReverseHandshake() throws Exception {
		Logger logger = Logger.getLogger(RMITest.class.getName());
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		ReverseRMIClientSF csf = new ReverseRMIClientSF(logger, "client-1", port, "127.0.0.1");
		ServerSocket ss = new ReverseRMIServerSF(logger, "client-1", "127.0.0.1", port, 100).createServerSocket(0);
		try {
			// the server dials out to the client's listener and answers its token
			CompletableFuture<Socket> accepted = CompletableFuture.supplyAsync(() -> {
				try {
					return ss.accept();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			try (Socket client = csf.createSocket("client-1", 0); Socket server = accepted.get(10, TimeUnit.SECONDS)) {
				client.getOutputStream().write(42);
				Assert.assertEquals(42, server.getInputStream().read());
			}
			Assert.assertSame(csf, ReverseRMIClientSF.getReverseRMIClientSF("client-1"));
		} finally {
			ss.close();
			csf.close();
		}
	}

	@Test
	public void testProcessExport() throws Exception {
		final List<String> calls = new ArrayList<String>();
		RMIProcessImplInterf impl = new RMIProcessImplInterf() {
			public void unreferenced() {}
			public int execute(RMICommand cmd) { calls.add("execute"); return 7; }
			public int sync(RMICommand cmd) { calls.add("sync"); return 8; }
			public void cancel(RMICommand cmd) { calls.add("cancel"); }
			public String getInfo() { return "info"; }
			public int getState() { return 3; }
		};
		RMIPortRangeSF sf = new RMIPortRangeSF(null, null, 0, 0, 0, 0, "localhost");
		RMIProcessImpl process = new RMIProcessImpl(impl, 0, sf, sf);
		RMIProcess stub = (RMIProcess) RemoteObject.toStub(process);
		Assert.assertEquals(7, stub.execute(null));
		Assert.assertEquals(8, stub.sync(null));
		stub.cancel(null);
		Assert.assertEquals("info", stub.getInfo());
		Assert.assertEquals(3, stub.getState());
		Assert.assertEquals(List.of("execute", "sync", "cancel"), calls);
		process.shutdown();
		try {
			stub.getState();
			Assert.fail();
		} catch (RemoteException e) {
			// unexported
		}
	}

	@Test
	public void testRequestSerializedForm() throws Exception {
		RMIRequest request = new RMIRequest();
		request.setSlot("text", "hello");
		request.setTimeout(1500);
		request.setCompressionLevel(9);
		request.expectResultSlots("result");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
			out.writeObject(request);
		}
		RMIRequest copy;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
			copy = (RMIRequest) in.readObject();
		}
		Assert.assertEquals("hello", copy.getSlot("text"));
		Assert.assertEquals(1500, copy.getTimeout());
		Assert.assertEquals(9, copy.getCompressionLevel());
		Assert.assertTrue(copy.getExpectedResultSlotKeys().contains("result"));
	}

	@Test
	public void testCommandTarget() throws Exception {
		String xml = "<job><commands currentstep=\"%s\"><command id=\"a\"/><command id=\"b\"/><check/></commands></job>";
		Assert.assertEquals("commands", RMICommandHelper.getTarget(CXmlUtil.parse(String.format(xml, ""))).getLocalName());
		Assert.assertEquals("a", RMICommandHelper.getTarget(CXmlUtil.parse(String.format(xml, "0"))).getAttr("id"));
		Assert.assertEquals("b", RMICommandHelper.getTarget(CXmlUtil.parse(String.format(xml, "1"))).getAttr("id"));
		Assert.assertEquals("check", RMICommandHelper.getTarget(CXmlUtil.parse(String.format(xml, "check"))).getLocalName());
		Assert.assertNull(RMICommandHelper.getTarget(CXmlUtil.parse("<job/>")));
	}
}
