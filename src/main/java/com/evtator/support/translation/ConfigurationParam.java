/*
 * Holds translation matching settings (thresholds, penalties and their on/off switches) and checks
 * each numeric one against an inclusive lower and upper bound. The bounds live in two static maps
 * shared by every instance. Each constructor resets them, and setting matchingThreshold raises the
 * minimum of preTransThreshold and autoConfirmThreshold to that value. The XML constructor reads
 * each setting from a preference element, falls back to a default, validates it and then assigns
 * all eight fields at once. toMap turns the current values into strings and adds placeholder keys
 * that mirror the thresholds.
 */
package com.evtator.support.translation;

import com.evtator.support.json.ClassAnalyzer;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.util.HashMap;
import java.util.Map;

public class ConfigurationParam {

	public static final String PREFERENCE_ID_KEY = "preference@id";
	public static final String VALUE_ELEMENT = "value";
	public static final String TRANSLATION_PREFERENCES_KEY_SEPARATOR = "_";

	/**
	 * With the no-argument constructor these -1 and false values remain until setValue is called;
	 * the XML constructor overwrites all eight.
	 */
	@ClassAnalyzer.Key
	public int preTransThreshold = -1;
	@ClassAnalyzer.Key
	public boolean doAutoConfirm = false;
	@ClassAnalyzer.Key
	public int autoConfirmThreshold = -1;
	@ClassAnalyzer.Key
	public boolean doApplyMatchPenalty = false;
	@ClassAnalyzer.Key
	public int matchPenalty = -1;
	@ClassAnalyzer.Key
	public boolean doApplyContextPenalty = false;
	@ClassAnalyzer.Key
	public int contextPenalty = -1;
	@ClassAnalyzer.Key
	public int matchingThreshold = -1;

	/**
	 * These are static, so a bound changed through one instance applies to validate calls
	 * everywhere, and constructing any instance puts the two raised minimums back to 0.
	 */
	private static Map<String, Integer> minMap = new HashMap<>();
	private static Map<String, Integer> maxMap = new HashMap<>();

	public ConfigurationParam() {
		initMinMaxValues();
	}

	public ConfigurationParam(AXml prefsXml) {
		initMinMaxValues();

		// extract parameters from preferences and use default values if preference values are not found
		int matchingThreshold = getIntegerPref(prefsXml, "matchingThreshold", 70);
		// matchingThreshold must be validated and written into the minimums before the two
		// thresholds below. For example, matching 80 with preTransThreshold 70 throws, while the
		// defaults 70, 70 and 100 all pass.
		validate("matchingThreshold", matchingThreshold);
		updateMinMap(matchingThreshold);

		int preTransThreshold = getIntegerPref(prefsXml, "preTransThreshold", 70);
		validate("preTransThreshold", preTransThreshold);

		boolean doAutoConfirm = getBooleanPref(prefsXml, "doAutoConfirm", false);
		int autoConfirmThreshold = getIntegerPref(prefsXml, "autoConfirmThreshold", 100);
		validate("autoConfirmThreshold", autoConfirmThreshold);

		boolean doApplyMatchPenalty = getBooleanPref(prefsXml, "doApplyMatchPenalty", false);
		int matchPenalty = getIntegerPref(prefsXml, "matchPenalty", 5);
		validate("matchPenalty", matchPenalty);

		boolean doApplyContextPenalty = getBooleanPref(prefsXml, "doApplyContextPenalty", false);
		int contextPenalty = getIntegerPref(prefsXml, "contextPenalty", 5);
		validate("contextPenalty", contextPenalty);

		// Fields are assigned only after every value has passed validation, so a throw above
		// leaves no partly set instance.
		initParams(matchingThreshold, preTransThreshold, doAutoConfirm, autoConfirmThreshold, doApplyMatchPenalty, matchPenalty, doApplyContextPenalty, contextPenalty);
	}

	/**
	 * Looks up the id "com_evtator_Translation_" plus the key, e.g.
	 * "com_evtator_Translation_matchPenalty"; a missing preference gives the default.
	 */
	private int getIntegerPref(AXml prefsXml, String prefKey, int defaultValue) {
		AXml pref = prefsXml.find(PREFERENCE_ID_KEY, "com_evtator_Translation" + "_" + prefKey);
		if (pref == null) {
			return defaultValue;
		}
		return pref.getInt(VALUE_ELEMENT, defaultValue);
	}
	private boolean getBooleanPref(AXml prefsXml, String prefKey, boolean defaultValue) {
		AXml pref = prefsXml.find(PREFERENCE_ID_KEY, "com_evtator_Translation" + "_" + prefKey);
		if (pref == null) {
			return defaultValue;
		}
		return pref.getBoolean(VALUE_ELEMENT, defaultValue);
	}

	private void initMinMaxValues() {
		minMap.put("matchingThreshold", 0);
		minMap.put("preTransThreshold", 0);
		minMap.put("autoConfirmThreshold", 0);
		minMap.put("matchPenalty", 0);
		minMap.put("contextPenalty", 0);

		maxMap.put("matchingThreshold", 100);
		maxMap.put("preTransThreshold", 100);
		maxMap.put("autoConfirmThreshold", 100);
		maxMap.put("matchPenalty", 100);
		maxMap.put("contextPenalty", 100);
	}

	private void initParams(
			int matchingThreshold,
			int preTransThreshold,
			boolean doAutoConfirm,
			int autoConfirmThreshold,
			boolean doApplyMatchPenalty,
			int matchPenalty,
			boolean doApplyContextPenalty,
			int contextPenalty)
	{
		this.matchingThreshold = matchingThreshold;
		this.preTransThreshold = preTransThreshold;
		this.doAutoConfirm = doAutoConfirm;
		this.autoConfirmThreshold = autoConfirmThreshold;
		this.doApplyMatchPenalty = doApplyMatchPenalty;
		this.matchPenalty = matchPenalty;
		this.doApplyContextPenalty = doApplyContextPenalty;
		this.contextPenalty = contextPenalty;
	}

	/**
	 * Stores the value as given, without range checks. For matchingThreshold it also moves the
	 * shared minimum used by later validate calls. Boolean keys throw here and must go through the
	 * other overload.
	 */
	public void setValue(String key, int value) {
		switch (key) {
		case "matchingThreshold":
			matchingThreshold = value;
			updateMinMap(value);
			break;
		case "preTransThreshold":
			preTransThreshold = value;
			break;
		case "autoConfirmThreshold":
			autoConfirmThreshold = value;
			break;
		case "matchPenalty":
			matchPenalty = value;
			break;
		case "contextPenalty":
			contextPenalty = value;
			break;
		default:
			throw new IllegalArgumentException("Invalid configuration key provided: " + key);
		}
	}

	/**
	 * Makes matchingThreshold the lower bound for preTransThreshold and autoConfirmThreshold;
	 * their upper bound stays 100.
	 */
	private void updateMinMap(int matchingThreshold) {
		minMap.put("preTransThreshold", matchingThreshold);
		minMap.put("autoConfirmThreshold", matchingThreshold);
	}

	/**
	 * Accepts only the three switches; numeric keys throw here.
	 */
	public void setValue(String key, boolean value) {
		switch (key) {
		case "doAutoConfirm":
			doAutoConfirm = value;
			break;
		case "doApplyMatchPenalty":
			doApplyMatchPenalty = value;
			break;
		case "doApplyContextPenalty":
			doApplyContextPenalty = value;
			break;
		default:
			throw new IllegalArgumentException("Invalid configuration key provided: " + key);
		}
	}

	/**
	 * Both bounds are inclusive: with min 0 and max 100, the values 0 and 100 pass while -1 and
	 * 101 throw.
	 */
	public static void validate(String key, int value) {
		int min = getMin(key);
		int max = getMax(key);
		if (value < min) {
			throw new IllegalArgumentException("Invalid parameter value for user preferences key " + key + ": value " + value + " must be higher than minimum of " + min);
		} else if (value > max){
			throw new IllegalArgumentException("Invalid parameter value for user preferences key " + key + ": value " + value + " must be lower than maximum of " + max);
		}
	}

	/**
	 * Only the five numeric keys are present. Any other key returns null here or in getMin, and
	 * unboxing that null throws NullPointerException.
	 */
	private static int getMax(String key) {
		return maxMap.get(key);
	}

	private static int getMin(String key) {
		return minMap.get(key);
	}

	/**
	 * Builds a fresh map of all eight settings. It passes the same defaults the XML constructor
	 * uses (100, 70, 5) as TypeConversion's second argument.
	 */
	public Map<String, String> toMap() {
		Map<String, String> paramMap = new HashMap<>();

		String autoConfirmThreshold = TypeConversion.toString(this.autoConfirmThreshold, TypeConversion.toString(100));
		String preTransThreshold = TypeConversion.toString(this.preTransThreshold, TypeConversion.toString(70));
		String matchingThreshold = TypeConversion.toString(this.matchingThreshold, TypeConversion.toString(70));
		String matchPenalty = TypeConversion.toString(this.matchPenalty, TypeConversion.toString(5));
		String contextPenalty = TypeConversion.toString(this.contextPenalty, TypeConversion.toString(5));

		paramMap.put("doAutoConfirm", ((Boolean) doAutoConfirm).toString());
		paramMap.put("autoConfirmThreshold", autoConfirmThreshold);
		paramMap.put("matchingThreshold", matchingThreshold);
		paramMap.put("preTransThreshold", preTransThreshold);
		paramMap.put("doApplyMatchPenalty", ((Boolean) doApplyMatchPenalty).toString());
		paramMap.put("matchPenalty", matchPenalty);
		paramMap.put("doApplyContextPenalty", ((Boolean) doApplyContextPenalty).toString());
		paramMap.put("contextPenalty", contextPenalty);
		// ${threshold} repeats matchingThreshold and ${fillTargetThreshold} repeats
		// preTransThreshold, while ${fillTarget} is always true.
		paramMap.put("${threshold}", matchingThreshold);
		paramMap.put("${fillTarget}", "true");
		paramMap.put("${fillTargetThreshold}", preTransThreshold);

		return paramMap;
	}

	@Override
	public String toString() {
		return "matchingThreshold: " + matchingThreshold + "; preTransThreshold: " + preTransThreshold + "; doAutoConfirm: " + doAutoConfirm + "; autoConfirmThreshold: " + autoConfirmThreshold +
			"; doApplyMatchPenalty: " + doApplyMatchPenalty + "; matchPenalty: " + matchPenalty + "; doApplyContextPenalty: " + doApplyContextPenalty + "; contextPenalty: " + contextPenalty;
	}

}
