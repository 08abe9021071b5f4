/*
 * One coefficient-times-variable term of a linear constraint, turned into a kiwi Term when its
 * constraint goes to the solver.
 */
package com.evtator.support.layout.dynamiclayout;

public class Term
{
	private final Variable variable;
	private final double coefficient;

	public Term(Variable variable)
	{
		this.variable = variable;
		this.coefficient = 1.0;
	}

	public Term(Variable variable, double coefficient)
	{
		this.variable = variable;
		this.coefficient = coefficient;
	}

	no.birkett.kiwi.Term toCassowary()
	{
		return new no.birkett.kiwi.Term(variable.toCassowary(), coefficient);
	}

	boolean isNegative()
	{
		return coefficient < 0;
	}

	/**
	 * Example: a coefficient of -1 gives " -page.width", 1 gives "page.width", and 0.5 gives "0.5
	 * * page.width".
	 */
	@Override
	public String toString()
	{
		if (coefficient == -1) {
			return " -" + variable.getIdentifier();
		} else if (coefficient == 1) {
			return variable.getIdentifier();
		} else  {
			return coefficient + " * " + variable.getIdentifier();
		}
	}
}
