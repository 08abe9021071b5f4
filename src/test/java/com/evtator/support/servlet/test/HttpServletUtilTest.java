package com.evtator.support.servlet.test;

import com.evtator.support.servlet.HttpServletUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Response writing of HttpServletUtil in an embedded Jetty on loopback: cache headers,
 * conditional requests, compression and byte ranges.
 */
public class HttpServletUtilTest {

	static final byte[] TEXT = "0123456789abcdefghij".getBytes(StandardCharsets.US_ASCII);
	static final long MODIFIED = 1700000000000L;

	static Server server;
	static String base;

	@BeforeClass
	public static void startServer() throws Exception {
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				HttpServletUtil.ResponseData data = HttpServletUtil.createResponseData(req, resp)
					.setInputStream(new ByteArrayInputStream(TEXT)).setContentLength(TEXT.length).setContentType("text/plain");
				if (req.getParameter("etag") != null) {
					data.setETag(new byte[] { 0x0a, (byte) 0xff }).setCacheable();
				} else {
					data.setLastModified(MODIFIED + 123);
				}
				data.send();
			}
		}), "/*");
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("localhost");
		connector.setPort(0);
		server.addConnector(connector);
		server.setHandler(context);
		server.start();
		base = "http://localhost:" + connector.getLocalPort() + "/data";
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	static HttpURLConnection get(String query, String header, String value) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + query).openConnection();
		if (header != null) {
			conn.setRequestProperty(header, value);
		}
		return conn;
	}

	@Test
	public void testCacheAndConditional() throws Exception {
		HttpURLConnection conn = get("?etag=1", "Accept-Encoding", "gzip");
		Assert.assertEquals(200, conn.getResponseCode());
		Assert.assertEquals("W/\"0aff\"", conn.getHeaderField("ETag"));
		Assert.assertEquals("private, must-revalidate, max-age=1800", conn.getHeaderField("Cache-Control"));
		Assert.assertEquals("gzip", conn.getHeaderField("Content-Encoding"));
		Assert.assertArrayEquals(TEXT, new GZIPInputStream(conn.getInputStream()).readAllBytes());
		// q=0 refuses gzip, so the other listed encoding is used
		conn = get("", "Accept-Encoding", "gzip;q=0, deflate");
		Assert.assertEquals("deflate", conn.getHeaderField("Content-Encoding"));
		Assert.assertArrayEquals(TEXT, new InflaterInputStream(conn.getInputStream()).readAllBytes());

		Assert.assertEquals(304, get("?etag=1", "If-None-Match", "W/\"0aff\"").getResponseCode());

		conn = get("", null, null);
		Assert.assertEquals("no-store, max-age=0", conn.getHeaderField("Cache-Control"));
		Assert.assertEquals(MODIFIED, conn.getLastModified());
		Assert.assertArrayEquals(TEXT, conn.getInputStream().readAllBytes());
		conn = get("", null, null);
		conn.setIfModifiedSince(MODIFIED);
		Assert.assertEquals(304, conn.getResponseCode());
	}

	@Test
	public void testRanges() throws Exception {
		HttpURLConnection conn = get("", "Range", "bytes=2-5");
		Assert.assertEquals(206, conn.getResponseCode());
		Assert.assertEquals("bytes 2-5/20", conn.getHeaderField("Content-Range"));
		Assert.assertEquals("2345", new String(conn.getInputStream().readAllBytes(), StandardCharsets.US_ASCII));

		conn = get("", "Range", "bytes=0-1,18-");
		Assert.assertEquals(206, conn.getResponseCode());
		Assert.assertTrue(conn.getContentType().startsWith("multipart/byteranges; boundary="));
		String body = new String(conn.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
		Assert.assertTrue(body.contains("Content-Range: bytes 0-1/20\r\n\r\n01"));
		Assert.assertTrue(body.contains("Content-Range: bytes 18-19/20\r\n\r\nij"));
		// a stream serves descending ranges in ascending order, overlapping ones as the whole body
		body = new String(get("", "Range", "bytes=10-11,0-1").getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
		Assert.assertTrue(body.contains("Content-Range: bytes 0-1/20\r\n\r\n01"));
		Assert.assertTrue(body.contains("Content-Range: bytes 10-11/20\r\n\r\nab"));
		conn = get("", "Range", "bytes=0-3,2-5");
		Assert.assertEquals(200, conn.getResponseCode());
		Assert.assertArrayEquals(TEXT, conn.getInputStream().readAllBytes());

		conn = get("", "Range", "bytes=100-200");
		Assert.assertEquals(416, conn.getResponseCode());
		Assert.assertEquals("bytes */20", conn.getHeaderField("Content-Range"));

		Assert.assertEquals("abc", HttpServletUtil.extractToken("Bearer abc"));
		Assert.assertNull(HttpServletUtil.extractToken("Basic abc"));
	}
}
