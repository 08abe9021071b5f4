/*
 * Holds one error together with an optional list of further errors, so that many patch failures
 * can be reported as one exception.
 */
package com.evtator.support.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * Exception which includes a method for adding sub exceptions (for summarizing patch work on xml)
 */
public class XmlPatchException extends Exception {

	/**
	 * Null until a second error is added.
	 */
	List<XmlPatchException> exSum;

	public XmlPatchException(String msg) {
		super(msg);
	}

	public XmlPatchException(Exception e) {
		super(e);
	}

	public XmlPatchException(String msg, Exception e) {
		super(msg, e);
	}

	/**
	 * When e carries its own list, only that list is copied in, which keeps the summary flat.
	 */
	public void addException(XmlPatchException e) {
		if (exSum == null) {
			exSum = new ArrayList<XmlPatchException>();
		}
		if (e.exSum != null) {
			exSum.addAll(e.exSum);
		} else {
			exSum.add(e);
		}
	}

	/**
	 * Lists the message of each collected error on its own line.
	 */
	@Override
	public String toString() {
		if (exSum == null) {
			return super.toString();
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(getClass().getName());
			sb.append(super.getMessage() + "\n");
			for (XmlPatchException ex : exSum) {
				sb.append(ex.getMessage() + "\n");
			}
			return sb.toString();
		}

	}

}
