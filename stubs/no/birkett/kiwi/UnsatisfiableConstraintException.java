/*
 * Stand-in for the no.birkett.kiwi Cassowary constraint solver (not served by the registries):
 * only the members com.evtator.support.layout.dynamiclayout calls. The solving is handed to
 * commons-math3's SimplexSolver (see Solver).
 */
package no.birkett.kiwi;

/** Thrown by Solver.addConstraint when a required constraint conflicts with the required ones already added. */
public class UnsatisfiableConstraintException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnsatisfiableConstraintException(Constraint constraint) {
        super("Unsatisfiable required constraint: " + constraint);
    }
}
