/*
 * Enumerates annotation keys, each keeping its full name and a copy, computed once at
 * construction, without the namespace part.
 */
package com.evtator.support.json;

public enum CsXmlAnnotation
{
	is_array_group("evtator:_annotation.arraygroup"),
	is_multi("evtator:_annotation.multi"),
	is_trait("evtator:_annotation.trait"),
	property_name("evtator:_annotation.property_name"),
	datatype("evtator:_annotation.datatype"),
	target_format("evtator:_annotation.target_format"),
	;
	
	/**
	 * Every constant's full name starts with this text.
	 */
	public static final String ANNOTATION_PREFIX = "evtator:_annotation.";
	private final String name;
	private final String noNamespaceName;
	
	private CsXmlAnnotation(String name)
	{
		this.name = name;
		// Drops everything up to the first ':'. For example, "evtator:_annotation.multi" becomes
		// "_annotation.multi".
		this.noNamespaceName = name.substring(name.indexOf(':')+1);
	}
	
	public String getName()
	{
		return name;
	}
	
	/**
	 * Returns the whole name if it has no colon, since indexOf gives -1 and substring then starts
	 * at 0.
	 */
	public String getNoNamespaceName()
	{
		return noNamespaceName;
	}
}
