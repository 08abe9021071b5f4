/*
 * Stand-in for the hosting server's ServiceLocator (the host program is not part of this
 * library, and nothing in it calls ServiceLocator.setServiceLocator). It serves the services of
 * the library's ServiceRegistry in this JVM: a pool of executor threads, the server name,
 * temporary files, and a loopback for calls to other servers, whose services are registered in
 * the same registry under their own server name (see runAs).
 */
package com.evtator.support.service;

import com.evtator.support.io.FileLocator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Use: {@code LocalServiceLocator.install()} once (it is idempotent), then register a static
 * service with {@code LocalServiceLocator.registerStatic(CacheService.class, impl)}; from then on
 * {@code ServiceLocator.getStaticService(CacheService.class)} returns a proxy to it.
 */
public class LocalServiceLocator extends ServiceLocator {

	/** Name of the server this JVM plays. */
	public static final String SERVER_NAME = "localhost";

	/** File system name of the locators handed out by createFileLocator. */
	public static final String TEMP_FS = "temp";

	private final String serverName;
	private final ThreadLocal<String> currentServer = new ThreadLocal<String>();
	private final Set<String> peers = ConcurrentHashMap.newKeySet();
	private final ThreadPoolExecutor executor;
	private final ScheduledThreadPoolExecutor scheduledExecutor;
	private final File tempDir;

	/** A pool thread; ServiceHandlerSync runs calls made on it directly. */
	static class ExecutorThread extends Thread implements ServiceLocator.ExecutorThread {
		ExecutorThread(Runnable r, String name) {
			super(r, name);
			setDaemon(true);
		}
	}

	public LocalServiceLocator(String serverName) {
		this.serverName = serverName;
		final AtomicInteger count = new AtomicInteger();
		ThreadFactory tf = r -> new ExecutorThread(r, "service-" + count.incrementAndGet());
		executor = new ThreadPoolExecutor(16, 16, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), tf);
		executor.allowCoreThreadTimeOut(true);
		scheduledExecutor = new ScheduledThreadPoolExecutor(2, tf);
		tempDir = new File(System.getProperty("java.io.tmpdir"), "evtator-" + serverName);
		tempDir.mkdirs();
	}

	/**
	 * Sets a locator for {@link #SERVER_NAME} unless one is set already, and returns the one set.
	 */
	public static synchronized ServiceLocator install() {
		if (getInstanceUnchecked() == null) {
			setServiceLocator(new LocalServiceLocator(SERVER_NAME));
		}
		return getInstance();
	}

	/**
	 * Registers and starts a static service of this server, as the host does at start-up: it gets
	 * its reference and an empty configuration, is opened and started, and is then available.
	 */
	public static <T extends StaticService> StaticServiceRef registerStatic(Class<T> c, T service) throws Exception {
		install();
		StaticServiceRef ssr = new StaticServiceRef(new ServiceKey(c, getServerName()), service, null, -1, c.getSimpleName());
		service.setStaticServiceRef(ssr);
		service.setServiceConfig(new ServiceConfig() {});
		service.open();
		ServiceRegistry.register(ssr);
		ServiceRegistry.registerStaticServiceRef(ssr);
		service.start();
		ssr.setState(StaticService.State.AVAILABLE);
		return ssr;
	}

	/**
	 * Runs code as the server {@code peer} in this JVM: what it registers gets that server name,
	 * and calls to services of that name come back here through a serialized round trip.
	 */
	public <T> T runAs(String peer, Callable<T> code) throws Exception {
		peers.add(peer);
		String old = currentServer.get();
		currentServer.set(peer);
		try {
			return code.call();
		}
		finally {
			currentServer.set(old);
		}
	}

	@Override
	public ThreadPoolExecutor getExecutorIntern() {
		return executor;
	}

	@Override
	public ScheduledThreadPoolExecutor getScheduledExecutorIntern() {
		return scheduledExecutor;
	}

	@Override
	public String getServerNameIntern() {
		String name = currentServer.get();
		return name != null ? name : serverName;
	}

	/**
	 * Delivers the call to a server played in this JVM, both ways serialized as on a wire.
	 */
	@Override
	public SerializableResult remoteCallIntern(final SerializableArgs callArg) throws IOException {
		String target = callArg.serviceKey.serverName;
		if (!peers.contains(target) && !serverName.equals(target)) {
			throw new ServiceException(ServiceException.KEY_NO_REMOTESERVICE, target);
		}
		final byte[] request = serialize(callArg);
		try {
			byte[] response = runAs(target, () -> serialize(ServiceHandlerRemote.serviceInvocation(deserialize(request))));
			return (SerializableResult) deserialize(response);
		}
		catch (IOException | RuntimeException e) {
			throw e;
		}
		catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static byte[] serialize(Object o) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bout)) {
			out.writeObject(o);
		}
		return bout.toByteArray();
	}

	private static Object deserialize(byte[] data) throws IOException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			return in.readObject();
		}
		catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}

	@Override
	public FileLocator createFileLocator(String spoolname, String extension) throws IOException {
		return createFileLocator(null, spoolname, extension);
	}

	@Override
	public FileLocator createFileLocator(String directory, String prefix, String suffix) throws IOException {
		File dir = directory != null ? new File(tempDir, directory) : tempDir;
		dir.mkdirs();
		File f = File.createTempFile(prefix.length() < 3 ? prefix + "___" : prefix, suffix, dir);
		String relURL = tempDir.toURI().relativize(f.toURI()).getPath();
		return new FileLocator(getServerNameIntern(), TEMP_FS, null, relURL, FileLocator.STANDARD_FILE);
	}

	@Override
	public InputStream getInputStreamIntern(FileLocator fileLocator, int compressIn, int buffersize) throws IOException {
		return new FileInputStream(new File(tempDir, fileLocator.getRelURL()));
	}

	@Override
	public OutputStream getOutputStreamIntern(FileLocator fileLocator, int compressOut, boolean doFlush, long readBufferMaxSize) throws IOException {
		return new FileOutputStream(new File(tempDir, fileLocator.getRelURL()));
	}
}
