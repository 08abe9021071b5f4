/*
 * Exercises a change-tracking layer attached to an element tree. It covers recursive attachment,
 * how original and updated attribute values are recorded, the per-node state flags, listener
 * events, and what survives XML export, cloning and Java serialization. Each test builds a small
 * tree with AXml.createElement, put, create and setAttr, then attaches a DXml with attachDXml or
 * attachDXmlTransactional. It then changes the tree only through the AXml API and inspects the
 * outcome through DXml.UpdateValue and the DXml flag getters. Order matters: values written before
 * a transactional attach become the original values, and later writes are recorded as updates. Two
 * static helpers walk a tree to check that every element, or no element, carries a DXml, and an
 * abstract listener counts each event kind.
 */
package com.evtator.support.xml.test;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlEventListener;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.DXml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import junit.framework.TestCase;

/**
 * JUnit 3 style test case: every public void method whose name starts with "test" is run by
 * reflection, and each builds its own tree, so no state is shared between tests.
 */
public class DXmlTest
extends TestCase
{
	public void testAttach()
	{
		// The paths "element1@name" and "element2@name" each create a child element under root and
		// set its name attribute in one call.
		AXml xml = AXml.createElement("root");
		xml.put("element1@name", "Hello");
		xml.put("element2@name", "World");

		// The child nodes are looked up before attaching, so the later checks can compare each
		// node with the data interface it reports after the attach.
		AXml nd1 = xml.find("element1");
		AXml nd2 = xml.find("element2");
		// Precondition: before anything is attached, every node in the tree reports itself as its
		// own data interface, which is what assertIsPlainCXml checks.
		assertIsPlainCXml(xml);
		// Attaching only at the root is expected to reach the child elements too; the following
		// asserts check both children, not just the root.
		DXml dxml = DXml.attachDXml(xml);

		assertSame("CXmlDataInterface not attached", dxml, xml.getDataInterface());
		// A plain node returns itself from getDataInterface, so a result that differs from nd1
		// shows the child received its own interface during the root attach.
		assertNotSame("CXmlDataInterface not attached recursive", nd1, xml.find("element1").getDataInterface());
		assertTrue("CXmlDataInterface not of type DXml", nd1.getDataInterface() instanceof DXml);
		assertNotSame("CXmlDataInterface not attached recursive", nd2, xml.find("element2").getDataInterface());
		assertTrue("CXmlDataInterface not of type DXml", nd2.getDataInterface() instanceof DXml);

		// The catch handles only IllegalStateException, which the helper throws. If the helper
		// passed, the AssertionFailedError raised by fail would not be caught and the test would
		// fail.
		try
		{
			assertIsPlainCXml(xml);
			fail("should no longer be a plain CXml");
		}
		catch(IllegalStateException ex)
		{
			// ok
		}
	}

	/**
	 * A plain, non-transactional attach on a fresh element is expected to leave all six state
	 * flags false.
	 */
	public void testPlainFlags()
	{
		AXml xml = AXml.createElement("root");
		DXml dxml = DXml.attachDXml(xml);

		assertFalse("should not be an alias", dxml.isAlias());
		assertFalse("should not be deleted", dxml.isDeleted());
		assertFalse("should not be modified", dxml.isModified());
		assertFalse("should not be new", dxml.isNew());
		assertFalse("should not be persistent", dxml.isPersistent());
		assertFalse("should not be transactional", dxml.isTransactional());
	}

	/**
	 * Missing attributes must read as null both before and after the tree is switched to
	 * transactional mode. The transactional switch changes how stored values are wrapped, not
	 * whether absent ones appear.
	 */
	public void testReadNonExistentAttribute()
	{
		AXml xml = AXml.createElement("root");
		xml.put("@name", "Hello");
		DXml dxml = DXml.attachDXml(xml);
		assertNull("attribute should not exist", xml.getAttrObject("unknown"));
		assertNull("attribute should not exist", xml.getAttr("unknown"));
		assertNull("attribute should not exist", dxml.xml().getAttrObject("unknown"));

		// Switching on the whole tree after attaching, rather than attaching transactionally, must
		// not create tracking entries for attributes that were never written.
		dxml.setTransactionalRecursive(true);
		assertNull("attribute should not exist", xml.getAttrObject("unknown"));
		assertNull("attribute should not exist", xml.getAttr("unknown"));
		assertNull("attribute should not exist", dxml.xml().getAttrObject("unknown"));
		// cast yields null here because no data object exists for the name, so there is nothing to
		// cast.
		assertNull("attribute should not exist", DXml.UpdateValue.cast(dxml.xml().getDataAttr("unknown")));
	}

	/**
	 * In non-transactional mode a write simply replaces the stored value. No UpdateValue wraps it,
	 * and the node is not flagged as modified.
	 */
	public void testUpdateNonTransactional()
	{
		AXml xml = AXml.createElement("root");
		xml.put("@name", "Hello");
		DXml dxml = DXml.attachDXml(xml);
		assertEquals("Hello", dxml.xml().getAttrObject("name"));

		xml.setAttr("name", "New");
		Object value = dxml.xml().getAttrObject("name");
		assertTrue("should be String", value instanceof String);
		assertEquals("wrong update value", "New", value);
		// assertSame checks that both read paths hand back the very String that was stored, with
		// no wrapper or copy in between.
		assertSame("wrong update value", xml.getAttr("name"), value);
		assertFalse("wrong state", dxml.isModified());
	}

	/**
	 * Checks an update after a transactional attach. The tracker must keep the value seen at
	 * attach time as orgVal, while plain reads return the new value.
	 */
	public void testUpdateTransactional()
	{
		AXml xml = AXml.createElement("root");
		xml.put("@name", "Hello");
		DXml dxml = DXml.attachDXmlTransactional(xml);
		assertFalse("wrong state", dxml.isModified());

		Object value = dxml.xml().getAttrObject("name");
		assertTrue("should be String", value instanceof String);
		assertEquals("wrong value", "Hello", value);
		// as builds an UpdateValue view even for an untouched attribute: orgVal holds "Hello" and
		// newVal and newFct stay null, while getValue and toString fall back to the original.
		DXml.UpdateValue updateValue = DXml.UpdateValue.as(dxml.xml().getDataAttr("name"));
		assertNotNull("updateValue is null", updateValue);
		assertEquals("wrong value", "Hello", updateValue.toString());
		assertEquals("wrong value", "Hello", updateValue.getValue());
		assertEquals("wrong orgVal", "Hello", updateValue.getOrgVal());
		assertEquals("wrong newVal", null, updateValue.getNewVal());
		assertEquals("wrong newFct", null, updateValue.getNewFct());

		// The first write after a transactional attach is where tracking starts. From here orgVal
		// stays "Hello" and newVal becomes "New".
		xml.setAttr("name", "New");
		String stringVal = xml.getAttr("name");
		assertEquals("wrong update value", "New", stringVal);

		value = dxml.xml().getAttrObject("name");
		assertTrue("should be String", value instanceof String);
		assertEquals("wrong value", "New", value);
		updateValue = DXml.UpdateValue.as(dxml.xml().getDataAttr("name"));
		assertNotNull("updateValue is null", updateValue);
		assertEquals("wrong update value", "New", updateValue.toString());
		assertEquals("wrong update value", "New", updateValue.getValue());
		assertEquals("wrong orgVal", "Hello", updateValue.getOrgVal());
		assertEquals("wrong newVal", "New", updateValue.getNewVal());
		assertEquals("wrong newFct", null, updateValue.getNewFct());
		// A real change flips isModified, while isPersistent stays false because nothing here
		// marks the node as stored.
		assertTrue("wrong state", dxml.isModified());
		assertTrue("wrong state", !dxml.isPersistent());
	}

	/**
	 * Creating an attribute that did not exist at attach time gives an UpdateValue with a null
	 * orgVal and the written value as newVal.
	 */
	public void testUpdateNonExistentAttribute()
	{
		AXml xml = AXml.createElement("root");
		DXml dxml = DXml.attachDXmlTransactional(xml);

		xml.setAttr("name", "New");

		String stringVal = xml.getAttr("name");
		assertEquals("wrong update value", "New", stringVal);

		DXml.UpdateValue updateValue = DXml.UpdateValue.as(dxml.xml().getDataAttr("name"));
		assertNotNull("updateValue is null", updateValue);
		assertEquals("wrong update value", "New", updateValue.toString());
		assertEquals("wrong update value", "New", updateValue.getValue());
		assertEquals("wrong orgVal", null, updateValue.getOrgVal());
		assertEquals("wrong newVal", "New", updateValue.getNewVal());
		assertEquals("wrong newFct", null, updateValue.getNewFct());
	}

	/**
	 * Covers the three cases side by side: value1 untouched, value2 changed and value3 deleted by
	 * writing null, all with the same original "test".
	 */
	public void testUpdateValueAccessorMethods()
	{
		AXml xml = AXml.createElement("root");
		String orgVal = "test";
		String newVal = "new test";
		xml.setAttr("value1", orgVal);
		xml.setAttr("value2", orgVal);
		xml.setAttr("value3", orgVal);
		DXml dxml = DXml.attachDXmlTransactional(xml);

		xml.setAttr("value2", newVal);
		xml.setAttr("value3", null);

		// The static getOrgVal accepts the raw data object, so it works whether the slot holds a
		// plain value or an UpdateValue; all three attributes report the attach-time value.
		assertEquals("wrong orgVal", orgVal, DXml.UpdateValue.getOrgVal(dxml.xml().getDataAttr("value1")));
		assertEquals("wrong orgVal", orgVal, DXml.UpdateValue.getOrgVal(dxml.xml().getDataAttr("value2")));
		assertEquals("wrong orgVal", orgVal, DXml.UpdateValue.getOrgVal(dxml.xml().getDataAttr("value3")));

		// getUpdVal distinguishes the cases: null for an untouched attribute, the new value for a
		// changed one, and a FctValue carrying "$NULL" for a deleted one.
		assertEquals("wrong update value", null, DXml.UpdateValue.getUpdVal(dxml.xml().getDataAttr("value1")));
		assertEquals("wrong update valuel", newVal, DXml.UpdateValue.getUpdVal(dxml.xml().getDataAttr("value2")));
		assertEquals("wrong update value", new DXml.FctValue("$NULL"), DXml.UpdateValue.getUpdVal(dxml.xml().getDataAttr("value3")));

		// cast returns null when the stored data is the plain value rather than an UpdateValue,
		// which is the case for the untouched value1.
		DXml.UpdateValue updateValue = DXml.UpdateValue.cast(dxml.xml().getDataAttr("value1"));
		assertNull("value1 must not be updated", updateValue);

		// as, unlike cast, wraps a plain value in a fresh UpdateValue, so callers get an object
		// here even when nothing changed.
		updateValue = DXml.UpdateValue.as(dxml.xml().getDataAttr("value1"));
		assertNotNull("updateValue should be created", updateValue);
		assertEquals("wrong orgVal", orgVal, updateValue.getOrgVal());

		updateValue = DXml.UpdateValue.as(dxml.xml().getDataAttr("value2"));
		assertEquals("wrong orgVal", orgVal, updateValue.getOrgVal());
		assertEquals("wrong newVal", newVal, updateValue.getNewVal());
		assertEquals("wrong newFct", null, updateValue.getNewFct());

		// A delete is expected to be recorded as a function rather than a value: newVal is null
		// and newFct is "$NULL".
		updateValue = DXml.UpdateValue.as(dxml.xml().getDataAttr("value3"));
		assertEquals("wrong orgVal", orgVal, updateValue.getOrgVal());
		assertEquals("wrong newVal", null, updateValue.getNewVal());
		assertEquals("wrong newFct", "$NULL", updateValue.getNewFct());
	}

	public void testUpdateInteger()
	{
		AXml xml = AXml.createElement("root");
		// The int literal is stored as a boxed Integer, so orgVal keeps Integer as its class
		// rather than String.
		xml.setAttr("int", 100);
		DXml dxml = DXml.attachDXmlTransactional(xml);

		Integer updateInt = 200;
		xml.setAttr("int", updateInt);

		Object value = dxml.xml().getAttrObject("int");
		// assertSame shows that the read returns the same Integer instance that was written, so no
		// conversion happens on the way through the tracker.
		assertSame("wrong update value instance", updateInt, value);
		DXml.UpdateValue updateValue = DXml.UpdateValue.as(dxml.xml().getDataAttr("int"));
		assertTrue("wrong orgVal class", updateValue.getOrgVal() instanceof Integer);
		assertTrue("wrong newVal class", updateValue.getNewVal() instanceof Integer);
		assertTrue("wrong update value class", updateValue.getValue() instanceof Integer);
		assertEquals("wrong orgVal", (Integer) 100, updateValue.getOrgVal());
		assertEquals("wrong newVal", (Integer) 200, updateValue.getNewVal());
		assertEquals("wrong newFct", null, updateValue.getNewFct());
		// toString formats the current value, so the Integer 200 comes back as "200", while
		// getValue keeps the Integer type.
		assertEquals("wrong update value", "200", updateValue.toString());
		assertEquals("wrong update value", (Integer) 200, updateValue.getValue());
	}

	/**
	 * Here the original is the String "100" and the update is an Integer. Each is kept with its
	 * own class, and orgVal is not converted to match the new type.
	 */
	public void testUpdateInteger2()
	{
		AXml xml = AXml.createElement("root");
		xml.setAttr("int", "100");
		DXml dxml = DXml.attachDXmlTransactional(xml);

		Integer updateInt = 200;
		xml.setAttr("int", updateInt);

		Object value = dxml.xml().getAttrObject("int");
		assertSame("wrong update value instance", updateInt, value);
		DXml.UpdateValue updateValue = DXml.UpdateValue.as(dxml.xml().getDataAttr("int"));
		assertTrue("wrong orgVal class", updateValue.getOrgVal() instanceof String);
		assertTrue("wrong newVal class", updateValue.getNewVal() instanceof Integer);
		assertTrue("wrong update value class", updateValue.getValue() instanceof Integer);
		assertEquals("wrong orgVal", "100", updateValue.getOrgVal());
		assertEquals("wrong newVal", (Integer) 200, updateValue.getNewVal());
		assertEquals("wrong newFct", null, updateValue.getNewFct());
		assertEquals("wrong update value", "200", updateValue.toString());
		assertEquals("wrong update value", (Integer) 200, updateValue.getValue());
	}

	/**
	 * Checks what plain reads return after transactional mode is turned off again while an update
	 * is still pending.
	 */
	public void testUpdateTransactionalAndReadNonTransactional()
	{
		AXml xml = AXml.createElement("root");
		xml.setAttr("value", 100);
		DXml dxml = DXml.attachDXmlTransactional(xml);

		xml.setAttr("value", 200);
		// setTransactionalRecursive(false) after the write of 200 switches the mode off for the
		// whole tree without throwing away the recorded update.
		dxml.setTransactionalRecursive(false);

		// With transactions off, a plain read returns the original 100, even though the
		// UpdateValue still holds 200 as newVal.
		assertEquals("original value should be returned", (Integer) 100, xml.getAttrObject("value"));
		DXml.UpdateValue updateValue = DXml.UpdateValue.as(dxml.xml().getDataAttr("value"));
		assertEquals("wrong orgVal", (Integer) 100, updateValue.getOrgVal());
		assertEquals("wrong newVal", (Integer) 200, updateValue.getNewVal());
		assertEquals("wrong newFct", null, updateValue.getNewFct());

		// The UpdateValue itself still reports the pending update through getValue and toString,
		// unlike the plain attribute read above.
		assertEquals("wrong newFct", (Integer) 200, updateValue.getValue());
		assertEquals("wrong newFct", "200", updateValue.toString());
	}

	/**
	 * Unlike the recursive variant, this switches off only the root's own flag with
	 * setTransactional(false), then writes again.
	 */
	public void testUpdateTransactionalAndUpdateNonTransactional()
	{
		AXml xml = AXml.createElement("root");
		xml.setAttr("value", 100);
		DXml dxml = DXml.attachDXmlTransactional(xml);

		xml.setAttr("value", 200);
		dxml.setTransactional(false);
		// Expected outcome: the non-transactional write of 300 replaces the original outright.
		// orgVal becomes 300, newVal is null, and the pending 200 is dropped.
		xml.setAttr("value", 300);

		assertEquals("wrong original value", (Integer) 300, xml.getAttrObject("value"));
		DXml.UpdateValue updateValue = DXml.UpdateValue.as(dxml.xml().getDataAttr("value"));
		assertEquals("wrong orgVal", (Integer) 300, updateValue.getOrgVal());
		assertEquals("wrong newVal", null, updateValue.getNewVal());
		assertEquals("wrong newFct", null, updateValue.getNewFct());
	}

	/**
	 * Two updates in a row: orgVal must stay at the attach-time "100" and not be replaced by the
	 * intermediate 200, while newVal follows the latest write.
	 */
	public void testUpdateTwice()
	{
		AXml xml = AXml.createElement("root");
		xml.setAttr("value", "100");
		DXml dxml = DXml.attachDXmlTransactional(xml);

		xml.setAttr("value", 200);
		xml.setAttr("value", 300);
		Object value = xml.getAttrObject("value");
		assertEquals("wrong update value", (Integer) 300, value);
		DXml.UpdateValue updateValue = DXml.UpdateValue.as(dxml.xml().getDataAttr("value"));
		assertEquals("wrong orgVal", "100", updateValue.getOrgVal());
		assertEquals("wrong newVal", (Integer) 300, updateValue.getNewVal());
		assertEquals("wrong newFct", null, updateValue.getNewFct());
		assertEquals("wrong update value", (Integer) 300, updateValue.getValue());
	}

	/**
	 * Writing null after a transactional attach marks a deletion. Plain reads through both
	 * getAttrObject and getAttr return null, but the original is still kept.
	 */
	public void testDeleteAttr()
	{
		AXml xml = AXml.createElement("root");
		xml.setAttr("value", 100);
		DXml dxml = DXml.attachDXmlTransactional(xml);

		xml.setAttr("value", null);
		Object value = xml.getAttrObject("value");
		assertNull("attribute not deleted", value);
		value = xml.getAttr("value");
		assertNull("attribute not deleted", value);

		// For a deleted attribute the UpdateValue carries orgVal 100, a null newVal and newFct
		// "$NULL", and getValue and toString both yield null.
		DXml.UpdateValue updateValue = DXml.UpdateValue.as(dxml.xml().getDataAttr("value"));
		assertEquals("wrong orgVal", (Integer) 100, updateValue.getOrgVal());
		assertEquals("wrong newVal", null, updateValue.getNewVal());
		assertEquals("wrong newFct", "$NULL", updateValue.getNewFct());
		assertEquals("wrong update value", null, updateValue.getValue());
		assertEquals("wrong update value", null, updateValue.toString());
	}

	/**
	 * Setting the "$NULL" function directly is expected to have the same effect as writing null:
	 * reads return null and the UpdateValue records the deletion.
	 */
	public void testSetNullFct()
	{
		AXml xml = AXml.createElement("root");
		xml.setAttr("value", 100);
		DXml dxml = DXml.attachDXmlTransactional(xml);

		dxml.setAttributeFunct("value", "$NULL");
		Object value = xml.getAttrObject("value");
		assertNull("attribute not deleted", value);

		DXml.UpdateValue updateValue = DXml.UpdateValue.as(dxml.xml().getDataAttr("value"));
		assertEquals("wrong orgVal", (Integer) 100, updateValue.getOrgVal());
		assertEquals("wrong newVal", null, updateValue.getNewVal());
		assertEquals("wrong newFct", "$NULL", updateValue.getNewFct());
	}

	public void testUpdateAndDeleteAttr()
	{
		AXml xml = AXml.createElement("root");
		xml.setAttr("value", 100);
		DXml dxml = DXml.attachDXmlTransactional(xml);

		// An update followed by a delete: the deletion replaces the pending 200, so newVal is
		// cleared and newFct becomes "$NULL", while orgVal stays at 100.
		xml.setAttr("value", 200);
		xml.setAttr("value", null);
		Object value = xml.getAttrObject("value");
		assertNull("attribute not deleted", value);

		DXml.UpdateValue updateValue = DXml.UpdateValue.as(dxml.xml().getDataAttr("value"));
		assertEquals("wrong orgVal", (Integer) 100, updateValue.getOrgVal());
		assertEquals("wrong newVal", null, updateValue.getNewVal());
		assertEquals("wrong newFct", "$NULL", updateValue.getNewFct());
	}

	/**
	 * An attribute that is both created and deleted after attach has no original to remember, so
	 * even getDataAttr returns null and no tracking entry is left.
	 */
	public void testCreateAndDeleteAttr()
	{
		AXml xml = AXml.createElement("root");
		DXml.attachDXmlTransactional(xml);

		xml.setAttr("value", 100);
		xml.setAttr("value", null);
		Object value = xml.getAttrObject("value");
		assertNull("attribute not deleted", value);
		value = xml.getDataAttr("value");
		assertNull("attribute not deleted", value);
	}

	public void testUpdateAndResetToOriginalValue()
	{
		AXml xml = AXml.createElement("root");
		xml.setAttr("value", 100);
		DXml dxml = DXml.attachDXmlTransactional(xml);

		// Writing 200 creates an UpdateValue, which cast returns.
		xml.setAttr("value", 200);
		DXml.UpdateValue updateValue = DXml.UpdateValue.cast(dxml.xml().getDataAttr("value"));
		assertNotNull("UpdateValue not set", updateValue);

		// Writing the original value 100 again is expected to drop the UpdateValue, so cast
		// returns null and the plain value 100 is read back; the -1 default of getAttrInt is only
		// used if the attribute were missing.
		xml.setAttr("value", 100);
		updateValue = DXml.UpdateValue.cast(dxml.xml().getDataAttr("value"));
		assertNull("UpdateValue should not be set", updateValue);
		assertEquals("wrong orgVal", 100, xml.getAttrInt("value", -1));
	}

	public void testUpdateWithSameValue()
	{
		AXml xml = AXml.createElement("root");
		xml.setAttr("value", 100);
		DXml.attachDXmlTransactional(xml);

		// Writing an equal value is not a change, so the slot must keep the plain Integer 100 and
		// no UpdateValue may be created.
		xml.setAttr("value", 100);
		Object newValue = xml.getDataAttr("value");
		assertFalse("UpdateValue must not be created", newValue instanceof DXml.UpdateValue);
		assertEquals("wrong value", (Integer) 100, newValue);
	}

	public void testDeleteNotExistentAttribute()
	{
		AXml xml = AXml.createElement("root");
		DXml dxml = DXml.attachDXmlTransactional(xml);

		// Deleting an attribute that never existed must not throw and must not create a tracking
		// entry.
		xml.setAttr("unknown", null);
		// ok, no failure
		Object value = xml.getAttrObject("unknown");
		assertNull("attribute must not exist", value);
		DXml.UpdateValue updateValue = DXml.UpdateValue.cast(dxml.xml().getDataAttr("unknown"));
		assertNull("attribute must not exist", updateValue);

		// Even an explicit "$NULL" function on a missing attribute leaves nothing behind, because
		// there is no original value to delete.
		dxml.setAttributeFunct("unknown", "$NULL");
		updateValue = DXml.UpdateValue.cast(dxml.xml().getDataAttr("unknown"));
		assertNull("attribute must not exist", updateValue);
	}

	public void testStateModified()
	{
		AXml xml = AXml.createElement("root");
		xml.put("@value", 0);
		DXml dxml = DXml.attachDXmlTransactional(xml);

		assertEquals("already modified", false, dxml.isModified());
		// Adding a child element with an attribute through the path "x@y" is expected to leave the
		// root's modified flag unset; only a change to the root's own attribute sets it.
		xml.put("x@y", 100);
		assertEquals("already modified", false, dxml.isModified());
		// Changing the root's own attribute from 0 to 100 sets the modified flag.
		xml.put("@value", 100);
		assertEquals("should be marked as modified", true, dxml.isModified());

		// modified may not be removed!
		xml.put("@value", 0);
		assertEquals("should be marked as modified", true, dxml.isModified());
	}

	/**
	 * setNew(true) after a transactional attach changes how later writes are recorded: in the new
	 * state there is no separate original to protect.
	 */
	public void testStateNew()
	{
		AXml xml = AXml.createElement("root");
		xml.put("@value", 0);
		DXml dxml = DXml.attachDXmlTransactional(xml);

		// set new state after attach
		dxml.setNew(true);

		// In the new state a write lands in orgVal itself: orgVal becomes 100 and newVal stays
		// null.
		xml.put("@value", 100);
		DXml.UpdateValue updateValue = DXml.UpdateValue.as(dxml.xml().getDataAttr("value"));
		assertEquals("wrong orgVal", (Integer) 100, updateValue.getOrgVal());
		assertEquals("newVal should not be set in new state", null, updateValue.getNewVal());
		assertEquals("wrong newFct", null, updateValue.getNewFct());

		// Deleting an attribute of a new node removes the entry entirely rather than recording a
		// "$NULL" function, so cast finds nothing.
		xml.put("@value", null);
		assertNull("attribute not deleted", DXml.UpdateValue.cast(dxml.xml().getDataAttr("value")));

		// check that attribute functions are set correctly
		dxml.setAttributeFunct("value", "test");
		// After the delete, setAttributeFunct with "test" is expected to create an entry again
		// that holds only the function, with orgVal and newVal null.
		updateValue = DXml.UpdateValue.as(dxml.xml().getDataAttr("value"));
		assertEquals("orgVal should be null", null, updateValue.getOrgVal());
		assertEquals("newVal should be null", null, updateValue.getNewVal());
		assertEquals("newFct not set", "test", updateValue.getNewFct());
	}

	public void testDXmlFind()
	{
		AXml xml = AXml.createElement("root");
		// create with the path "a.b" builds both levels before the attach, so the attach has to
		// reach a node two levels down.
		xml.create("a.b");
		DXml dxml = DXml.attachDXml(xml);

		// DXml.find takes the same path syntax as AXml.find and returns the DXml attached to the
		// node that AXml.find returns for that path.
		DXml dxml2 = dxml.find("a.b");
		AXml xml2 = xml.find("a.b");
		assertNotNull("DXml not found", dxml2);
		assertSame("wrong DXml node returned", xml2.getDataInterface(), dxml2);
	}

	/**
	 * A subtree that already has its own transactional DXml is appended to a transactional tree.
	 * Its existing DXml objects are kept, and none of its nodes become new.
	 */
	public void testAttachCXmlFragment()
	{
		AXml xml = AXml.createElement("root");
		DXml dxml = DXml.attachDXmlTransactional(xml);

		// The fragment is built and attached on its own first, so its nodes already carry a DXml
		// before they are moved into the other tree.
		AXml xml2 = AXml.createElement("child-tree");
		xml2.put("a.b@c", "test1");
		xml2.put("x.y@z", "test1");
		DXml dxml2 = DXml.attachDXmlTransactional(xml2);

		xml.appendChild(dxml2.xml());
		// assertSame shows that the append kept the fragment's own DXml on its root and did not
		// attach a replacement.
		assertSame("wrong DXml node returned", xml2.getDataInterface(), dxml2);
		assertNotNull("DXml not attached", dxml.find("child-tree"));
		assertNotNull("DXml not attached", dxml.find("child-tree.a"));
		assertNotNull("DXml not attached", dxml.find("child-tree.a.b"));
		assertNotNull("DXml not attached", dxml.find("child-tree.x"));
		assertNotNull("DXml not attached", dxml.find("child-tree.x.y"));
		assertFalse("DXml must not be in new state", dxml.find("child-tree").isNew());
		assertFalse("DXml must not be in new state", dxml.find("child-tree.a").isNew());
		assertFalse("DXml must not be in new state", dxml.find("child-tree.a.b").isNew());
		assertFalse("DXml must not be in new state", dxml.find("child-tree.x").isNew());
		assertFalse("DXml must not be in new state", dxml.find("child-tree.x.y").isNew());
	}

	/**
	 * A plain subtree appended to a non-transactional tree gets DXml objects on every level, but
	 * none of its nodes are flagged as new.
	 */
	public void testAppendChildNonTransactional()
	{
		AXml xml = AXml.createElement("root");
		DXml dxml = DXml.attachDXml(xml);

		AXml xml2 = AXml.createElement("child-tree");
		xml2.put("a.b@c", "test1");
		xml2.put("x.y@z", "test1");

		xml.appendChild(xml2);
		assertNotNull("DXml not attached", dxml.find("child-tree"));
		assertNotNull("DXml not attached", dxml.find("child-tree.a"));
		assertNotNull("DXml not attached", dxml.find("child-tree.a.b"));
		assertNotNull("DXml not attached", dxml.find("child-tree.x"));
		assertNotNull("DXml not attached", dxml.find("child-tree.x.y"));
		assertFalse("DXml is marked as new", dxml.find("child-tree").isNew());
		assertFalse("DXml is marked as new", dxml.find("child-tree.a").isNew());
		assertFalse("DXml is marked as new", dxml.find("child-tree.a.b").isNew());
		assertFalse("DXml is marked as new", dxml.find("child-tree.x").isNew());
		assertFalse("DXml is marked as new", dxml.find("child-tree.x.y").isNew());
	}

	/**
	 * The same plain subtree appended under a transactional root is expected to become
	 * transactional and new on every level, from child-tree down to the leaves b and y.
	 */
	public void testAppendChild()
	{
		AXml xml = AXml.createElement("root");
		DXml dxml = DXml.attachDXmlTransactional(xml);

	    AXml xml2 = AXml.createElement("child-tree");
		xml2.put("a.b@c", "test1");
		xml2.put("x.y@z", "test1");

		xml.appendChild(xml2);
		assertNotNull("DXml not attached", dxml.find("child-tree"));
		assertNotNull("DXml not attached", dxml.find("child-tree.a"));
		assertNotNull("DXml not attached", dxml.find("child-tree.a.b"));
		assertNotNull("DXml not attached", dxml.find("child-tree.x"));
		assertNotNull("DXml not attached", dxml.find("child-tree.x.y"));
		assertTrue("DXml node not transactional", dxml.find("child-tree").isTransactional());
		assertTrue("DXml node not transactional", dxml.find("child-tree.a").isTransactional());
		assertTrue("DXml node not transactional", dxml.find("child-tree.a.b").isTransactional());
		assertTrue("DXml node not transactional", dxml.find("child-tree.x").isTransactional());
		assertTrue("DXml node not transactional", dxml.find("child-tree.x.y").isTransactional());
		assertTrue("DXml node not marked as new", dxml.find("child-tree").isNew());
		assertTrue("DXml node not marked as new", dxml.find("child-tree.a").isNew());
		assertTrue("DXml node not marked as new", dxml.find("child-tree.a.b").isNew());
		assertTrue("DXml node not marked as new", dxml.find("child-tree.x").isNew());
		assertTrue("DXml node not marked as new", dxml.find("child-tree.x.y").isNew());
	}

	/**
	 * appendChildren moves the children of xml2 rather than xml2 itself, so the new nodes appear
	 * directly under root as "a" and "x" and child-tree is not found there.
	 */
	public void testAppendChildren()
	{
		AXml xml = AXml.createElement("root");
		DXml dxml = DXml.attachDXmlTransactional(xml);

		AXml xml2 = AXml.createElement("child-tree");
		xml2.put("a.b@c", "test1");
		xml2.put("x.y@z", "test1");

		xml.appendChildren(xml2);
		assertNotNull("DXml not attached", dxml.find("a"));
		assertNotNull("DXml not attached", dxml.find("a.b"));
		assertNotNull("DXml not attached", dxml.find("x"));
		assertNotNull("DXml not attached", dxml.find("x.y"));
		assertTrue("DXml node not marked as new", dxml.find("a").isNew());
		assertTrue("DXml node not marked as new", dxml.find("a.b").isNew());
		assertTrue("DXml node not marked as new", dxml.find("x").isNew());
		assertTrue("DXml node not marked as new", dxml.find("x.y").isNew());
	}

	/**
	 * insertBefore places the plain subtree as a sibling of the existing element, and the inserted
	 * nodes still receive DXml objects and the new flag.
	 */
	public void testAppendChildrenViaInsertBefore()
	{
		AXml xml = AXml.createElement("root");
		AXml sibblingNd = xml.create("element");
		DXml dxml = DXml.attachDXmlTransactional(xml);

	    AXml xml2 = AXml.createElement("child-tree");
		xml2.put("a@b", "test");
		sibblingNd.insertBefore(xml2);
		assertNotNull("DXml not attached", dxml.find("child-tree"));
		assertNotNull("DXml not attached", dxml.find("child-tree.a"));
		assertTrue("DXml node not marked as new", dxml.find("child-tree").isNew());
		assertTrue("DXml node not marked as new", dxml.find("child-tree.a").isNew());
	}

	/**
	 * insertAfter is expected to behave like insertBefore for tracking: the inserted subtree is
	 * attached and every node in it is new.
	 */
	public void testAppendChildrenViaInsertAfter()
	{
		AXml xml = AXml.createElement("root");
		AXml sibblingNd = xml.create("element");
		DXml dxml = DXml.attachDXmlTransactional(xml);

	    AXml xml2 = AXml.createElement("child-tree");
		xml2.put("a@b", "test");
		sibblingNd.insertAfter(xml2);
		assertNotNull("DXml not attached", dxml.find("child-tree"));
		assertNotNull("DXml not attached", dxml.find("child-tree.a"));
		assertTrue("DXml node not marked as new", dxml.find("child-tree").isNew());
		assertTrue("DXml node not marked as new", dxml.find("child-tree.a").isNew());
	}

	/**
	 * replace swaps out the existing element, and the replacement subtree is attached and flagged
	 * as new just like an appended one.
	 */
	public void testAppendChildrenViaReplace()
	{
		AXml xml = AXml.createElement("root");
		AXml replaceNd = xml.create("element");
		DXml dxml = DXml.attachDXmlTransactional(xml);

	    AXml xml2 = AXml.createElement("child-tree");
		xml2.put("a@b", "test");
		replaceNd.replace(xml2);
		assertNotNull("DXml not attached", dxml.find("child-tree"));
		assertNotNull("DXml not attached", dxml.find("child-tree.a"));
		assertTrue("DXml node not marked as new", dxml.find("child-tree").isNew());
		assertTrue("DXml node not marked as new", dxml.find("child-tree.a").isNew());
	}

	/**
	 * create with a two-level path under a transactional root attaches both created elements and
	 * marks them as new.
	 */
	public void testAppendChildrenViaCreate()
	{
		AXml xml = AXml.createElement("root");
		DXml dxml = DXml.attachDXmlTransactional(xml);

		xml.create("child-tree.a");
		assertNotNull("DXml not attached", dxml.find("child-tree"));
		assertNotNull("DXml not attached", dxml.find("child-tree.a"));
		assertTrue("DXml node not marked as new", dxml.find("child-tree").isNew());
		assertTrue("DXml node not marked as new", dxml.find("child-tree.a").isNew());
	}

	/**
	 * The last path segment carries a namespace prefix; only the two plain ancestors created along
	 * the way are checked for attachment and the new flag.
	 */
	public void testAppendChildrenViaCreateNS()
	{
		AXml xml = AXml.createElement("root");
		DXml dxml = DXml.attachDXmlTransactional(xml);

		xml.create("child-tree.a.corpus:b");
		assertNotNull("DXml not attached", dxml.find("child-tree"));
		assertNotNull("DXml not attached", dxml.find("child-tree.a"));
		assertTrue("DXml node not marked as new", dxml.find("child-tree").isNew());
		assertTrue("DXml node not marked as new", dxml.find("child-tree.a").isNew());
	}

	/**
	 * A put whose path creates elements is treated like any other insertion: each element created
	 * along the way is attached and marked new.
	 */
	public void testAppendChildrenViaPut()
	{
		AXml xml = AXml.createElement("root");
		DXml dxml = DXml.attachDXmlTransactional(xml);

		xml.put("child-tree.a@b", "test");
		assertNotNull("DXml not attached", dxml.find("child-tree"));
		assertNotNull("DXml not attached", dxml.find("child-tree.a"));
		assertTrue("DXml node not marked as new", dxml.find("child-tree").isNew());
		assertTrue("DXml node not marked as new", dxml.find("child-tree.a").isNew());

		// test for multi-level Paths
		xml = AXml.createElement("root");
		dxml = DXml.attachDXmlTransactional(xml);
		// The index <2> on a missing element makes put create the siblings a<0>, a<1> and a<2>
		// first, so three a elements are created and each is checked as new.
		xml.put("child-tree.a<2>.b", "test");
		assertNotNull("DXml not attached", dxml.find("child-tree"));
		assertNotNull("DXml not attached", dxml.find("child-tree.a<0>"));
		assertNotNull("DXml not attached", dxml.find("child-tree.a<1>"));
		assertNotNull("DXml not attached", dxml.find("child-tree.a<2>"));
		assertNotNull("DXml not attached", dxml.find("child-tree.a<2>.b"));
		assertTrue("DXml node not marked as new", dxml.find("child-tree").isNew());
		assertTrue("DXml not attached", dxml.find("child-tree.a<0>").isNew());
		assertTrue("DXml not attached", dxml.find("child-tree.a<1>").isNew());
		assertTrue("DXml not attached", dxml.find("child-tree.a<2>").isNew());
		assertTrue("DXml not attached", dxml.find("child-tree.a<2>.b").isNew());
	}

	/**
	 * Checks that state flags are written into the XML text, so they can be read back after
	 * toString and CXmlUtil.parse.
	 */
	public void testFlagsAfterXMLExport()
	throws Exception
	{
		AXml xml = AXml.createElement("root");
		xml.create("unchanged-node");
		xml.create("modified-node");
		xml.create("new-node");
		xml.create("deleted-node");

		// addNamespaceDecl is called before the attach, presumably so the prefixed flag attributes
		// can be written out and parsed back.
		DXml.addNamespaceDecl(xml);
		DXml dxml = DXml.attachDXmlTransactional(xml);
		// Flags are set on individual child nodes after the attach, and each node is expected to
		// export its own flags.
		dxml.find("modified-node").setModified(true);
		dxml.find("new-node").setNew(true);
		dxml.find("deleted-node").setDeleted(true);

		AXml exportedXml = CXmlUtil.parse(xml.toString());
		// The untouched node exports "t", and each flagged node exports "t" followed by one letter
		// for the state that was set: "tm", "tn" and "td".
		assertEquals("wrong flags", "t", exportedXml.get("unchanged-node@corpus:dto_flags"));
		assertEquals("wrong flags", "tm", exportedXml.get("modified-node@corpus:dto_flags"));
		assertEquals("wrong flags", "tn", exportedXml.get("new-node@corpus:dto_flags"));
		assertEquals("wrong flags", "td", exportedXml.get("deleted-node@corpus:dto_flags"));
	}

	/**
	 * With a non-transactional attach, neither the root nor a child created after attaching may
	 * export the flags attribute.
	 */
	public void testFlagsAfterXMLExport2()
	throws Exception
	{
		AXml xml = AXml.createElement("root");
		DXml.attachDXml(xml);

		DXml.addNamespaceDecl(xml);
		// set attribute after attaching
		xml.put("@test", 1);

		// check that no flags are exported for a new non-transactional node
		xml.put("modified-node@a", 2);

		// The exported text is parsed back into a plain tree, so any flag attribute present would
		// show up as an ordinary attribute.
		AXml exportedXml = CXmlUtil.parse(xml.toString());
		assertNull("corpus:dto_flags not removed", exportedXml.get("@corpus:dto_flags"));
		assertNull("corpus:dto_flags not removed", exportedXml.get("modified-node@corpus:dto_flags"));
	}

	public void testNewValsAfterXMLExport()
	throws Exception
	{
		AXml xml = AXml.createElement("root");
		xml.setAttr("value1", 100);
		xml.setAttr("value2", 200);

		// The namespace declaration is added before attaching, and the attributes are then changed
		// after the transactional attach, so both changes are tracked.
		DXml.addNamespaceDecl(xml);
		DXml.attachDXmlTransactional(xml);

		xml.setAttr("value1", 300);
		xml.setAttr("value2", null);

		// Pending changes are exported as extra attributes: the update 300 as "new-val:value1" and
		// the deletion as "new-fct:value2" holding "$NULL".
		AXml exportedXml = CXmlUtil.parse(xml.toString());
		assertEquals("wrong updVal", "300", exportedXml.getAttr("new-val:value1"));
		assertEquals("wrong updFct", "$NULL", exportedXml.getAttr("new-fct:value2"));
	}

	/**
	 * Checks which attribute writes fire attributeModified, and in what order, after a listener is
	 * added to the root's event manager.
	 */
	public void testEventAttributeModified()
	{
		AXml xml = AXml.createElement("root");
		xml.put("a@value1", 100);
		xml.put("a@value2", 100);
		xml.put("a@value3", 100);
		xml.put("a@value4", 100);
		DXml dxml = DXml.attachDXmlTransactional(xml);

		// do update before adding listener
		xml.put("a@value4", 200);

		// The listener reads the attribute before calling super, which increments the counter. The
		// switch therefore sees a 1-based event number, and the value shows the state after the
		// write was applied.
		MyEventListener eventListener = new MyEventListener()
		{
			@Override
			public void attributeModified(AXml observable, AXml element, String qName)
			{
				Object value = element.getAttrObject(qName);
				super.attributeModified(observable, element, qName);

				switch (attributeModifiedCount)
				{
					case 1:
						assertSame("wrong element", xml.find("a"), element);
						assertEquals("wrong attrName", "value1", qName);
						assertSame("wrong observable element", xml, observable);
						assertEquals("wrong attribute value", (Integer) 200, value);
						break;
					case 2:
						assertSame("wrong element", xml.find("a"), element);
						assertEquals("wrong attrName", "value2", qName);
						assertSame("wrong observable element", xml, observable);
						assertEquals("wrong attribute value", null, value);
						break;
					case 3:
						assertSame("wrong element", xml.find("a"), element);
						assertEquals("wrong attrName", "value5", qName);
						assertSame("wrong observable element", xml, observable);
						assertEquals("wrong attribute value", (Integer) 300, value);
						break;
					case 4:
						assertSame("wrong element", xml.find("a"), element);
						assertEquals("wrong attrName", "value4", qName);
						assertSame("wrong observable element", xml, observable);
						assertEquals("wrong attribute value", (Integer) 100, value);
						break;
				}
			}
		};
		// getEventManager(true) is expected to return a manager that events are dispatched
		// through. Writes made before this line, such as value4 = 200, produce no callback.
		dxml.getEventManager(true).addCXmlEventListener(eventListener);

		// Expected events, in order: value1 changed to 200, value2 removed and reading null,
		// value5 inserted as 300, and value4 reset to 100. The writes to value3 and value4 in
		// between change nothing, which gives the count of 4.
		xml.put("a@value1", 200);		// modify existing attribute
		xml.put("a@value2", null);				// remove existing attribute
		xml.put("a@value3", 100);		// insert same value - no event should be fired!
		xml.put("a@value4", 200);		// same as the current update value - no event should be fired!
		xml.put("a@value5", 300);		// insert new attribute
		xml.put("a@value4", 100);		// set back to original value

		assertEquals("attributeModified was not called or called too often", 4, eventListener.attributeModifiedCount);
	}

	/**
	 * Writing the value an attribute already holds is not a change, so no event may fire; case 1
	 * fails the test if one does.
	 */
	public void testNoEventIfUpdateWithSameValue()
	{
		AXml xml = AXml.createElement("root");
		xml.put("a.b@value1", 100);
		DXml dxml = DXml.attachDXmlTransactional(xml);

		MyEventListener eventListener = new MyEventListener()
		{
			@Override
			public void attributeModified(AXml observable, AXml element, String qName)
			{
				super.attributeModified(observable, element, qName);

				switch (attributeModifiedCount)
				{
					case 1:
						fail("attributeModified must not be called, if newVal is equal to orgVal");
						break;
				}
			}
		};
		dxml.getEventManager(true).addCXmlEventListener(eventListener);

		xml.put("a.b@value1", 100);		// insert same value - no event should be fired!

		assertEquals("attributeModified was not called or called too often", 0, eventListener.attributeModifiedCount);
	}

	/**
	 * Both the change to 200 and the reset to 100 count as modifications, so two events fire, and
	 * the second listener call sees the restored value 100.
	 */
	public void testEventAttributeModifiedAndSetBack()
	{
		AXml xml = AXml.createElement("root");
		xml.put("a.b@value1", 100);
		DXml dxml = DXml.attachDXmlTransactional(xml);

		MyEventListener eventListener = new MyEventListener()
		{
			@Override
			public void attributeModified(AXml observable, AXml element, String qName)
			{
				super.attributeModified(observable, element, qName);
				Object value = element.getAttrObject(qName);

				switch (attributeModifiedCount)
				{
					case 1:
						assertEquals("wrong attribute value", (Integer) 200, value);
						break;
					case 2:
						assertEquals("wrong attribute value", (Integer) 100, value);
						break;
				}
			}
		};
		dxml.getEventManager(true).addCXmlEventListener(eventListener);

		xml.put("a.b@value1", 200);		// modify attr
		xml.put("a.b@value1", 100);		// set back to original state

		assertEquals("attributeModified was not called or called too often", 2, eventListener.attributeModifiedCount);
	}

	/**
	 * Removing an attribute by writing null and by calling remove must each fire one event, while
	 * removing a missing attribute fires none, so a third call fails the test.
	 */
	public void testEventAttributeRemoved()
	{
		AXml xml = AXml.createElement("root");
		xml.put("a.b@value1", 100);
		xml.put("a.b@value2", 100);
		DXml dxml = DXml.attachDXmlTransactional(xml);

		MyEventListener eventListener = new MyEventListener()
		{
			@Override
			public void attributeModified(AXml observable, AXml element, String qName)
			{
				super.attributeModified(observable, element, qName);
				Object value = element.getAttrObject(qName);

				switch (attributeModifiedCount)
				{
					case 1:
						assertSame("wrong element", xml.find("a.b"), element);
						assertEquals("wrong attrName", "value1", qName);
						assertSame("wrong observable element", xml, observable);
						assertEquals("wrong attribute value", null, value);
						break;
					case 2:
						assertSame("wrong element", xml.find("a.b"), element);
						assertEquals("wrong attrName", "value2", qName);
						assertSame("wrong observable element", xml, observable);
						assertEquals("wrong attribute value", null, value);
						break;
					case 3:
						fail("attributeModified event for not-existent attribute!");
						break;
				}
			}
		};
		dxml.getEventManager(true).addCXmlEventListener(eventListener);

		xml.put("a.b@value1", null);		// remove existing attribute
		xml.remove("a.b@value2");			// remove existing attribute with remove method
		xml.remove("a.b@not-exists");		// remove non-existent attribute with remove method, should not fire

		assertEquals("attributeModified was not called or called too often", 2, eventListener.attributeModifiedCount);
	}

	/**
	 * The attribute is inserted after the attach but before the listener is added, so it has no
	 * original. Removing it fires exactly one event, and the value is already null.
	 */
	public void testEventAttributeInsertedAndRemoved()
	{
		AXml xml = AXml.createElement("root");
		xml.create("a");
		DXml dxml = DXml.attachDXmlTransactional(xml);

		xml.put("a@value1", 100);		// insert attribute

		MyEventListener eventListener = new MyEventListener()
		{
			@Override
			public void attributeModified(AXml observable, AXml element, String qName)
			{
				super.attributeModified(observable, element, qName);
				Object value = element.getAttrObject(qName);

				switch (attributeModifiedCount)
				{
					case 1:
						assertSame("wrong element", xml.find("a"), element);
						assertEquals("wrong attrName", "value1", qName);
						assertEquals("wrong attribute value", null, value);
						break;
					case 2:
						fail("attributeModified called too often");
						break;
				}
			}
		};
		dxml.getEventManager(true).addCXmlEventListener(eventListener);

		xml.remove("a@value1");					// remove new attribute (should be the same as the original)

		assertEquals("attributeModified was not called or called too often", 1, eventListener.attributeModifiedCount);
	}

	/**
	 * The element a and its attributes are created after the transactional attach, so they belong
	 * to a new element. The same rules still apply: one event each for a change, a removal and an
	 * insert, and none for an equal write.
	 */
	public void testEventAttributeOfNewElementModified()
	{
		AXml xml = AXml.createElement("root");
		DXml dxml = DXml.attachDXmlTransactional(xml);

		// do update before adding listener
		xml.put("a@value1", 100);
		xml.put("a@value2", 100);
		xml.put("a@value3", 100);

		MyEventListener eventListener = new MyEventListener()
		{
			@Override
			public void attributeModified(AXml observable, AXml element, String qName)
			{
				super.attributeModified(observable, element, qName);
				Object value = element.getAttrObject(qName);

				switch (attributeModifiedCount)
				{
					case 1:
						assertSame("wrong element", xml.find("a"), element);
						assertEquals("wrong attrName", "value1", qName);
						assertEquals("wrong attribute value", (Integer) 200, value);
						break;
					case 2:
						assertSame("wrong element", xml.find("a"), element);
						assertEquals("wrong attrName", "value2", qName);
						assertEquals("wrong attribute value", null, value);
						break;
					case 3:
						assertSame("wrong element", xml.find("a"), element);
						assertEquals("wrong attrName", "value4", qName);
						assertEquals("wrong attribute value", (Integer) 300, value);
						break;
					default:
						fail("attributeModified called too often");
						break;
				}
			}
		};
		dxml.getEventManager(true).addCXmlEventListener(eventListener);

		xml.put("a@value1", 200);		// modify attribute
		xml.put("a@value2", null);				// remove attribute
		xml.put("a@value3", 100);		// insert same value - no event should be fired!
		xml.put("a@value4", 300);		// attribute insert event

		assertEquals("attributeModified was not called or called too often", 3, eventListener.attributeModifiedCount);
	}

	/**
	 * The put creates two missing elements and one attribute. elementAdded must fire first for c
	 * under b and then for d under c, and a single attributeModified follows for d.
	 */
	public void testEventElementAdded()
	{
		AXml xml = AXml.createElement("root");
		xml.put("a.b@value1", 100);
		DXml dxml = DXml.attachDXmlTransactional(xml);

		MyEventListener eventListener = new MyEventListener()
		{
			@Override
			public void elementAdded(AXml observable, AXml element, AXml parent)
			{
				super.elementAdded(observable, element, parent);

				switch (elementAddedCount)
				{
					case 1:
						assertSame("wrong element", xml.find("a.b.c"), element);
						assertSame("wrong parent", xml.find("a.b"), parent);
						assertSame("wrong observable element", xml, observable);
						break;
					case 2:
						assertSame("wrong element", xml.find("a.b.c.d"), element);
						assertSame("wrong parent", xml.find("a.b.c"), parent);
						assertSame("wrong observable element", xml, observable);
						break;
					default:
						fail("elementAdded called too often");
						break;
				}
			}
			@Override
			public void attributeModified(AXml observable, AXml element, String qName)
			{
				super.attributeModified(observable, element, qName);
				Object value = element.getAttrObject(qName);

				switch (attributeModifiedCount)
				{
					case 1:
						assertSame("wrong element", xml.find("a.b.c.d"), element);
						assertEquals("wrong attrName", "value", qName);
						assertEquals("wrong attribute value", (Integer) 100, value);
						break;
					default:
						fail("attributeModified called too often: " + element.getNodeName() + "@" + qName + "=" + value);
						break;
				}
			}
		};
		dxml.getEventManager(true).addCXmlEventListener(eventListener);

		// The expected order of events is parent before child: c is reported before d, and the
		// attribute event refers to the new d.
		xml.put("a.b.c.d@value", 100);	// insert 2 new elements (c and d) and attribute value

		assertEquals("elementAdded was not called", 2, eventListener.elementAddedCount);
		assertEquals("attributeModified was not called", 1, eventListener.attributeModifiedCount);
	}

	/**
	 * Base listener for the event tests. Each callback only increments its own counter, and
	 * subclasses override the callbacks they check after calling super. elementStateChanged is
	 * ignored and not counted, so state flag changes never affect the counts.
	 */
	private abstract class MyEventListener
	implements CXmlEventListener
	{
		/**
		 * Counters start at zero and are read directly by the tests after the writes, so each must
		 * be incremented exactly once per callback.
		 */
		int attributeModifiedCount;
		int elementContentModifiedCount;
		int elementAddedCount;
		int elementRemovedCount;

		@Override
		public void elementStateChanged(AXml observable, AXml element)
		{
			// ignore
		}
		@Override
		public void attributeModified(AXml observable, AXml element, String attrName)
		{
			attributeModifiedCount ++;
		}
		@Override
		public void elementContentModified(AXml observable, AXml element)
		{
			elementContentModifiedCount ++;
		}
		@Override
		public void elementAdded(AXml observable, AXml element, AXml parent)
		{
			elementAddedCount ++;
		}
		@Override
		public void elementRemoved(AXml observable, AXml element, AXml parent)
		{
			elementRemovedCount ++;
		}
	}

	/**
	 * A put on a<3> of a missing element creates a<0> to a<3>. elementAdded must fire once per
	 * sibling in index order, and the attribute is set only on a<3>.
	 */
	public void testEventElementAdded2()
	{
		AXml xml = AXml.createElement("root");
		DXml dxml = DXml.attachDXmlTransactional(xml);

		MyEventListener eventListener = new MyEventListener()
		{
			@Override
			public void elementAdded(AXml observable, AXml element, AXml parent)
			{
				super.elementAdded(observable, element, parent);

				switch (elementAddedCount)
				{
					case 1:
						assertSame("wrong element", xml.find("a<0>"), element);
						break;
					case 2:
						assertSame("wrong element", xml.find("a<1>"), element);
						break;
					case 3:
						assertSame("wrong element", xml.find("a<2>"), element);
						break;
					case 4:
						assertSame("wrong element", xml.find("a<3>"), element);
						break;
					default:
						fail("elementAdded called too often");
						break;
				}
			}
			@Override
			public void attributeModified(AXml observable, AXml element, String qName)
			{
				super.attributeModified(observable, element, qName);
				Object value = element.getAttrObject(qName);

				switch (attributeModifiedCount)
				{
					case 1:
						assertSame("wrong element", xml.find("a<3>"), element);
						assertEquals("wrong attrName", "value", qName);
						assertEquals("wrong attribute value", (Integer) 100, value);
						break;
					default:
						fail("attributeModified called too often: " + element.getNodeName() + "@" + qName + "=" + value);
						break;
				}
			}
		};
		dxml.getEventManager(true).addCXmlEventListener(eventListener);

		xml.put("a<3>@value", 100);		// insert 4 new elements (a<0> to a<3>) and attribute value

		assertEquals("elementAdded was not called", 4, eventListener.elementAddedCount);
		assertEquals("attributeModified was not called", 1, eventListener.attributeModifiedCount);
	}

	/**
	 * Appending a subtree fires one elementAdded for its root only. The descendants a, b and c
	 * already inside child-tree do not produce their own events, because the default case would
	 * fail.
	 */
	public void testEventAppendChild()
	{
		AXml xml = AXml.createElement("root");
		DXml dxml = DXml.attachDXmlTransactional(xml);

		MyEventListener eventListener = new MyEventListener()
		{
			@Override
			public void elementAdded(AXml observable, AXml element, AXml parent)
			{
				super.elementAdded(observable, element, parent);

				switch (elementAddedCount)
				{
					case 1:
						assertSame("wrong element", xml.find("child-tree"), element);
						assertSame("wrong observable element", xml, observable);
						break;
					default:
						fail("elementAdded called too often");
						break;
				}
			}
		};
		dxml.getEventManager(true).addCXmlEventListener(eventListener);

		AXml childTree = AXml.createElement("child-tree");
		childTree.create("a.b.c");
		xml.appendChild(childTree);

		assertEquals("elementAdded was not called", 1, eventListener.elementAddedCount);
	}

	/**
	 * appendChildren fires one elementAdded per top-level child moved, a and then d, and none for
	 * their descendants.
	 */
	public void testEventAppendChildren()
	{
		AXml xml = AXml.createElement("root");
		DXml dxml = DXml.attachDXmlTransactional(xml);

		MyEventListener eventListener = new MyEventListener()
		{
			@Override
			public void elementAdded(AXml observable, AXml element, AXml parent)
			{
				super.elementAdded(observable, element, parent);

				switch (elementAddedCount)
				{
					case 1:
						assertSame("wrong element", xml.find("a"), element);
						break;
					case 2:
						assertSame("wrong element", xml.find("d"), element);
						break;
					default:
						fail("elementAdded called too often");
						break;
				}
			}
		};
		dxml.getEventManager(true).addCXmlEventListener(eventListener);

		AXml childTree = AXml.createElement("child-tree");
		childTree.create("a.b.c");
		childTree.create("d.e.f");
		xml.appendChildren(childTree);

		assertEquals("elementAdded was not called", 2, eventListener.elementAddedCount);
	}

	/**
	 * Writing element content through put on "a.c" fires elementContentModified for that element
	 * only; get with the empty path reads its content as the String "200".
	 */
	public void testEventElementContentModified()
	{
		AXml xml = AXml.createElement("root");
		xml.put("a.b", 100);
		xml.put("a.c", 100);
		DXml dxml = DXml.attachDXmlTransactional(xml);

		MyEventListener eventListener = new MyEventListener()
		{
			@Override
			public void elementContentModified(AXml observable, AXml element)
			{
				super.elementContentModified(observable, element);

				String value = element.get("");
				assertSame("wrong element", xml.find("a.c"), element);
				assertEquals("wrong element content", "200", value);
				assertSame("wrong observable element", xml, observable);
			}
		};
		dxml.getEventManager(true).addCXmlEventListener(eventListener);
		xml.put("a.c", 200);

		assertEquals("elementContentModified was not called", 1, eventListener.elementContentModifiedCount);
	}

	/**
	 * setNodeValue on the element itself fires the same event as put. getNodeValue returns the
	 * content as the String "200" although an Integer was written.
	 */
	public void testEventElementContentModified2()
	{
		AXml xml = AXml.createElement("root");
		xml.put("a.b", 100);
		xml.put("a.c", 100);
		DXml dxml = DXml.attachDXmlTransactional(xml);

		MyEventListener eventListener = new MyEventListener()
		{
			@Override
			public void elementContentModified(AXml observable, AXml element)
			{
				super.elementContentModified(observable, element);

				String value = element.getNodeValue();
				assertSame("wrong element", xml.find("a.b"), element);
				assertEquals("wrong element content", "200", value);
				assertSame("wrong observable element", xml, observable);
			}
		};
		dxml.getEventManager(true).addCXmlEventListener(eventListener);
		xml.find("a.b").setNodeValue(200);

		assertEquals("elementContentModified was not called", 1, eventListener.elementContentModifiedCount);
	}

	/**
	 * A removal fires elementRemoved with the former parent. By the time the listener runs, the
	 * element is already detached, so its getParentNode returns null.
	 */
	public void testEventElementRemoved()
	{
		AXml xml = AXml.createElement("root");
		xml.create("a.b.c");
		DXml dxml = DXml.attachDXmlTransactional(xml);

		// The node is captured before the removal, because find can no longer reach it afterwards
		// and the listener compares by identity.
		final AXml removedElement = xml.find("a.b");
		MyEventListener eventListener = new MyEventListener()
		{
			@Override
			public void elementRemoved(AXml observable, AXml element, AXml parent)
			{
				super.elementRemoved(observable, element, parent);

				switch (elementRemovedCount)
				{
					case 1:
						assertSame("wrong parent element", xml.find("a"), parent);
						assertSame("wrong element", removedElement, element);
						assertSame("wrong observable element", xml, observable);
						assertNull("removed element still has a parent", element.getParentNode());
						break;
					default:
						fail("elementRemoved called too often");
						break;
				}
			}
		};
		dxml.getEventManager(true).addCXmlEventListener(eventListener);
		xml.remove("a.b");

		assertEquals("elementRemoved was not called", 1, eventListener.elementRemovedCount);
	}

	/**
	 * replace is expected to fire exactly one elementRemoved for the old a.b and one elementAdded
	 * for new-child under a. The descendants x and y of the new node add no further events.
	 */
	public void testEventElementRemovedViaReplace()
	{
		AXml xml = AXml.createElement("root");
		xml.create("a.b.c");
		xml.put("a@value", 100);
		DXml dxml = DXml.attachDXmlTransactional(xml);

		final AXml removedElement = xml.find("a.b");
		MyEventListener eventListener = new MyEventListener()
		{
			@Override
			public void elementRemoved(AXml observable, AXml element, AXml parent)
			{
				super.elementRemoved(observable, element, parent);

				switch (elementRemovedCount)
				{
					case 1:
						assertSame("wrong parent element", xml.find("a"), parent);
						assertSame("wrong element", removedElement, element);
						assertSame("wrong observable element", xml, observable);
						assertNull("removed element still has a parent", element.getParentNode());
						break;
					default:
						fail("elementRemoved called too often");
						break;
				}
			}

			@Override
			public void elementAdded(AXml observable, AXml element, AXml parent)
			{
				super.elementAdded(observable, element, parent);

				switch (elementAddedCount)
				{
					case 1:
						assertSame("wrong element", xml.find("a.new-child"), element);
						assertSame("wrong parent", xml.find("a"), parent);
						break;
					default:
						fail("elementAdded called too often");
						break;
				}
			}
		};
		dxml.getEventManager(true).addCXmlEventListener(eventListener);

		AXml newNode = AXml.createElement("new-child");
		newNode.create("x.y");
		xml.find("a.b").replace(newNode);

		assertEquals("elementRemoved was not called", 1, eventListener.elementRemovedCount);
		assertEquals("elementAdded was not called", 1, eventListener.elementAddedCount);

		// These writes and the delete flag run with the listener still registered but have no
		// assertions of their own; the test passes as long as they throw nothing and raise no
		// further add or remove events.
		xml.put("a@value", 200);
		xml.put("a@value", 300);
		dxml.setDeleted(true);
	}

	/**
	 * cloneMutableDeep is expected to give a tree with no DXml attached that still carries the
	 * tracking data. Attaching a plain DXml to the clone then brings back the values, UpdateValues
	 * and flags.
	 */
	public void testCloneDXmlViaCXml()
	{
		AXml xml = AXml.createElement("root");
		xml.put("unmodified-element@value", 100);
		xml.create("modified-element.b.c");
		xml.put("modified-element@value1", 100);
		xml.put("modified-element@value2", 100);
		xml.create("deleted-element");

		DXml dxml = DXml.attachDXmlTransactional(xml);

		xml.put("modified-element@value1", 200);
		xml.put("modified-element@value2", null);
		xml.create("new-element");
		dxml.find("deleted-element").setDeleted(true);

		// The clone is checked with assertIsPlainCXml, so the attached DXml objects are not copied
		// even though the recorded changes are.
		AXml clonedXml = xml.cloneMutableDeep();
		assertIsPlainCXml(clonedXml);

		// A plain attachDXml here still reports the nodes as transactional below, so the
		// transactional state comes from the cloned data and not from the attach call.
		dxml = DXml.attachDXml(clonedXml);
		assertEquals("value wrong", (Integer) 100, clonedXml.getObject("unmodified-element@value"));
		assertEquals("value1 wrong", (Integer) 200, clonedXml.getObject("modified-element@value1"));
		// getData with an element@attribute path reads the raw data slot, so as can wrap it. The
		// cloned value1 still holds orgVal 100 and newVal 200.
		DXml.UpdateValue updateValue = DXml.UpdateValue.as(dxml.xml().getData("modified-element@value1"));
		assertEquals("org value wrong", (Integer) 100, updateValue.getOrgVal());
		assertEquals("new value wrong", (Integer) 200, updateValue.getNewVal());
		assertEquals("new function value wrong", null, updateValue.getNewFct());
		assertEquals("value2 wrong", null, clonedXml.getObject("modified-element@value2"));
		updateValue = DXml.UpdateValue.as(dxml.xml().getData("modified-element@value2"));
		assertEquals("org wrong", (Integer) 100, updateValue.getOrgVal());
		assertEquals("new value wrong", null, updateValue.getNewVal());
		assertEquals("new function value wrong", "$NULL", updateValue.getNewFct());

		// check states
		assertTrue("not transactional", dxml.isTransactional());
		// The flags of every child are expected to survive the clone: transactional everywhere,
		// and modified, new or deleted only on the matching element.
		assertTrue("not transactional", dxml.find("unmodified-element").isTransactional());
		assertTrue("not transactional", dxml.find("modified-element").isTransactional());
		assertTrue("not transactional", dxml.find("deleted-element").isTransactional());
		assertTrue("not transactional", dxml.find("new-element").isTransactional());
		assertTrue("element should not be modified", !dxml.find("unmodified-element").isModified());
		assertTrue("element should be modified", dxml.find("modified-element").isModified());
		assertTrue("element should be new", dxml.find("new-element").isNew());
		assertTrue("element should be deleted", dxml.find("deleted-element").isDeleted());
	}

	/**
	 * cloneDeep on the DXml returns a different DXml over a different tree. Unlike the plain clone
	 * above, the result already has a DXml on every node.
	 */
	public void testCloneDXml()
	{
		AXml xml = AXml.createElement("root");
		xml.put("unmodified-element@value", 100);
		xml.create("modified-element.b.c");
		xml.put("modified-element@value1", 100);
		xml.put("modified-element@value2", 100);
		xml.create("deleted-element");

		DXml dxml = DXml.attachDXmlTransactional(xml);

		xml.put("modified-element@value1", 200);
		xml.put("modified-element@value2", null);
		xml.create("new-element");
		dxml.find("deleted-element").setDeleted(true);

		DXml clonedDXml = dxml.cloneDeep();
		AXml clonedXml = clonedDXml.xml();
		assertNotNull("DXml not cloned", clonedDXml);
		assertNotNull("CXml not cloned", clonedXml);
		assertNotSame("DXml not cloned", dxml, clonedDXml);
		assertNotSame("CXml not cloned", xml, clonedXml);
		// assertIsDXml walks the whole cloned tree, so any node without a DXml would throw an
		// IllegalStateException.
		assertIsDXml(clonedDXml.xml());

		assertEquals("value wrong", (Integer) 100, clonedXml.getObject("unmodified-element@value"));
		assertEquals("value1 wrong", (Integer) 200, clonedXml.getObject("modified-element@value1"));
		DXml.UpdateValue updateValue = DXml.UpdateValue.as(clonedDXml.xml().getData("modified-element@value1"));
		assertEquals("org value wrong", (Integer) 100, updateValue.getOrgVal());
		assertEquals("new value wrong", (Integer) 200, updateValue.getNewVal());
		assertEquals("new function value wrong", null, updateValue.getNewFct());
		assertEquals("value2 wrong", null, clonedXml.getObject("modified-element@value2"));
		updateValue = DXml.UpdateValue.as(clonedDXml.xml().getData("modified-element@value2"));
		assertEquals("org wrong", (Integer) 100, updateValue.getOrgVal());
		assertEquals("new value wrong", null, updateValue.getNewVal());
		assertEquals("new function value wrong", "$NULL", updateValue.getNewFct());

		// check states
		assertTrue("not transactional", clonedDXml.isTransactional());
		// Each element of the cloned tree is expected to keep the state it had in the source,
		// checked node by node.
		assertTrue("not transactional", clonedDXml.find("unmodified-element").isTransactional());
		assertTrue("not transactional", clonedDXml.find("modified-element").isTransactional());
		assertTrue("not transactional", clonedDXml.find("deleted-element").isTransactional());
		assertTrue("not transactional", clonedDXml.find("new-element").isTransactional());
		assertTrue("element should not be modified", !clonedDXml.find("unmodified-element").isModified());
		assertTrue("element should be modified", clonedDXml.find("modified-element").isModified());
		assertTrue("element should be new", clonedDXml.find("new-element").isNew());
		assertTrue("element should be deleted", clonedDXml.find("deleted-element").isDeleted());
	}

	/**
	 * Formats one node for an error message. The flat clone prints only the node itself and not
	 * its subtree, and null is printed as the text "null" for nodes without a parent.
	 */
	private static String logNode(AXml node)
	{
		if(node == null)
		{
			return "null";
		}
		else
		{
			return node.cloneMutableFlat().toStringPretty();
		}
	}

	/**
	 * Checks recursively that every element in the subtree has a DXml as its data interface. On
	 * failure it throws IllegalStateException with the node, its parent and its root printed,
	 * rather than a JUnit assertion error.
	 */
	public static void assertIsDXml(AXml xml)
	{
		if(!(xml.getDataInterface() instanceof DXml))
		{
			throw new IllegalStateException("CXml node '" + xml.getNodeName() + "' has no DXml attached" +
					"\nnode=" + logNode(xml) +
					"\nparent=" + logNode(xml.getParentNode()) +
					"\nroot=" + logNode(xml.getRootNode()));
		}

		// check childs recursive
		for(AXml childXml = xml.getFirstChildElement(); childXml != null; childXml = childXml.getNextSiblingElement())
		{
			// The recursion follows element children only, through getFirstChildElement and
			// getNextSiblingElement, so non-element nodes are never checked.
			assertIsDXml(childXml);
		}
	}

	/**
	 * Checks recursively that no element has a DXml: a plain node must report itself as its own
	 * data interface. It throws IllegalStateException, which testAttach relies on to detect the
	 * expected failure.
	 */
	public static void assertIsPlainCXml(AXml xml)
	{
		if(xml.getDataInterface() != xml)
		{
			throw new IllegalStateException("CXml node '" + xml.getNodeName() + "' has a DXml attached" +
					"\nnode=" + logNode(xml) +
					"\nparent=" + logNode(xml.getParentNode()) +
					"\nroot=" + logNode(xml.getRootNode()));
		}

		// check childs recursive
		for(AXml childXml = xml.getFirstChildElement(); childXml != null; childXml = childXml.getNextSiblingElement())
		{
			assertIsPlainCXml(childXml);
		}
	}

	/**
	 * Writing an UpdateValue object back as an attribute value must throw a RuntimeException, both
	 * for an untouched view from as and for one that records an update.
	 */
	public void testSetAttrAsUpdateValueNotAllowed()
	{
		AXml xml = AXml.createElement("root");
		xml.setAttr("xy", 100);
		DXml dxml = DXml.attachDXmlTransactional(xml);
		DXml.UpdateValue updateValue = DXml.UpdateValue.as(dxml.xml().getDataAttr("xy"));
		try
		{
			// The UpdateValue here only wraps the unchanged 100. Passing it to setAttr is still
			// rejected, so callers cannot store the tracking object itself as a value.
			xml.setAttr("xy", updateValue);
			fail("should not be allowed to set UpdateValue directly");
		}
		catch(RuntimeException ex)
		{
			// expected
		}

		// up to date UpdateValue
		xml.setAttr("xy", 200);
		// After a real update, the UpdateValue obtained now holds the pending 200, and writing it
		// back is expected to be rejected in the same way.
		updateValue = DXml.UpdateValue.as(dxml.xml().getDataAttr("xy"));
		try
		{
			xml.setAttr("xy", updateValue);
			fail("should not be allowed to set UpdateValue directly");
		}
		catch(RuntimeException ex)
		{
			// expected
		}
	}

	/**
	 * The prefixed attributes are set on a plain tree before the attach, so the attach has to read
	 * them as tracking data rather than treat them as ordinary attributes.
	 */
	public void testNoNewValsForObjectsInNewState()
	{
		AXml xml = AXml.createElement("root");
		// set flags and new-vals
		xml.setAttr("new-val:attr1", 100);
		// The flags attribute holding "n" is expected to put the node in the new state at attach
		// time, which then decides how the new-val and new-fct entries are applied.
		xml.setAttr("new-fct:attr2", "$AUTOVAL");
		xml.setAttr("corpus:dto_flags", "n");

		DXml dxml = DXml.attachDXmlTransactional(xml);
		assertTrue("not in new state", dxml.isNew());
		// For a node in the new state, the new-val entry is folded into the plain value, so attr1
		// reads 100 with no UpdateValue, while the new-fct entry for attr2 is kept as a pending
		// function.
		assertEquals("wrong value", (Integer) 100, xml.getAttrObject("attr1"));
		DXml.UpdateValue updateValue = DXml.UpdateValue.cast(dxml.xml().getDataAttr("attr1"));
		assertNull("new-vals should be removed for new objects", updateValue);
		updateValue = DXml.UpdateValue.as(dxml.xml().getDataAttr("attr2"));
		assertEquals("new-fct must be kept for new objects", "$AUTOVAL", updateValue.getNewFct());
	}

	/**
	 * Round-trips a transactional DXml through Java serialization and expects the copy to have the
	 * same tree, values, pending updates and per-node flags as the source.
	 */
	public void testSerialization()
	throws Exception
	{
		AXml xml = AXml.createElement("root");
		xml.put("unmodified-element@value", 100);
		xml.create("modified-element.b.c");
		xml.put("modified-element@value1", 100);
		xml.put("modified-element@value2", 100);
		xml.create("deleted-element");

		DXml dxml = DXml.attachDXmlTransactional(xml);

		xml.put("modified-element@value1", 200);
		xml.put("modified-element@value2", null);
		xml.create("new-element");
		dxml.find("deleted-element").setDeleted(true);

		// serialize and deserialize
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// The stream is closed before its bytes are read back, so all written data is in the
		// buffer when toByteArray is called.
		ObjectOutputStream out = new ObjectOutputStream(buf);
		out.writeObject(dxml);
		out.close();
		// Deserializing from the bytes must produce a new DXml over a new tree, which the
		// assertNotSame checks below confirm.
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(buf.toByteArray()));
		Object o = in.readObject();

		assertNotNull("DXml not deserialized", o);
		assertTrue("deserialized object is not of type DXml", o instanceof DXml);
		DXml serializedDXml = (DXml) o;
		AXml serializedXml = serializedDXml.xml();
		assertNotNull("CXml not deserialized", serializedXml);
		assertNotSame("DXml not deserialized", dxml, serializedDXml);
		assertNotSame("CXml not deserialized", xml, serializedXml);
		assertEquals("root name wrong", dxml.xml().getNodeName(), serializedXml.getNodeName());
		// Every element of the deserialized tree must carry a DXml again, and getFlags must not be
		// null, so the state survives the round trip along with the structure.
		assertIsDXml(serializedDXml.xml());
		assertNotNull("flags not set", serializedDXml.getFlags());

		assertEquals("value wrong", (Integer) 100, serializedXml.getObject("unmodified-element@value"));
		assertEquals("value1 wrong", (Integer) 200, serializedXml.getObject("modified-element@value1"));
		// The pending update of value1 and the "$NULL" deletion of value2 must come back with the
		// same orgVal, newVal and newFct as before serialization.
		DXml.UpdateValue updateValue = DXml.UpdateValue.as(serializedDXml.xml().getData("modified-element@value1"));
		assertNotNull("UpdateValue object not serialized", updateValue);
		assertEquals("org value wrong", (Integer) 100, updateValue.getOrgVal());
		assertEquals("new value wrong", (Integer) 200, updateValue.getNewVal());
		assertEquals("new function value wrong", null, updateValue.getNewFct());
		assertEquals("value2 wrong", null, serializedXml.getObject("modified-element@value2"));
		updateValue = DXml.UpdateValue.as(serializedDXml.xml().getData("modified-element@value2"));
		assertEquals("org wrong", (Integer) 100, updateValue.getOrgVal());
		assertEquals("new value wrong", null, updateValue.getNewVal());
		assertEquals("new function value wrong", "$NULL", updateValue.getNewFct());

		// check states
		assertTrue("not transactional", serializedDXml.isTransactional());
		// Each element's flags are checked in both directions: the flag that was set must be
		// present and the other two absent, so no state can spread to neighbouring nodes.
		assertTrue("not transactional", serializedDXml.find("unmodified-element").isTransactional());
		assertTrue("not transactional", serializedDXml.find("modified-element").isTransactional());
		assertTrue("not transactional", serializedDXml.find("deleted-element").isTransactional());
		assertTrue("not transactional", serializedDXml.find("new-element").isTransactional());
		assertTrue("element should not be modified", !serializedDXml.find("unmodified-element").isModified());
		assertTrue("element should not be new", !serializedDXml.find("unmodified-element").isNew());
		assertTrue("element should not be deleted", !serializedDXml.find("unmodified-element").isDeleted());
		assertTrue("element should be modified", serializedDXml.find("modified-element").isModified());
		assertTrue("element should not be new", !serializedDXml.find("modified-element").isNew());
		assertTrue("element should not be deleted", !serializedDXml.find("modified-element").isDeleted());
		assertTrue("element should be new", serializedDXml.find("new-element").isNew());
		assertTrue("element should not be modified", !serializedDXml.find("new-element").isModified());
		assertTrue("element should not be deleted", !serializedDXml.find("new-element").isDeleted());
		assertTrue("element should be deleted", serializedDXml.find("deleted-element").isDeleted());
		assertTrue("element should not be modified", !serializedDXml.find("deleted-element").isModified());
		assertTrue("element should not be new", !serializedDXml.find("deleted-element").isNew());
	}
}
