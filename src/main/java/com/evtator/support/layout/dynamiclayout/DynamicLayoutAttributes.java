/*
 * Shared attribute names: Geometry uses them as map keys and kiwi variable names, and the Edge and
 * Size helpers in Variable look variables up by them.
 */
package com.evtator.support.layout.dynamiclayout;

public interface DynamicLayoutAttributes
{
	public static final String attrLeft = "left";
	public static final String attrRight = "right";
	public static final String attrTop = "top";
	public static final String attrBottom = "bottom";
	public static final String attrWidth = "width";
	public static final String attrHeight = "height";
	public static final String attrCenterX = "centerX";
	public static final String attrCenterY = "centerY";
	public static final String attrIntrinsicWidth = "intrinsicWidth";
	public static final String attrIntrinsicHeight = "intrinsicHeight";
	public static final String constHasPlacement = "hasPlacement";
}
