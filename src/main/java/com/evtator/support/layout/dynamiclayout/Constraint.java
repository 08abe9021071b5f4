/*
 * Builds a linear constraint of the form attribute operator (sum of terms plus constant) through
 * chained calls, then turns it into a kiwi solver constraint or into readable text. Terms and the
 * constant build up in place, and each builder method returns the same instance, so calls can be
 * chained. Strength starts at required until one of the setStrength overloads changes it.
 */
package com.evtator.support.layout.dynamiclayout;

import java.util.ArrayList;
import java.util.List;

import no.birkett.kiwi.Expression;
import no.birkett.kiwi.Symbolics;

public class Constraint {
    public enum RelationalOperator {
        eq, le, ge
    }

    private final Variable attribute;

    private final RelationalOperator operator;

    /**
     * The offset of the right-hand side; plus(double) adds to it while setConstant replaces it, so
     * calling setConstant after plus discards earlier additions.
     */
    private double constant;

    private final List<Term> terms;

    private double strength;

    public Constraint(final Variable theAttribute, final RelationalOperator theOperator) {
        attribute = theAttribute;

        operator = theOperator;

        constant = 0;

        terms = new ArrayList<>();

        strength = Strength.required.getValue();
    }

    public Constraint setStrength(final double theStrength) {
        strength = theStrength;
        return this;
    }

    public Constraint setStrength(final Strength theStrength) {
        strength = theStrength.getValue();
        return this;
    }

    public Constraint setConstant(final double theConstant) {
        constant = theConstant;
        return this;
    }

    public Constraint addTerm(final Term theTerm) {
        terms.add(theTerm);
        return this;
    }

    public Constraint plus(final Variable theAttribute) {
        terms.add(new Term(theAttribute));
        return this;
    }

    public Constraint plus(final double theConstant) {
        constant += theConstant;
        return this;
    }

    public Constraint plus(final Variable theAttribute, final double theMultiplier) {
        terms.add(new Term(theAttribute, theMultiplier));
        return this;
    }

    /**
     * Converts each term, wraps them with the constant in a kiwi Expression, then relates the
     * attribute's kiwi variable to it with the chosen operator and strength. For example attribute
     * x, le, term y and constant 10 yields x <= y + 10.
     */
    no.birkett.kiwi.Constraint toCassowary() throws Exception {
        List<no.birkett.kiwi.Term> cassowaryTerms = new ArrayList<>();
        for (Term term : terms) {
            cassowaryTerms.add(term.toCassowary());
        }
        Expression expression = new Expression(cassowaryTerms, constant);

        switch (operator) {
        case eq:
            return Symbolics.equals(attribute.toCassowary(), expression).setStrength(strength);

        case le:
            return Symbolics.lessThanOrEqualTo(attribute.toCassowary(), expression).setStrength(strength);

        case ge:
            return Symbolics.greaterThanOrEqualTo(attribute.toCassowary(), expression).setStrength(strength);
        }

        // Reached only if no case of the switch matched.
        throw new Exception("Invalid relational operator \"" + operator.toString() + "\"");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(attribute.getIdentifier());
        if (operator == RelationalOperator.eq) {
            sb.append(" == ");
        } else if (operator == RelationalOperator.le) {
            sb.append(" <= ");
        } else if (operator == RelationalOperator.ge) {
            sb.append(" >= ");
        }

        // addPlus records that something has already been written, so later terms are joined with
        // " + ". A negative term is appended without it.
        boolean addPlus = false;
        if (constant != 0) {
            sb.append(constant);
            addPlus = true;
        } else if (terms.isEmpty()) {
            sb.append(constant);
        }
        for (Term t : terms) {
            if (addPlus && !t.isNegative()) {
                sb.append(" + ");
            }
            sb.append(t.toString());
            addPlus = true;
        }
        // Strength is matched by exact double equality against the named levels. Required adds no
        // suffix, and any other value is printed as a number.
        if (strength == Strength.weak.getValue()) {
            sb.append(" !WEAK");
        } else if (strength == Strength.medium.getValue()) {
            sb.append(" !MEDIUM");
        } else if (strength == Strength.strong.getValue()) {
            sb.append(" !STRONG");
        } else if (strength == Strength.required.getValue()) {
            // don't add strength information
        } else {
            sb.append(" !").append(strength);
        }

        return sb.toString();
    }
}
