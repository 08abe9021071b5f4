/*
 * Base for a laid-out item: it holds solver variables for position and size, plus derived edges,
 * centers and intrinsic sizes, together with the constraints built on them. The constructor seeds
 * left, top, width and height from the document item, pins left and top at the given strength, and
 * ties the derived variables to them. Callers then add constraints and fetch variables by name.
 * Fetching an intrinsic variable by name marks the geometry as using intrinsic sizes, which
 * DynamicLayout checks. After solving, the getters read the solved values.
 */
package com.evtator.support.layout.dynamiclayout;

import java.awt.geom.Dimension2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import com.evtator.support.layout.dynamiclayout.DocumentAdapters.IBox;
import com.evtator.support.layout.dynamiclayout.DocumentAdapters.IDocumentItem;
import com.evtator.support.layout.dynamiclayout.DynamicLayout.DynamicLayoutContext;

public abstract class Geometry implements DynamicLayoutAttributes
{
	private final String identifier;
	protected final Variable left;
	protected final Variable top;
	protected final Variable width;
	protected final Variable height;
	private final Variable intrinsicWidth;
	private final Variable intrinsicHeight;

	/**
	 * Keyed by attribute name; holds the ten built-in variables plus any extra ones made by
	 * getOrCreateVariable.
	 */
	private final Map<String, Variable> variables = new HashMap<>();
	private final List<Constraint> constraints = new ArrayList<>();

	/**
	 * Set only by the name-based getters, not by updateIntrinsic* or the fields, so a constraint
	 * must fetch the intrinsic variable by name for DynamicLayout to count it as used.
	 */
	private boolean usesIntrinsicWidth = false;
	private boolean usesIntrinsicHeight = false;

	protected final IDocumentItem documentItem;

	protected Geometry(String identifier, IDocumentItem documentItem, double strength)
	{
		this.documentItem = documentItem;

		// Items that are not an IBox start at position 0,0.
		double x = documentItem instanceof IBox ? ((IBox)documentItem).getX() : 0;
		double y = documentItem instanceof IBox ? ((IBox)documentItem).getY() : 0;
		double width = documentItem.getWidth();
		double height = documentItem.getHeight();

		this.identifier = identifier;

		this.left = new Variable(this, attrLeft, x);
		this.top = new Variable(this, attrTop, y);
		this.width = new Variable(this, attrWidth, width);
		this.height = new Variable(this, attrHeight, height);
		this.intrinsicWidth = new Variable(this, attrIntrinsicWidth);
		this.intrinsicHeight = new Variable(this, attrIntrinsicHeight);

		Variable right = new Variable(this, attrRight);
		Variable bottom = new Variable(this, attrBottom);
		Variable centerX = new Variable(this, attrCenterX);
		Variable centerY = new Variable(this, attrCenterY);

		variables.put(attrLeft, left);
		variables.put(attrTop, top);
		variables.put(attrRight, right);
		variables.put(attrBottom, bottom);
		variables.put(attrCenterX, centerX);
		variables.put(attrCenterY, centerY);
		variables.put(attrWidth, this.width);
		variables.put(attrHeight, this.height);
		variables.put(attrIntrinsicWidth, this.intrinsicWidth);
		variables.put(attrIntrinsicHeight, this.intrinsicHeight);

		// The strength sets how firmly the starting position holds: Page passes required and
		// Rectangle passes weak, so a rectangle's original x/y yields to any stronger constraint.
		addConstraint(left.isEqualTo(x).setStrength(strength));
		addConstraint(top.isEqualTo(y).setStrength(strength));

		// Right, bottom and the centers get no start value; only these constraints define them,
		// with the centers using a 0.5 factor on width or height.
		addConstraint(right.isEqualTo(left).plus(this.width));
		addConstraint(bottom.isEqualTo(top).plus(this.height));

		addConstraint(centerX.isEqualTo(left).plus(this.width, 0.5));
		addConstraint(centerY.isEqualTo(top).plus(this.height, 0.5));
	}

	/**
	 * Example: group "menu" and box "item" give "menu.item", which is also the key Page stores the
	 * rectangle under.
	 */
	protected static final String getIdentifier(IBox layoutBox)
	{
		return layoutBox.getGroupName() + "." + layoutBox.getBoxName();
	}

	/**
	 * Meaningful only inside a resolve pass: the value becomes an edit value in the context's
	 * solver and is applied at the next updateVariables.
	 */
	public final void updateIntrinsicWidth(DynamicLayoutContext context, double width)
	{
		intrinsicWidth.suggestValue(context.solver, width);
	}

	public final void updateIntrinsicHeight(DynamicLayoutContext context, double height)
	{
		intrinsicHeight.suggestValue(context.solver, height);
	}

	public final void updateIntrinsicSizes(DynamicLayoutContext context, double width, double height)
	{
		intrinsicWidth.suggestValue(context.solver, width);
		intrinsicHeight.suggestValue(context.solver, height);
	}

	public final boolean isIntrinsicSizeUsed()
	{
		return usesIntrinsicHeight || usesIntrinsicWidth;
	}

	public final boolean isIntrinsicWidthUsed()
	{
		return usesIntrinsicWidth;
	}

	public final boolean isIntrinsicHeightUsed()
	{
		return usesIntrinsicHeight;
	}

	public final String getIdentifier()
	{
		return identifier;
	}

	public final void addConstraint(Constraint constraint)
	{
		constraints.add(constraint);
	}

	final List<Constraint> getConstraints()
	{
		return constraints;
	}

	/**
	 * An unknown name gets a new variable with no constraints, so a mistyped name yields an
	 * unconstrained variable instead of an error.
	 */
	public final Variable getOrCreateVariable(String name)
	{
		if (attrIntrinsicWidth.equals(name)) {
			usesIntrinsicWidth = true;
		} else if (attrIntrinsicHeight.equals(name)) {
			usesIntrinsicHeight = true;
		}

		if (!variables.containsKey(name))
			variables.put(name, new Variable(this, name));

		return variables.get(name);
	}

	/**
	 * Returns null for an unknown name, whereas getVariableEx throws IllegalArgumentException.
	 */
	public final Variable getVariable(String name)
	{
		if (attrIntrinsicWidth.equals(name)) {
			usesIntrinsicWidth = true;
		} else if (attrIntrinsicHeight.equals(name)) {
			usesIntrinsicHeight = true;
		}

		return variables.get(name);
	}

	public final Variable getVariableEx(String name) throws IllegalArgumentException
	{
		if (attrIntrinsicWidth.equals(name)) {
			usesIntrinsicWidth = true;
		} else if (attrIntrinsicHeight.equals(name)) {
			usesIntrinsicHeight = true;
		}

		if (!variables.containsKey(name))
			throw new IllegalArgumentException("Variable " + name + " not available.");

		return variables.get(name);
	}

	/**
	 * Returns a dimension containing the rectangle's width and height.
	 *
	 * @return A dimension using the rectangle's actual width and height.
	 */
	public final Dimension2D getDimension()
	{
		// The returned view reads the variables on every call, so it reflects later solves.
		return new Dimension2D() {
			@Override
			public void setSize(double width, double height)
			{
				// ignored
			}

			@Override
			public double getWidth()
			{
				return width.getValue();
			}

			@Override
			public double getHeight()
			{
				return height.getValue();
			}
		};
	}

	/**
	 * Returns the rectangle's width.
	 *
	 * @return the rectangle's width.
	 */
	public final double getWidth()
	{
		return width.getValue();
	}

	/**
	 * Returns the rectangle's height.
	 *
	 * @return the rectangle's height.
	 */
	public final double getHeight()
	{
		return height.getValue();
	}

	/**
	 * Exact double comparison: any difference from the item's size, however small, counts as
	 * resized.
	 */
	public final boolean wasResized()
	{
		return width.getValue() != documentItem.getWidth()
			|| height.getValue() != documentItem.getHeight();
	}

	public abstract IDocumentItem getLayoutItem();

	public String toString()
	{
		return toString("");
	}

	/**
	 * Every line starts with pad so Page can indent nested rectangles; variables come out in
	 * HashMap order, which is unspecified.
	 */
	String toString(String pad)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(pad).append(identifier).append("[\n");
		sb.append(pad).append("  variables:{\n");

		for (Entry<String, Variable> entry : variables.entrySet())
			sb.append(pad).append("    ").append(entry.getKey()).append("=").append(entry.getValue().getValue()).append("\n");

		sb.append(pad).append("  }\n");
		sb.append(pad).append("  constraints:{\n");

		for (Constraint c : constraints)
			sb.append(pad).append("    ").append(c.toString()).append("\n");

		sb.append(pad).append("  }\n");
		sb.append(pad).append("]");

		return sb.toString();
	}
}
