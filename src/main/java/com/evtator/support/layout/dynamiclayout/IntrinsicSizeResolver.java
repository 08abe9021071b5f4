package com.evtator.support.layout.dynamiclayout;

import java.util.List;

import com.evtator.support.layout.dynamiclayout.DynamicLayout.DynamicLayoutContext;
import com.evtator.support.layout.dynamiclayout.DynamicLayout.DynamicLayoutResolverException;

/**
 * An interface to compute the size of intrinsic sized variables.
 *
 */
public interface IntrinsicSizeResolver
{
	/**
	 * Called at most once per resolve, after the first solve. The list holds only rectangles using
	 * intrinsic size. Sizes should be suggested through the Geometry update methods.
	 */
	public void updateIntrinsicSizes(DynamicLayoutContext context, List<Rectangle> rectangels)
		throws DynamicLayoutResolverException;
}
