/*
 * Fluent builder for Translation entities. Chained setters fill the fields, fromEntry copies them
 * from an existing Translation, and build writes them into a new instance.
 */
package com.evtator.support.translation;

import com.evtator.model.corpus.impl.Translation;

public class TranslationBuilder {

	private Long segmentId;
	private String description;
	private String locale;
	private String context;
	private String segment;
	private String domain;
	private String domain2;
	/**
	 * A primitive, so it is 0 unless set, and build writes it to modifiedBy.
	 */
	private int userId;
	/**
	 * Null means unset; build then leaves the new Translation's own tcn untouched.
	 */
	private Integer tcn;

	public TranslationBuilder segmentId(Long segmentId) {
		this.segmentId = segmentId;
		return this;
	}

	public TranslationBuilder description(String description) {
		this.description = description;
		return this;
	}

	public TranslationBuilder locale(String locale) {
		this.locale = locale;
		return this;
	}

	public TranslationBuilder context(String context) {
		this.context = context;
		return this;
	}

	public TranslationBuilder segment(String segment) {
		this.segment = segment;
		return this;
	}

	public TranslationBuilder domain(String domain) {
		this.domain = domain;
		return this;
	}

	public TranslationBuilder domain2(String domain2) {
		this.domain2 = domain2;
		return this;
	}

	public TranslationBuilder userId(int userId) {
		this.userId = userId;
		return this;
	}

	public TranslationBuilder tcn(Integer tcn) {
		this.tcn = tcn;
		return this;
	}

	/**
	 * Copies every field, taking userId from the entry's modifiedBy; setters called afterwards
	 * override the copied values.
	 */
	public TranslationBuilder fromEntry(Translation entry) {
		segmentId(entry.getSegmentId());
		description(entry.getDescription());
		locale(entry.getLocale());
		context(entry.getContext());
		segment(entry.getSegment());
		domain(entry.getDomain());
		domain2(entry.getDomain2());
		userId(entry.getModifiedBy());
		tcn(entry.getTcn());

		return this;
	}

	/**
	 * Each call creates a new Translation, so one builder can produce several entries.
	 */
	public Translation build() {
		Translation translation = new Translation();
		translation.setSegmentId(this.segmentId);
		translation.setDescription(this.description);
		translation.setLocale(this.locale);
		translation.setContext(this.context);
		translation.setSegment(this.segment);
		translation.setDomain(domain);
		translation.setDomain2(this.domain2);
		translation.setModifiedBy(this.userId);
		if (this.tcn != null) {
			translation.setTcn(this.tcn);
		}

		return translation;
	}
}
