package com.evtator.support.transaction;

/**
 * Private data block holding variables, optionally linked to a parent context.
 */
public interface CsContext {

	/**
	 * sets variable
	 * @param key of variable
	 * @param value of variable
	 * @return the old value, of the key, which was already in context
	 */
	public Object setVariable(Object key, Object value);

	/**
	 * @param key
	 * @return variable value, or null
	 */
	public Object getVariable(Object key);

	/**
	 * @return if available, the parent context
	 */
	public CsContext getParentContext();

	/**
	 * @return root of parent context, if null this is root context
	 */
	public CsContext getRootContext();


}
