/*
 * Root Geometry of a layout, holding its rectangles keyed by identifier. Its position constraints
 * use required strength. During a pass, suggestDimension feeds the current width and height to the
 * solver as edit values, so the page keeps its size as far as other constraints allow.
 */
package com.evtator.support.layout.dynamiclayout;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import com.evtator.support.layout.dynamiclayout.DocumentAdapters.IBox;
import com.evtator.support.layout.dynamiclayout.DocumentAdapters.IPage;
import com.evtator.support.layout.dynamiclayout.DynamicLayout.DynamicLayoutContext;

public class Page extends Geometry
{
	public static final String IDENTIFIER = "page";

	/**
	 * A HashMap, so resolve and the callback see the rectangles in unspecified order.
	 */
	private final Map<String, Rectangle> rectangles = new HashMap<>();

	public Page(IPage layoutPage)
	{
		super(IDENTIFIER, layoutPage, Strength.required.getValue());
	}

	@Override
	public final IPage getLayoutItem()
	{
		return (IPage) documentItem;
	}

	/**
	 * Returns false and keeps the existing entry when a rectangle with the same identifier is
	 * already present.
	 */
	public final boolean addRectangle(Rectangle rectangle)
	{
		if (rectangles.containsKey(rectangle.getIdentifier()))
			return false;

		rectangles.put(rectangle.getIdentifier(), rectangle);

		return true;
	}

	public final Collection<Rectangle> getRectangles()
	{
		return rectangles.values();
	}

	public final com.evtator.support.layout.dynamiclayout.Rectangle getRectangle(IBox layoutBox)
	{
		return rectangles.get(getIdentifier(layoutBox));
	}

	/**
	 * Identity is group name plus box name, so two boxes with equal names share one Rectangle.
	 */
	public final com.evtator.support.layout.dynamiclayout.Rectangle getOrCreateRectangle(IBox layoutBox)
	{
		String identifier = getIdentifier(layoutBox);

		Rectangle rectangle = rectangles.get(identifier);

		if (rectangle == null) {
			rectangle = new Rectangle(layoutBox);
			rectangles.put(identifier, rectangle);
		}

		return rectangle;
	}

	public final boolean hasRectangle(IBox layoutBox)
	{
		return rectangles.containsKey(getIdentifier(layoutBox));
	}

	/**
	 * Before solving, getWidth and getHeight still return the values seeded from the page item, so
	 * those are what get suggested.
	 */
	final void suggestDimension(DynamicLayoutContext context)
	{
		width.suggestValue(context.solver, getWidth());
		height.suggestValue(context.solver, getHeight());
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder(super.toString());

		sb.append("\n  Rectangles[\n");

		for (Rectangle rect : getRectangles())
			sb.append(rect.toString("    ")).append("\n");

		sb.append("  ]");
		return sb.toString();
	}
}
