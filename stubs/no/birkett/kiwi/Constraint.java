/*
 * Stand-in for the no.birkett.kiwi Cassowary constraint solver (not served by the registries):
 * only the members com.evtator.support.layout.dynamiclayout calls. The solving is handed to
 * commons-math3's SimplexSolver (see Solver).
 */
package no.birkett.kiwi;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * "variable OP expression", kept as the linear form variable - expression OP 0.
 */
public class Constraint {
    enum Operator { EQ, LE, GE }

    final Map<Variable, Double> coefficients = new IdentityHashMap<>();
    final double constant;
    final Operator operator;
    private final String text;
    private double strength = Strength.REQUIRED;

    Constraint(Variable variable, Expression expression, Operator operator) {
        coefficients.put(variable, 1.0);
        StringBuilder sb = new StringBuilder(variable.getName()).append(' ').append(operator).append(' ');
        for (Term t : expression.terms) {
            coefficients.merge(t.variable, -t.coefficient, Double::sum);
            sb.append(t.coefficient).append('*').append(t.variable.getName()).append(" + ");
        }
        constant = -expression.constant;
        this.operator = operator;
        text = sb.append(expression.constant).toString();
    }

    public Constraint setStrength(double strength) {
        this.strength = Math.min(strength, Strength.REQUIRED);
        return this;
    }

    double getStrength() {
        return strength;
    }

    boolean isRequired() {
        return strength >= Strength.REQUIRED;
    }

    @Override
    public String toString() {
        return text;
    }
}
