package com.evtator.support.util.tdd.test;

import com.evtator.support.util.tdd.container.impl.SimpleContainerBase;
import com.evtator.support.util.tdd.mixable.MixableBase;

import org.junit.Assert;
import org.junit.Test;

public class MixableBaseTest {
	public static class First extends MixableBase<First> {
	}

	public static class Second extends MixableBase<Second> {
	}

	@Test
	public void mixIntoUnattachedMixable() {
		// Never initialised, so the first call creates its 'mixed' through the container.
		First first = new First();
		first.setContainer(new SimpleContainerBase());
		Second second = first.addMixable(Second.class);

		Assert.assertNotNull(second);
		Assert.assertSame(second, first.getMixable(Second.class));
		Assert.assertSame(first, first.getMixable(First.class));
	}
}
