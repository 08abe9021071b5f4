/*
 * Stand-in for the no.birkett.kiwi Cassowary constraint solver (not served by the registries):
 * only the members com.evtator.support.layout.dynamiclayout calls. The solving is handed to
 * commons-math3's SimplexSolver (see Solver).
 */
package no.birkett.kiwi;

/** coefficient * variable. */
public class Term {
    final Variable variable;
    final double coefficient;

    public Term(Variable variable, double coefficient) {
        this.variable = variable;
        this.coefficient = coefficient;
    }
}
