package com.evtator.support.jaxrs.test;

import com.evtator.support.jaxrs.EvtatorURLConnection;
import com.evtator.support.jaxrs.URITemplateResolver;
import com.evtator.support.service.LocalServiceLocator;
import com.evtator.support.service.ServiceLocator;
import com.evtator.support.service.test.ServiceTest;
import com.evtator.support.util.DataWrapper;
import com.evtator.support.util.LazyWrapper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.junit.Assert;
import org.junit.Test;

/**
 * Dispatching JAX-RS annotated resources in process, directly and through the URL connection.
 */
public class URITemplateResolverTest {

	@Path("/items")
	public static class Items {
		@GET
		@Path("/{id}")
		@Produces("text/plain")
		public String get(@PathParam("id") int id, @QueryParam("q") @DefaultValue("none") String q) {
			return "item " + (id + 1) + " " + q;
		}

		@HEAD
		@Path("/{id}")
		public String head(@PathParam("id") int id) {
			return "head " + id;
		}

		@POST
		@Path("/new")
		public String post(String body) {
			return "posted " + body;
		}

		@Path("/{id}/parts")
		public Parts parts(@PathParam("id") int id) {
			return new Parts(id);
		}

		@PreDestroy
		void release() {
		}
	}

	public static class Parts {
		final int id;

		Parts(int id) {
			this.id = id;
		}

		@GET
		@Path("/{n}")
		public String part(@PathParam("n") String n) {
			return "part " + n + " of " + id;
		}
	}

	@Path("/echo")
	public static class EchoResource {
		@Resource
		ServiceTest.EchoService echo;

		@GET
		@Path("/{text}")
		public String get(@PathParam("text") String text) throws IOException {
			return echo.echo(text);
		}
	}

	@Test
	public void testServiceInjection() throws Exception {
		LocalServiceLocator.install();
		if (ServiceLocator.getStaticServiceNoEx(ServiceTest.EchoService.class) == null) {
			LocalServiceLocator.registerStatic(ServiceTest.EchoService.class, new ServiceTest.EchoServiceImpl());
		}
		URITemplateResolver resolver = new URITemplateResolver();
		resolver.addRootResource("echo", EchoResource.class);
		Assert.assertEquals("hi in no-context", resolver.invokePath("/echo/hi", GET.class, null).as(String.class));
	}

	@Test
	public void testDispatch() throws Exception {
		URITemplateResolver resolver = new URITemplateResolver();
		resolver.addRootResource("items", Items.class);

		DataWrapper result = resolver.invokePath("/items/41?q=x", GET.class, null);
		Assert.assertEquals("item 42 x", result.as(String.class));
		Assert.assertEquals("text/plain", result.mimetype());
		Assert.assertEquals("item 6 none", resolver.invokePath("/items/5", GET.class, null).as(String.class));
		Assert.assertEquals("head 5", resolver.invokePath("/items/5", HEAD.class, null).as(String.class));
		Assert.assertEquals("posted body", resolver.invokePath("/items/new", POST.class, new LazyWrapper("body")).as(String.class));
		Assert.assertEquals("part a of 7", resolver.invokePath("/items/7/parts/a", GET.class, null).as(String.class));
		try {
			resolver.invokePath("/other/1", GET.class, null);
			Assert.fail();
		} catch (URITemplateResolver.ResolverException e) {
			// expected
		}
	}

	@Test
	public void testUnclosedRegexTemplate() {
		try {
			new URITemplateResolver().getMatchItem("/items/{id: [0-9]+", "/items/1");
			Assert.fail();
		} catch (URITemplateResolver.ResolverException e) {
			// expected
		}
	}

	@Test
	public void testURLConnection() throws Exception {
		URITemplateResolver resolver = new URITemplateResolver();
		resolver.addRootResource("items", Items.class);
		EvtatorURLConnection get = new EvtatorURLConnection(new URL("http://localhost/items/1?q=y"), resolver);
		Assert.assertEquals("item 2 y", new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

		EvtatorURLConnection post = new EvtatorURLConnection(new URL("http://localhost/items/new"), resolver);
		post.setRequestMethod("POST");
		try (ObjectOutputStream out = (ObjectOutputStream) post.getOutputStream()) {
			out.writeObject("data");
		}
		Assert.assertEquals("posted data", new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

		try {
			new EvtatorURLConnection(new URL("http://localhost/items/1/parts/x/y"), resolver).connect();
			Assert.fail();
		} catch (FileNotFoundException | URITemplateResolver.ResolverException e) {
			// expected
		}
	}
}
