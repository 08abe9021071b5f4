/*
 * Geometry for one IBox, identified by its group and box name, whose starting position is only a
 * weak preference. The getters read the solved position, and wasMoved compares it exactly with the
 * box's original coordinates.
 */
package com.evtator.support.layout.dynamiclayout;

import java.awt.geom.Point2D;

import com.evtator.support.layout.dynamiclayout.DocumentAdapters.IBox;

public class Rectangle extends Geometry
{
	public Rectangle(IBox layoutBox)
	{
		super(getIdentifier(layoutBox), layoutBox, Strength.weak.getValue());
	}

	public final Point2D getPosition()
	{
		return new Point2D.Double(left.getValue(), top.getValue());
	}

	public final double getX()
	{
		return left.getValue();
	}

	public final double getY()
	{
		return top.getValue();
	}

	public final boolean wasMoved()
	{
		IBox box = (IBox)documentItem;

		return left.getValue() != box.getX() || top.getValue() != box.getY();
	}

	public final IBox getLayoutItem()
	{
		return (IBox) documentItem;
	}
}
