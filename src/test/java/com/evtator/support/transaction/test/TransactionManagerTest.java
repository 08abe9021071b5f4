package com.evtator.support.transaction.test;

import com.evtator.support.transaction.RollbackException;
import com.evtator.support.transaction.TransactionManager;
import com.evtator.support.transaction.TransactionManagerImpl;
import com.evtator.support.transaction.TransactionResourceImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class TransactionManagerTest {

	private final List<String> calls = new ArrayList<String>();

	private class Resource extends TransactionResourceImpl {
		private final String name;
		private final String failIn;

		Resource(String name, String failIn) {
			this.name = name;
			this.failIn = failIn;
		}

		private void call(String phase) throws Exception {
			calls.add(name + "." + phase);
			if (phase.equals(failIn)) {
				throw new Exception(phase + " failed");
			}
		}

		@Override
		public void begin() throws Exception {
			call("begin");
		}

		@Override
		public void prepare() throws Exception {
			call("prepare");
		}

		@Override
		public void commit() throws Exception {
			call("commit");
		}

		@Override
		public void rollback() throws Exception {
			call("rollback");
		}

		@Override
		public void cancel() throws Exception {
			call("cancel");
		}

		@Override
		public void afterCompletion(int state, Throwable cause) {
			calls.add(name + ".completed:" + state);
		}
	}

	private static class Manager extends TransactionManagerImpl {
		@Override
		public String getID() {
			return "test";
		}
	}

	@Test
	public void twoPhaseCommitRunsEveryResourceInOrder() throws Exception {
		TransactionManager tm = new Manager();
		tm.enlistResource(new Resource("a", null));
		tm.enlistResource(new Resource("b", null));
		tm.begin();
		tm.prepareStep();
		tm.commitStep();
		Assert.assertEquals("[a.begin, b.begin, a.prepare, b.prepare, a.commit, b.commit, a.completed:9, b.completed:9]", calls.toString());
		Assert.assertEquals(TransactionManager.STATE_INACTIVE, tm.getStatus());
	}

	@Test
	public void failedPrepareRollsBack() throws Exception {
		TransactionManager tm = new Manager();
		tm.enlistResource(new Resource("a", null));
		tm.enlistResource(new Resource("b", "prepare"));
		try {
			tm.commit();
			Assert.fail();
		} catch (RollbackException e) {
			Assert.assertEquals("prepare failed", e.getMessage());
		}
		Assert.assertEquals("[a.prepare, b.prepare, a.rollback, b.rollback, a.completed:11, b.completed:11]", calls.toString());
	}

	@Test
	public void cancelledTransactionRefusesResources() throws Exception {
		TransactionManager tm = new Manager();
		tm.enlistResource(new Resource("a", null));
		tm.cancel();
		Assert.assertEquals(TransactionManager.STATE_CANCELED, tm.getStatus());
		try {
			tm.enlistResource(new Resource("b", null));
			Assert.fail();
		} catch (IllegalArgumentException e) {
			Assert.assertEquals("[a.cancel, a.completed:13, b.cancel]", calls.toString());
		}
	}
}
