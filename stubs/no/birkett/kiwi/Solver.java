/*
 * Stand-in for the no.birkett.kiwi Cassowary constraint solver (not served by the registries):
 * only the members com.evtator.support.layout.dynamiclayout calls. The solving is handed to
 * commons-math3's SimplexSolver (see Solver).
 */
package no.birkett.kiwi;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.math3.exception.TooManyIterationsException;
import org.apache.commons.math3.optim.MaxIter;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.linear.LinearConstraint;
import org.apache.commons.math3.optim.linear.LinearConstraintSet;
import org.apache.commons.math3.optim.linear.LinearObjectiveFunction;
import org.apache.commons.math3.optim.linear.NoFeasibleSolutionException;
import org.apache.commons.math3.optim.linear.NonNegativeConstraint;
import org.apache.commons.math3.optim.linear.PivotSelectionRule;
import org.apache.commons.math3.optim.linear.Relationship;
import org.apache.commons.math3.optim.linear.SimplexSolver;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;

/**
 * Solves the constraints as a series of linear programs. Required constraints must hold exactly;
 * the others are met as far as possible, one strength level after the other from the strongest
 * down: each level minimises the sum of its own errors while the errors of the stronger levels
 * keep their minimum. A last pass moves every variable that is still free as close to 0 as it can.
 * Each variable x is split into two non-negative columns, x = p - q.
 */
public class Solver {
    private final List<Constraint> constraints = new ArrayList<>();
    private final Map<Variable, Constraint> edits = new IdentityHashMap<>();
    private final List<Row> equations = new ArrayList<>();
    private boolean requiredInequalities;

    /**
     * Adds the constraint; a required one that conflicts with the required constraints already
     * added is rejected with an exception and not kept.
     */
    public void addConstraint(Constraint constraint) throws UnsatisfiableConstraintException {
        constraints.add(constraint);
        if (constraint.isRequired()) {
            requiredInequalities |= constraint.operator != Constraint.Operator.EQ;
            if (requiredInequalities ? solve(false) == null : !eliminate(constraint)) {
                constraints.remove(constraints.size() - 1);
                throw new UnsatisfiableConstraintException(constraint);
            }
        }
    }

    /**
     * While all required constraints are equations, they are checked by Gaussian elimination:
     * the new equation is reduced by the rows kept so far and conflicts when only a non-zero
     * constant is left; otherwise it is kept as a new row.
     */
    private boolean eliminate(Constraint constraint) {
        Map<Variable, Double> row = new IdentityHashMap<>(constraint.coefficients);
        double constant = constraint.constant;
        for (Row pivot : equations) {
            Double a = row.remove(pivot.variable);
            if (a != null) {
                double f = a / pivot.coefficients.get(pivot.variable);
                for (Map.Entry<Variable, Double> e : pivot.coefficients.entrySet()) {
                    if (e.getKey() != pivot.variable) {
                        row.merge(e.getKey(), -f * e.getValue(), Double::sum);
                    }
                }
                constant -= f * pivot.constant;
            }
        }
        row.values().removeIf(v -> Math.abs(v) < 1e-10);
        Variable variable = null;
        for (Map.Entry<Variable, Double> e : row.entrySet()) {
            if (variable == null || Math.abs(e.getValue()) > Math.abs(row.get(variable))) {
                variable = e.getKey();
            }
        }
        if (variable == null) {
            return Math.abs(constant) < 1e-6;
        }
        equations.add(new Row(variable, row, constant));
        return true;
    }

    /** A reduced required equation: sum of coefficients * variables + constant = 0. */
    private static class Row {
        final Variable variable;
        final Map<Variable, Double> coefficients;
        final double constant;

        Row(Variable variable, Map<Variable, Double> coefficients, double constant) {
            this.variable = variable;
            this.coefficients = coefficients;
            this.constant = constant;
        }
    }

    public boolean hasEditVariable(Variable variable) {
        return edits.containsKey(variable);
    }

    /**
     * Makes the variable editable at the given strength; until a value is suggested it is held at
     * its current value.
     */
    public void addEditVariable(Variable variable, double strength) {
        edits.put(variable, editConstraint(variable, variable.getValue(), strength));
    }

    public void suggestValue(Variable variable, double value) {
        Constraint edit = edits.get(variable);
        if (edit == null) {
            throw new IllegalArgumentException("Not an edit variable: " + variable.getName());
        }
        edits.put(variable, editConstraint(variable, value, edit.getStrength()));
    }

    /** Solves and writes the result into the variables. */
    public void updateVariables() {
        Map<Variable, Integer> index = new IdentityHashMap<>();
        double[] x = solve(true, index);
        if (x != null) {
            for (Map.Entry<Variable, Integer> e : index.entrySet()) {
                int i = e.getValue();
                e.getKey().setValue(x[2 * i] - x[2 * i + 1]);
            }
        }
    }

    private static Constraint editConstraint(Variable variable, double value, double strength) {
        return Symbolics.equals(variable, new Expression(new ArrayList<Term>(), value)).setStrength(strength);
    }

    private double[] solve(boolean all) {
        return solve(all, new IdentityHashMap<Variable, Integer>());
    }

    /**
     * Returns the columns of the final solution, or null when the required constraints can't be
     * met. Without all, only the required constraints are checked for a solution.
     */
    private double[] solve(boolean all, Map<Variable, Integer> index) {
        List<Constraint> rows = new ArrayList<>(constraints);
        rows.addAll(edits.values());
        for (Constraint c : rows) {
            for (Variable v : c.coefficients.keySet()) {
                index.putIfAbsent(v, index.size());
            }
        }
        int n = 2 * index.size();
        // error columns follow the variable columns: two for an equation, one for an inequality
        int[] errorColumn = new int[rows.size()];
        TreeSet<Double> levels = new TreeSet<>();
        int columns = n;
        for (int r = 0; r < rows.size(); r++) {
            Constraint c = rows.get(r);
            if (!c.isRequired()) {
                levels.add(c.getStrength());
                errorColumn[r] = columns;
                columns += c.operator == Constraint.Operator.EQ ? 2 : 1;
            }
        }
        if (!all) {
            levels.clear();
            rows.removeIf(c -> !c.isRequired());
        }

        List<LinearConstraint> lp = new ArrayList<>();
        for (int r = 0; r < rows.size(); r++) {
            if (rows.get(r).isRequired()) {
                lp.add(row(rows.get(r), index, columns, -1));
            }
        }
        PointValuePair result = null;
        for (Double level : levels.descendingSet()) {
            double[] objective = new double[columns];
            for (int r = 0; r < rows.size(); r++) {
                Constraint c = rows.get(r);
                if (!c.isRequired() && c.getStrength() == level) {
                    lp.add(row(c, index, columns, errorColumn[r]));
                    objective[errorColumn[r]] = 1;
                    if (c.operator == Constraint.Operator.EQ) {
                        objective[errorColumn[r] + 1] = 1;
                    }
                }
            }
            result = optimize(objective, lp);
            if (result == null) {
                return null;
            }
            // this level's errors keep their minimum while the weaker levels are solved; a minimum
            // within rounding of 0 is taken as 0, so that constraints which can be met are met exactly
            double min = result.getValue();
            lp.add(new LinearConstraint(objective, Relationship.LEQ, min < 1e-9 ? 0 : min));
        }
        double[] objective = new double[columns];
        if (all) {
            for (int i = 0; i < n; i++) {
                objective[i] = 1;
            }
        }
        result = optimize(objective, lp);
        return result != null ? result.getPoint() : null;
    }

    private static LinearConstraint row(Constraint c, Map<Variable, Integer> index, int columns, int errorColumn) {
        double[] coefficients = new double[columns];
        for (Map.Entry<Variable, Double> e : c.coefficients.entrySet()) {
            int i = index.get(e.getKey());
            coefficients[2 * i] += e.getValue();
            coefficients[2 * i + 1] -= e.getValue();
        }
        Relationship relationship;
        switch (c.operator) {
        case LE:
            relationship = Relationship.LEQ;
            if (errorColumn >= 0) {
                coefficients[errorColumn] = -1;
            }
            break;
        case GE:
            relationship = Relationship.GEQ;
            if (errorColumn >= 0) {
                coefficients[errorColumn] = 1;
            }
            break;
        default:
            relationship = Relationship.EQ;
            if (errorColumn >= 0) {
                coefficients[errorColumn] = -1;
                coefficients[errorColumn + 1] = 1;
            }
        }
        return new LinearConstraint(coefficients, relationship, -c.constant);
    }

    private static PointValuePair optimize(double[] objective, List<LinearConstraint> lp) {
        if (lp.isEmpty()) {
            return new PointValuePair(new double[objective.length], 0);
        }
        try {
            return new SimplexSolver().optimize(new MaxIter(100000), new LinearObjectiveFunction(objective, 0),
                new LinearConstraintSet(lp), GoalType.MINIMIZE, new NonNegativeConstraint(true), PivotSelectionRule.BLAND);
        } catch (NoFeasibleSolutionException e) {
            return null;
        } catch (TooManyIterationsException e) {
            throw new IllegalStateException("Solver did not converge", e);
        }
    }
}
