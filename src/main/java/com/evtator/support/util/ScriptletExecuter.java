/*
 * Runs a named scriptlet in the given language with typed arguments and returns its result.
 */
package com.evtator.support.util;

public interface ScriptletExecuter
{
    Object invoke(String language, String name, Class<?>[] argdef, Object[] args) throws Exception;
}
