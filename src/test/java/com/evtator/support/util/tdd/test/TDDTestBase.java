/*
 * Gives each test a fresh MockupContainer with user 141 and German locale, and destroys it after
 * the test.
 */
package com.evtator.support.util.tdd.test;

import com.evtator.support.util.tdd.container.Container;
import com.evtator.support.util.tdd.container.impl.SimpleContext;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;

public class TDDTestBase {
	protected Container container = null;

	@Before
	public void setUp() throws Exception {
		MockupContainer container = new MockupContainer();
		// The context must be set before init, which then initialises the repository.
		container.setContext(new SimpleContext(141, new Locale("de")));
		container.init();

		this.container = container;
	}

	@After
	public void tearDown() throws Exception {
		MockupContainer mcontainer = (MockupContainer)container;
		mcontainer.destroy();
	}
}
