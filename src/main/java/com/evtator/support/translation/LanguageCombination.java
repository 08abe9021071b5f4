/*
 * Value object for a source and target language pair, each with a language ID and a TM locale;
 * equality and hashing use all four fields.
 */
package com.evtator.support.translation;

/**
 * A container to represent a translation pair: source language and target language
 */
public class LanguageCombination {
	public String sourceLanguageID;
	public String sourceTmLocale;
	public String targetLanguageID;
	public String targetTmLocale;

	public LanguageCombination(String sourceLanguageID, String sourceTmLocale, String targetLanguageID, String targetTmLocale) {
		this.sourceLanguageID = sourceLanguageID;
		this.sourceTmLocale = sourceTmLocale;
		this.targetLanguageID = targetLanguageID;
		this.targetTmLocale = targetTmLocale;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		LanguageCombination that = (LanguageCombination) o;

		// Fields are compared by calling equals on this object's values, so all four must be
		// non-null here and in hashCode, or a NullPointerException is thrown.
		if (!sourceLanguageID.equals(that.sourceLanguageID)) return false;
		if (!sourceTmLocale.equals(that.sourceTmLocale)) return false;
		if (!targetLanguageID.equals(that.targetLanguageID)) return false;
		return targetTmLocale.equals(that.targetTmLocale);
	}

	@Override
	public int hashCode() {
		// Combines the four field hashes with the multiplier 31, in the same field order as
		// equals, so equal objects hash alike.
		int result = sourceLanguageID.hashCode();
		result = 31 * result + sourceTmLocale.hashCode();
		result = 31 * result + targetLanguageID.hashCode();
		result = 31 * result + targetTmLocale.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "LanguageCombination{" +
				"sourceLanguageID='" + sourceLanguageID + '\'' +
				", sourceTmLocale='" + sourceTmLocale + '\'' +
				", targetLanguageID='" + targetLanguageID + '\'' +
				", targetTmLocale='" + targetTmLocale + '\'' +
				'}';
	}

	/**
	 * Gives the IDs only: for example, "en" and "de" give "en > de".
	 */
	public String toStringShort() {
		return sourceLanguageID + " > " + targetLanguageID;
	}
}
