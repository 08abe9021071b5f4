package com.evtator.support.model;

/**
 * Implemented by QExpr which have to be converted
 * to a more complex query part.
 */

public interface QExpandable {
	/**
	 * Returns the query part that stands in for this expression within the given select.
	 */
	QPart expand(QSelect qSelect, boolean pkeyCopyNecessary);
}
