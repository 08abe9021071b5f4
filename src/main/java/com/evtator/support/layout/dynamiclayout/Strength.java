/*
 * Maps the four kiwi strength levels to the doubles used when constraints and edit variables are
 * added.
 */
package com.evtator.support.layout.dynamiclayout;

import com.evtator.support.util.TypeConversion;

public enum Strength
{
	weak (no.birkett.kiwi.Strength.WEAK),
	medium (no.birkett.kiwi.Strength.MEDIUM),
	strong (no.birkett.kiwi.Strength.STRONG),
	required (no.birkett.kiwi.Strength.REQUIRED);

	private final double value;

	private Strength(double value)
	{
		this.value = value;
	}

	public double getValue()
	{
		return value;
	}

	public static double parseAsDouble(String strength)
	{
		if (Character.isLetter(strength.charAt(0))) {
			return Strength.valueOf(strength).getValue();
		} else {
			return TypeConversion.toDoubleEx(strength);
		}
	}
}
