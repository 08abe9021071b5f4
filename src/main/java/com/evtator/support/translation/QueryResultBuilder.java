/*
 * Builds an Okapi QueryResult for a TM match through chained setters, each of which rejects null
 * or out-of-range input. build requires source, target, score and entry ID, copies the values
 * across and encodes the entry ID and context into the origin string.
 */
package com.evtator.support.translation;

import net.sf.okapi.common.query.MatchType;
import net.sf.okapi.common.query.QueryResult;
import net.sf.okapi.common.resource.TextFragment;

public class QueryResultBuilder {

	private TextFragment source;
	private TextFragment target;
	/**
	 * -1 marks an unset score; any value set through setFuzzyScore lies between 0 and 100, so it
	 * cannot collide with that marker.
	 */
	private int fuzzyScore = -1;
	private String entryId;
	/**
	 * Default engine name, kept unless setEngine is called.
	 */
	private String engine = "evtator TM";
	private String context;
	private MatchType matchType;

	public QueryResultBuilder() {
	}

	public QueryResultBuilder setSource(String source) {
		if (source == null) {
			throw new IllegalArgumentException("String value must be set.");
		}
		this.source = new TextFragment(source);
		return this;
	}

	public QueryResultBuilder setTarget(String target) {
		if (target == null) {
			throw new IllegalArgumentException("String value must be set.");
		}
		this.target = new TextFragment(target);
		return this;
	}

	public QueryResultBuilder setFuzzyScore(float fuzzyScore) {
		if (fuzzyScore < 0 || fuzzyScore > 1) {
			throw new IllegalArgumentException("Invalid value for fuzzy score. Must be between 0 and 1.");
		}
		// Converts a 0 to 1 fraction to a whole percentage: for example, 0.856 becomes 85.6 and
		// rounds to 86.
		this.fuzzyScore = Math.round(fuzzyScore * 100);
		return this;
	}

	public QueryResultBuilder setEntryId(String entryId) {
		if (entryId == null) {
			throw new IllegalArgumentException("String value must be set.");
		}
		this.entryId = entryId;
		return this;
	}

	public QueryResultBuilder setEngine(String engine) {
		if (engine == null) {
			throw new IllegalArgumentException("String value must be set.");
		}
		this.engine = engine;
		return this;
	}

	public QueryResultBuilder setContext(String context) {
		if (context == null) {
			throw new IllegalArgumentException("String value must be set.");
		}
		this.context = context;
		return this;
	}

	public QueryResultBuilder setMatchType(MatchType matchType) {
		if (matchType == null) {
			throw new IllegalArgumentException("matchType value must be set.");
		}
		this.matchType = matchType;
		return this;
	}

	public QueryResult build() {
		// Context and matchType are optional, and engine always has a value, so only these four
		// are checked.
		if (source == null || target == null || fuzzyScore == -1 || entryId == null) {
			throw new IllegalStateException("The builder does not have all the required information. Source, Target, FuzzyScore are all required.");
		}
		// Each build creates a new QueryResult, though its TextFragment objects are shared with
		// any earlier build from this builder.
		QueryResult okpResult = new QueryResult();
		okpResult.source = source;
		okpResult.target = target;
		okpResult.setFuzzyScore(fuzzyScore);
		okpResult.entryId = entryId;
		okpResult.engine = engine;
		// Stays null when setMatchType was never called.
		okpResult.matchType = matchType;

		// A null context is written as the text "null", e.g.
		// "evtator_TM_segment_ID=12;evtator_TM_context_string=null".
		okpResult.origin = "evtator_TM_segment_ID=" + entryId + ";evtator_TM_context_string=" + context;

		return okpResult;
	}
}
