package com.evtator.support.rmi.test;

import com.evtator.server.rmi.LocalRMIServer;
import com.evtator.server.rmi.RMIGSSLogin;
import com.evtator.server.rmi.RMIPortRangeSF;
import com.evtator.server.rmi.RMIServer;
import com.evtator.server.rmi.RMIServerException;
import com.evtator.server.rmi.RMIServerUtil;
import com.evtator.support.rmi.PasswordRuleViolatedException;
import com.evtator.support.rmi.RMIInputStream;
import com.evtator.support.rmi.RMIInputStreamImpl;
import com.evtator.support.rmi.RMIOutputStream;
import com.evtator.support.rmi.RMIOutputStreamImpl;
import com.evtator.support.rmi.RMIResultFactory;
import com.evtator.support.rmi.RMIUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.rmi.MarshalledObject;
import java.rmi.Remote;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.ietf.jgss.GSSException;
import org.junit.Assert;
import org.junit.Test;

/**
 * Remote streams, bulk pipes and inline results over loopback RMI, digests, password rules and
 * the Kerberos login up to its server call.
 */
public class RMIStreamTest {

	static final RMIPortRangeSF SF = new RMIPortRangeSF(null, null, 0, 0, 0, 0, LocalRMIServer.HOST);

	/** Sends an object as RMI does: exported objects travel as their stubs. */
	static <T> T wire(T o) throws Exception {
		return new MarshalledObject<T>(o).get();
	}

	static byte[] data(int n) {
		byte[] b = new byte[n];
		new Random(n).nextBytes(b);
		return b;
	}

	@Test
	public void testRemoteStreams() throws Exception {
		byte[] data = data(300000);
		RMIInputStreamImpl source = new RMIInputStreamImpl(0, SF, SF, new ByteArrayInputStream(data), 0, true);
		// the short constructors export on an anonymous port
		RMIInputStreamImpl pipeSource = new RMIInputStreamImpl(new ByteArrayInputStream(data), 0, true);
		ByteArrayOutputStream target = new ByteArrayOutputStream();
		RMIOutputStreamImpl sink = new RMIOutputStreamImpl(target, 0, false);
		try {
			RMIInputStream in = wire(source.getInputStream());
			Assert.assertArrayEquals(data, in.readAllBytes());
			in.close();

			// bulk transfer through a pipe
			in = wire(pipeSource.getInputStream());
			ByteArrayOutputStream piped = new ByteArrayOutputStream();
			in.transfer(piped, 0, null);
			Assert.assertArrayEquals(data, piped.toByteArray());

			RMIOutputStream out = wire(sink.getOutputStream());
			out.write(data, 0, 1000);
			out.write(data, 1000, data.length - 1000);
			out.close();
			Assert.assertArrayEquals(data, target.toByteArray());
		} finally {
			for (Remote r : new Remote[] { source, pipeSource, sink }) {
				UnicastRemoteObject.unexportObject(r, true);
			}
		}
	}

	@Test
	public void testResultFactory() throws Exception {
		byte[] data = data(100000);
		AtomicReference<byte[]> got = new AtomicReference<byte[]>();
		AtomicReference<Map<String, String>> headers = new AtomicReference<Map<String, String>>();
		RMIResultFactory output = RMIResultFactory.forOutput((h, in) -> {
			headers.set(h);
			got.set(in.readAllBytes());
			in.close();
		});
		RMIResultFactory input = RMIResultFactory.forInput(output.getKey(), out -> {
			out.write(data);
			out.close();
		});
		input.setCompressionLevel(9);
		input.putHeaderFields(Collections.singletonMap("Content-Type", "application/octet-stream"));
		wire(input);
		Assert.assertArrayEquals(data, got.get());
		Assert.assertEquals("application/octet-stream", headers.get().get("Content-Type"));
		// the registration is used up
		try {
			wire(input);
			Assert.fail();
		} catch (IOException e) {
			Assert.assertTrue(e.getMessage().startsWith("unregistered Output"));
		}
	}

	@Test
	public void testDigestAndPasswordRules() throws Exception {
		Assert.assertEquals("900150983cd24fb0d6963f7d28e17f72", RMIUtil.digestToString(RMIUtil.getDigest("abc")));
		Assert.assertArrayEquals(RMIUtil.getDigest("abc"), RMIUtil.stringToDigest("900150983cd24fb0d6963f7d28e17f72"));

		LocalRMIServer server = LocalRMIServer.start(0);
		try {
			server.setPasswordRulesXml("<password-rules text=\"Rule: \"><password-rule regex=\".{8,}\" text=\"eight characters\"/></password-rules>");
			RMIServer rmi = RMIServerUtil.lookupServer("rmi://localhost:" + server.getPort() + "/");
			byte[] rules = rmi.getPasswordRulesXml();
			RMIUtil.checkPasswordRules(rules, "long enough".toCharArray(), "old".toCharArray(), Locale.ENGLISH);
			try {
				RMIUtil.checkPasswordRules(rules, "short".toCharArray(), "old".toCharArray(), Locale.ENGLISH);
				Assert.fail();
			} catch (PasswordRuleViolatedException e) {
				Assert.assertEquals("Rule: eight characters", e.getMessage());
			}
			try {
				RMIUtil.checkPasswordRules(rules, new char[0], "old".toCharArray(), Locale.ENGLISH);
				Assert.fail();
			} catch (PasswordRuleViolatedException e) {
				Assert.assertEquals("passwordEmpty", e.getMsgKey());
				Assert.assertEquals("The new password must not be empty.", e.getMessage());
			}
			// first password: there is no old one
			try {
				RMIUtil.checkPasswordRules(rules, new char[0], null, Locale.ENGLISH);
				Assert.fail();
			} catch (PasswordRuleViolatedException e) {
				Assert.assertEquals("passwordEmpty", e.getMsgKey());
			}

			// Kerberos login: the server name comes from the server; without a KDC the GSS
			// loop fails on the client before a token is sent.
			try {
				new RMIGSSLogin(rmi.getGSSLogin(), "NTLM");
				Assert.fail();
			} catch (IllegalArgumentException e) {
				// expected
			}
			RMIGSSLogin login = new RMIGSSLogin(rmi.getGSSLogin(), RMIGSSLogin.MECHANISM_KRB50);
			try {
				login.run();
				Assert.fail();
			} catch (GSSException e) {
				// expected
			}
			try {
				rmi.getGSSLogin().getRMIConnection();
				Assert.fail();
			} catch (RMIServerException e) {
				Assert.assertTrue(e.getMessage().startsWith("Login of null refused"));
			}
		} finally {
			server.stop();
		}
	}
}
