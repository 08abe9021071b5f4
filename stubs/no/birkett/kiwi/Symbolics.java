/*
 * Stand-in for the no.birkett.kiwi Cassowary constraint solver (not served by the registries):
 * only the members com.evtator.support.layout.dynamiclayout calls. The solving is handed to
 * commons-math3's SimplexSolver (see Solver).
 */
package no.birkett.kiwi;

/** Builds "variable OP expression" constraints, required until setStrength says otherwise. */
public class Symbolics {
    public static Constraint equals(Variable variable, Expression expression) {
        return new Constraint(variable, expression, Constraint.Operator.EQ);
    }

    public static Constraint lessThanOrEqualTo(Variable variable, Expression expression) {
        return new Constraint(variable, expression, Constraint.Operator.LE);
    }

    public static Constraint greaterThanOrEqualTo(Variable variable, Expression expression) {
        return new Constraint(variable, expression, Constraint.Operator.GE);
    }
}
