/*
 * Carries the output of a pipeline run: a result object, an optional manifest path and a map of
 * extra properties keyed by the constants below. Two getters read known properties and cast them
 * to FileLocator.
 */
package com.evtator.support.translation;

import com.evtator.support.io.FileLocator;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PipelineResult implements Serializable {
	private static final long serialVersionUID = -2992754358613194467L;

	// constants needed to read properties afterwards
	public static final String TMP_DIR_KEY = "temp_dir";
	/**
	 * getXliffFileLocator and getTempDir read XLF_LOC_KEY and TMP_DIR_KEY; the other two keys are
	 * reached only through getProperty.
	 */
	public static final String XLF_LOC_KEY = "xlf_loc";
	public static final String MANIFEST_PATH_KEY = "mani_path";
	public static final String TARGET_LANG_FILE_KEY = "target_lang_file";

	private Object result;
	private String manifestPath;

	/**
	 * Serializing this object also writes this map, so stored values must themselves be
	 * serializable.
	 */
	private Map<String, Object> propertyMap = new HashMap<>();

	public PipelineResult() {
	}

	/**
	 * Only this constructor and the two-argument form reject a null result; setResult and the
	 * no-argument constructor allow one.
	 */
	public PipelineResult(Object result) {
		this();
		if (result == null) {
			throw new IllegalArgumentException("Please provide a result object.");
		}
		this.result = result;
	}

	public PipelineResult(Object result, String manifestPath) {
		this(result);
		this.manifestPath = manifestPath;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public String getManifestPath() {
		return manifestPath;
	}

	public void setManifestPath(String manifestPath) {
		this.manifestPath = manifestPath;
	}

	public void addProperty(String key, Object o) {
		if (key == null || key.isEmpty()) {
			throw new IllegalArgumentException("Please provide a key in String format, perferably using one of the constants in this class.");
		}
		if (o == null) {
			throw new IllegalArgumentException("Please provide an object to put into the properties.");
		}
		propertyMap.put(key, o);
	}

	public Object getProperty(String key) {
		if (key == null || key.isEmpty()) {
			throw new IllegalArgumentException("Please provide a key in String format, perferably using one of the constants in this class.");
		}
		// Null values are never stored, so null here always means the key is absent.
		if (!propertyMap.containsKey(key)) {
			return null;
		}
		return propertyMap.get(key);
	}

	/**
	 * Throws ClassCastException if an object that is not a FileLocator was stored under the key.
	 */
	public FileLocator getXliffFileLocator() {
		return (FileLocator) getProperty(XLF_LOC_KEY);
	}

	public FileLocator getTempDir() {
		return (FileLocator) getProperty(TMP_DIR_KEY);
	}
}
