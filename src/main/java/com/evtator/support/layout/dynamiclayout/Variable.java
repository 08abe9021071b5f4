/*
 * Wraps one kiwi variable together with the Geometry that owns it, whose identifier prefixes its
 * own. It builds Constraint objects with this variable on the left, a relation, and an optional
 * constant or term. suggestValue pushes edit values into a solver. The nested Edge and Size
 * helpers look variables up by attribute name and create them if missing.
 */
package com.evtator.support.layout.dynamiclayout;

import no.birkett.kiwi.Solver;

public class Variable implements DynamicLayoutAttributes
{
	/**
	 * These go through getOrCreateVariable, so Size.intrinsicWidth and intrinsicHeight also mark
	 * the geometry as using intrinsic sizes.
	 */
	public static class Edge
	{
		public static Variable top(Geometry rect)
		{
			return rect.getOrCreateVariable(attrTop);
		}

		public static Variable left(Geometry rect)
		{
			return rect.getOrCreateVariable(attrLeft);
		}

		public static Variable right(Geometry rect)
		{
			return rect.getOrCreateVariable(attrRight);
		}

		public static Variable bottom(Geometry rect)
		{
			return rect.getOrCreateVariable(attrBottom);
		}

		public static Variable centerX(Geometry rect)
		{
			return rect.getOrCreateVariable(attrCenterX);
		}

		public static Variable centerY(Geometry rect)
		{
			return rect.getOrCreateVariable(attrCenterY);
		}
	}

	public static class Size
	{
		public static Variable width(Geometry rect)
		{
			return rect.getOrCreateVariable(attrWidth);
		}

		public static Variable height(Geometry rect)
		{
			return rect.getOrCreateVariable(attrHeight);
		}

		public static Variable intrinsicWidth(Geometry rect)
		{
			return rect.getOrCreateVariable(attrIntrinsicWidth);
		}

		public static Variable intrinsicHeight(Geometry rect)
		{
			return rect.getOrCreateVariable(attrIntrinsicHeight);
		}
	}

	private final Geometry parent;
	private final no.birkett.kiwi.Variable cassowaryVariable;

	/**
	 * Package-private: variables are created only by Geometry, which registers them in its map.
	 */
	Variable(Geometry parent, String name)
	{
		this.parent = parent;
		this.cassowaryVariable = new no.birkett.kiwi.Variable(name);
	}

	Variable(Geometry parent, String name, double value)
	{
		this(parent, name);
		this.cassowaryVariable.setValue(value);
	}

	public String getName()
	{
		return cassowaryVariable.getName();
	}

	public double getValue()
	{
		return cassowaryVariable.getValue();
	}

	/**
	 * Example: the page's width reads "page.width"; for a rectangle, the prefix is its group and
	 * box name.
	 */
	public String getIdentifier()
	{
		return parent.getIdentifier() + "." + getName();
	}

	/**
	 * Changes only the local kiwi value; the solver overwrites it at its next updateVariables.
	 */
	public void setValue(double value)
	{
		cassowaryVariable.setValue(value);
	}

	/**
	 * The value is set locally first, so getValue reflects it even with a null solver. The edit
	 * variable is registered once per solver, at one below required strength, because kiwi rejects
	 * required edit variables. Solver errors are wrapped in a RuntimeException.
	 */
	void suggestValue(Solver solver, double value)
	{
		cassowaryVariable.setValue(value);

		try {
			if (solver != null) {
				if (!solver.hasEditVariable(cassowaryVariable))
					solver.addEditVariable(cassowaryVariable, Strength.required.getValue() - 1);
				solver.suggestValue(cassowaryVariable, value);
			}
		} catch (Exception e) {
			throw new RuntimeException("Suggesting a value for a variable failed", e);
		}
	}

	/**
	 * The no-argument forms leave the right-hand side to be filled in on the returned Constraint,
	 * as Geometry does with plus.
	 */
	public Constraint isEqualTo()
	{
		return new Constraint(this, Constraint.RelationalOperator.eq);
	}

	public Constraint isEqualTo(double constant)
	{
		return new Constraint(this, Constraint.RelationalOperator.eq).setConstant(constant);
	}

	public Constraint isEqualTo(Variable variable)
	{
		return new Constraint(this, Constraint.RelationalOperator.eq).addTerm(new Term(variable));
	}

	/**
	 * Example: a.isEqualTo(b, 0.5) yields an eq constraint on a that carries the term 0.5 * b.
	 */
	public Constraint isEqualTo(Variable variable, double coefficient)
	{
		return new Constraint(this, Constraint.RelationalOperator.eq).addTerm(new Term(variable, coefficient));
	}

	public Constraint isLessOrEqualTo()
	{
		return new Constraint(this, Constraint.RelationalOperator.le);
	}

	public Constraint isLessOrEqualTo(double constant)
	{
		return new Constraint(this, Constraint.RelationalOperator.le).setConstant(constant);
	}

	public Constraint isLessOrEqualTo(Variable variable)
	{
		return new Constraint(this, Constraint.RelationalOperator.le).addTerm(new Term(variable));
	}

	public Constraint isLessOrEqualTo(Variable variable, double coefficient)
	{
		return new Constraint(this, Constraint.RelationalOperator.le).addTerm(new Term(variable, coefficient));
	}

	public Constraint isGreaterOrEqualTo()
	{
		return new Constraint(this, Constraint.RelationalOperator.ge);
	}

	public Constraint isGreaterOrEqualTo(double constant)
	{
		return new Constraint(this, Constraint.RelationalOperator.ge).setConstant(constant);
	}

	public Constraint isGreaterOrEqualTo(Variable variable)
	{
		return new Constraint(this, Constraint.RelationalOperator.ge).addTerm(new Term(variable));
	}

	public Constraint isGreaterOrEqualTo(Variable variable, double coefficient)
	{
		return new Constraint(this, Constraint.RelationalOperator.ge).addTerm(new Term(variable, coefficient));
	}

	no.birkett.kiwi.Variable toCassowary()
	{
		return cassowaryVariable;
	}

	@Override
	public String toString()
	{
		return "Variable[identifier=\"" + getIdentifier() + "\" name=\"" + getName() + "\" value=\"" + getValue() + "\"]";
	}
}
