package com.evtator.support.service.test;

import com.evtator.support.service.LocalServiceLocator;
import com.evtator.support.service.ProcessServiceUtil;
import com.evtator.support.service.ServerEvent;
import com.evtator.support.service.ServiceCall;
import com.evtator.support.service.ServiceConfig;
import com.evtator.support.service.ServiceContext;
import com.evtator.support.service.ServiceException;
import com.evtator.support.service.ServiceKey;
import com.evtator.support.service.ServiceLocator;
import com.evtator.support.service.ServiceRegistry;
import com.evtator.support.service.StaticService;
import com.evtator.support.service.StaticServiceRef;
import com.evtator.support.service.iterable.RemotableCollection;
import com.evtator.support.service.iterable.RemotableList;
import com.evtator.support.service.iterable.RemotableQueue;
import com.evtator.support.service.iterable.RemoteIterable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The service framework over the stand-in locator: local, asynchronous and remote proxies, remote
 * iteration, the static service lock, events and facility names.
 */
public class ServiceTest {

	public interface EchoService extends StaticService {
		String echo(String s) throws IOException;

		void record(String s);

		RemoteIterable<String> list(int n);

		RemoteIterable<String> queue(int n);
	}

	public static class EchoServiceImpl implements EchoService {
		final CountDownLatch recorded = new CountDownLatch(1);

		public String echo(String s) throws IOException {
			if (s == null) {
				throw new IOException("no text");
			}
			return s + " in " + ServiceContext.getServiceContext().getTransactionName();
		}

		public void record(String s) {
			recorded.countDown();
		}

		public RemoteIterable<String> list(int n) {
			RemotableList<String> list = new RemotableList<String>(10);
			for (int i = 0; i < n; i++) {
				list.add("e" + i);
			}
			return list;
		}

		public RemoteIterable<String> queue(int n) {
			// filled while the caller already reads
			RemotableQueue<String> queue = new RemotableQueue<String>(8);
			new Thread(() -> {
				for (int i = 0; i < n; i++) {
					queue.add("q" + i);
				}
				queue.close();
			}).start();
			return queue;
		}

		public void setStaticServiceRef(StaticServiceRef staticServiceRef) {}
		public void setServiceConfig(ServiceConfig serviceConfig) {}
		public void open() {}
		public void start() {}
		public void stop() {}
		public void close() {}
		public void closeForce() {}
		public void restart(ServiceConfig serviceConfig) {}
		public boolean isAvailable() { return true; }
		public boolean isAvailable(String serviceType) { return true; }
	}

	static EchoServiceImpl local = new EchoServiceImpl();

	@BeforeClass
	public static void setUp() throws Exception {
		LocalServiceLocator.registerStatic(EchoService.class, local);
		((LocalServiceLocator) ServiceLocator.getInstance()).runAs("peer",
			() -> LocalServiceLocator.registerStatic(EchoService.class, new EchoServiceImpl()));
	}

	@Test
	public void testLocalProxies() throws Exception {
		EchoService service = ServiceLocator.getStaticService(EchoService.class);
		ServiceContext.enter(new ServiceContext("ta1"));
		try {
			// the call runs on the executor, inside the caller's context
			Assert.assertEquals("x in ta1", service.echo("x"));
			try {
				service.echo(null);
				Assert.fail();
			} catch (IOException e) {
				Assert.assertEquals("no text", e.getMessage());
			}
		} finally {
			ServiceContext.exit();
		}

		ServiceLocator.getStaticServiceAsync(EchoService.class).record("a");
		Assert.assertTrue(local.recorded.await(5, TimeUnit.SECONDS));
		// finished calls leave the registry
		for (int i = 0; i < 100 && !ServiceRegistry.getServiceRefs(ServiceCall.class).isEmpty(); i++) {
			Thread.sleep(20);
		}
		Assert.assertTrue(ServiceRegistry.getServiceRefs(ServiceCall.class).isEmpty());

		try {
			ServiceLocator.getRemoteStaticService(EchoService.class, "unknown").echo("x");
			Assert.fail();
		} catch (ServiceException e) {
			Assert.assertEquals(ServiceException.KEY_NO_REMOTESERVICE, e.getKey());
		}
	}

	@Test
	public void testRemoteCallAndIteration() throws Exception {
		EchoService remote = ServiceLocator.getRemoteStaticService(EchoService.class, "peer");
		ServiceContext.enter(new ServiceContext("ta2"));
		try {
			Assert.assertEquals("y in ta2", remote.echo("y"));
			try {
				remote.echo(null);
				Assert.fail();
			} catch (IOException e) {
				Assert.assertEquals("no text", e.getMessage());
			}
		} finally {
			ServiceContext.exit();
		}

		// 25 elements come back in blocks of 10 through the iterator service of the peer
		List<String> got = new ArrayList<String>();
		for (String s : remote.list(25)) {
			got.add(s);
		}
		Assert.assertEquals(25, got.size());
		Assert.assertEquals("e24", got.get(24));

		got.clear();
		for (String s : remote.queue(30)) {
			got.add(s);
		}
		Assert.assertEquals(30, got.size());
		Assert.assertEquals("q29", got.get(29));
	}

	@Test
	public void testDestroyedQueueHasNoNext() {
		RemotableQueue<String> queue = new RemotableQueue<String>(8);
		queue.add("a");
		queue.close();
		queue.destroy();
		Assert.assertEquals(RemotableCollection.HasNext.FALSE, queue.hasNext());
	}

	@Test
	public void testAccessLimit() throws Exception {
		StaticServiceRef ssr = new StaticServiceRef(new ServiceKey(EchoService.class, "localhost", "limited"), new EchoServiceImpl(), null, 1, "limited");
		ssr.checkDependences(null);
		ssr.setState(StaticService.State.AVAILABLE);
		int attr = StaticServiceRef.CHECK_AVAILABLILITY | StaticServiceRef.CHECK_ACCESS_COUNT;
		Assert.assertTrue(ssr.tryAcquireSharedNanos(attr, 0));
		Assert.assertFalse(ssr.tryAcquireSharedNanos(attr, 0));
		ssr.releaseShared(attr);
		Assert.assertTrue(ssr.tryAcquireSharedNanos(attr, 0));
		ssr.setState(StaticService.State.UNAVAILABLE);
		Assert.assertFalse(ssr.tryAcquireSharedNanos(StaticServiceRef.CHECK_AVAILABLILITY, 0));
	}

	@Test
	public void testServerEventXml() {
		ServerEvent event = ServerEvent.create("srv", "Target", "changed", "a", null, 3, null);
		ServerEvent back = new ServerEvent(event.getEventXml(), "other");
		Assert.assertEquals(event, back);
		Assert.assertEquals(3, back.getParamInt(2, -1));
		Assert.assertNull(back.getParam(1));
	}

	@Test
	public void testFacilityNames() {
		Assert.assertArrayEquals(new String[] { "Adobe InDesign CS 5.5 (7.5)", "Adobe InDesign CC 2014 (10.0)", "Quark XPress 9", "Ghostscript" },
			ProcessServiceUtil.getNamesForServiceFacilities(new String[] { "indesign-7.5", "indesign-10.0", "quark-xpress9", "ghostscript-9" }));
	}
}
