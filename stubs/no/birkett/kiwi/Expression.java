/*
 * Stand-in for the no.birkett.kiwi Cassowary constraint solver (not served by the registries):
 * only the members com.evtator.support.layout.dynamiclayout calls. The solving is handed to
 * commons-math3's SimplexSolver (see Solver).
 */
package no.birkett.kiwi;

import java.util.ArrayList;
import java.util.List;

/** Sum of terms plus a constant. */
public class Expression {
    final List<Term> terms;
    final double constant;

    public Expression(List<Term> terms, double constant) {
        this.terms = new ArrayList<>(terms);
        this.constant = constant;
    }
}
