/*
 * Stand-in for the no.birkett.kiwi Cassowary constraint solver (not served by the registries):
 * only the members com.evtator.support.layout.dynamiclayout calls. The solving is handed to
 * commons-math3's SimplexSolver (see Solver).
 */
package no.birkett.kiwi;

/**
 * Strengths of the constraint levels. Every value below REQUIRED is a preference, solved level by
 * level from the strongest down, so REQUIRED - 1 still ranks far above STRONG.
 */
public class Strength {
    public static final double WEAK = 1;
    public static final double MEDIUM = 1e3;
    public static final double STRONG = 1e6;
    public static final double REQUIRED = 1e9;
}
