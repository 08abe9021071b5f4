/*
 * Runs one constraint-layout pass over a Page and its Rectangles with a kiwi Cassowary Solver.
 * Each static resolve call builds a private instance holding the optional IntrinsicSizeResolver
 * and a fresh DynamicLayoutContext, which owns the solver for that pass. The constraints of the
 * page, then of each rectangle, go into the solver. The page size is suggested as an edit value,
 * and the solver writes its results into the variables. With a callback, intrinsic sizes are then
 * supplied through the context and the solver updates a second time.
 */
package com.evtator.support.layout.dynamiclayout;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.birkett.kiwi.Solver;

public class DynamicLayout
{
	private static final Logger logger = Logger.getLogger(DynamicLayout.class.getName());

	public abstract static class DynamicLayoutException extends RuntimeException
	{
		protected DynamicLayoutException(String message)
		{
			super(message);
		}

		protected DynamicLayoutException(String message, Throwable cause)
		{
			super(message, cause);
		}
	}

	public static class DynamicLayoutResolverException extends DynamicLayoutException
	{
		private static final long serialVersionUID = 6623179594309612244L;

		private final Geometry geometry;

		public DynamicLayoutResolverException(Geometry geometry, String message, Throwable cause)
		{
			super(message, cause);

			this.geometry = geometry;
		}

		public DynamicLayoutResolverException(Geometry geometry, Throwable cause)
		{
			this(geometry, null, cause);
		}

		public DynamicLayoutResolverException(Geometry geometry, String message)
		{
			this(geometry, message, null);
		}

		public Geometry getGeometry()
		{
			return geometry;
		}
	}

	/**
	 * Handed to the callback so it can suggest intrinsic sizes into the same solver that holds the
	 * constraints; its constructor is private, so only a running layout creates one.
	 */
	public final class DynamicLayoutContext
	{
		final Solver solver = new Solver();
		public final Page page;

		private DynamicLayoutContext(Page page)
		{
			this.page = page;
		}
	}

	private final IntrinsicSizeResolver callback;
	private final DynamicLayoutContext context;

	private DynamicLayout(Page page, IntrinsicSizeResolver callback)
	{
		this.callback = callback;
		this.context = new DynamicLayoutContext(page);
	}

	public static void resolve(Page page) throws DynamicLayoutResolverException
	{
		DynamicLayout self = new DynamicLayout(page, null);
		self.resolve();
	}

	public static void resolve(Page page, IntrinsicSizeResolver callback) throws DynamicLayoutResolverException
	{
		DynamicLayout self = new DynamicLayout(page, callback);
		self.resolve();
	}

	/**
	 * Intrinsic-usage flags are set while constraints are built through the Geometry name getters,
	 * so every constraint must exist before this runs. The missing-callback check covers
	 * rectangles only, and it fires before that rectangle's constraints are added.
	 */
	private void resolve() throws DynamicLayoutResolverException
	{
		addConstraintsToSolver(context.page);

		for (Rectangle rectangle : context.page.getRectangles()) {
			if (rectangle.isIntrinsicSizeUsed() && callback == null)
				throw new DynamicLayoutResolverException(rectangle, "Can't use intrinsic size without a callback to resolve its values.");

			addConstraintsToSolver(rectangle);
		}

		context.page.suggestDimension(context);

		// Writes the solved values into the kiwi variables, which is what getValue on every
		// Variable reads.
		context.solver.updateVariables();

		if (callback != null) {
			List<Rectangle> rectangels = new ArrayList<>();

			for (Rectangle rect : context.page.getRectangles())
				if (rect.isIntrinsicSizeUsed())
					rectangels.add(rect);

			// The callback runs only when the page or some rectangle uses an intrinsic size; its
			// suggestions take effect only at the second updateVariables below.
			if (context.page.isIntrinsicSizeUsed() || !rectangels.isEmpty())
				callback.updateIntrinsicSizes(context, rectangels);

			context.solver.updateVariables();
		}
	}

	/**
	 * Stops at the first constraint that fails, and constraints already added stay in this pass's
	 * solver. Any Throwable, including kiwi's duplicate or unsatisfiable constraint errors, is
	 * logged and rethrown wrapped with the geometry and the constraint text.
	 */
	private void addConstraintsToSolver(Geometry geometry) throws DynamicLayoutResolverException
	{
		List<Constraint> constraints = geometry.getConstraints();

		for (Constraint constraint : constraints)
			try {
				context.solver.addConstraint(constraint.toCassowary());
			} catch (Throwable e) {
				logger.log(Level.SEVERE, e.getMessage(), e);

				String constraintStr = constraint.toString();
				throw new DynamicLayoutResolverException(geometry, "Can't add constraint (" + constraintStr + ") from "
					+ geometry.getIdentifier() + " to solver", e);
			}
	}
}
