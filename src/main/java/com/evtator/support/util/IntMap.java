package com.evtator.support.util;

import java.util.Hashtable;

/**
 * Map int values to a String value and vice versa.<br />
 * It is only possible to create a two side IntMap if the values are unique.
 */
public final class IntMap {
    private Hashtable<Integer, String> intH;
    private Hashtable<String, Integer> stringH;
	
    private int defaultIntValue;
    private String defaultStringValue;
    
    // both side
    public IntMap(int[] i, String[] s, int defaultIntValue, String defaultStringValue) {
        intH = new Hashtable<Integer, String>();
        stringH = new Hashtable<String, Integer>();
    	this.defaultIntValue = defaultIntValue;
    	this.defaultStringValue = defaultStringValue;
        for (int j = 0; j < i.length; j++) {
        	// i and s are parallel arrays and s needs at least i.length entries. Hashtable rejects
        	// null strings.
        	intH.put(i[j], s[j]);
        	// On duplicate strings the later int wins, which is why both-side maps need unique
        	// values.
        	stringH.put(s[j], i[j]);
        }
    }
    
    // int to String initing
    public IntMap(int[] i, String[] s, String defaultStringValue) {
    	// stringH stays null, so getInt and getIntEx throw for maps built this way.
    	intH = new Hashtable<Integer, String>();
    	this.defaultStringValue = defaultStringValue;
        for (int j = 0; j < i.length; j++) {
        	intH.put(i[j], s[j]);
        }
    }
    
    // String to int initing
    public IntMap(int[] i, String[] s, int defaultIntValue) {
    	// intH stays null, so getString and getStringEx throw for maps built this way.
    	stringH = new Hashtable<String, Integer>();
        this.defaultIntValue = defaultIntValue;
        for (int j = 0; j < i.length; j++) {
        	stringH.put(s[j], i[j]);
        }
    }

    
	/**
	 * Map String key to int, use default value for not mapped key values.
	 */
	public int getInt(String key) {
		if (stringH == null) {
			throw new IllegalArgumentException("mapping from this side not initialized");
		}
		// Checked before get because Hashtable throws NullPointerException on a null key.
		if (key == null) {
			return defaultIntValue;
		}
		Integer value = stringH.get(key);
		if (value != null) {
			return value.intValue();
		} else {
			return defaultIntValue;
		}
	}
    
    /**
	 * Map String key to int. If key is not mapped an IllegalArgumentException is thrown
	 */
	public int getIntEx(String key) throws IllegalArgumentException {
        if (stringH == null) {
            throw new IllegalArgumentException("mapping from this side not initialized");
        }
		// A null key fails with IllegalArgumentException here rather than a NullPointerException
		// from Hashtable.
		if (key == null) {
			throw new IllegalArgumentException("No mapping to int for key '" + key + "'");
		}
        Integer value = stringH.get(key);
        if (value != null) {
            return value.intValue();
        } else {
            throw new IllegalArgumentException("No mapping to int for key '"+key+"'");
        }
    }
    
    /**
	 * Map key to String, use default value for not mapped key values.
	 */
	public String getString(int key) {
		if (intH == null) {
			throw new IllegalArgumentException("mapping from this side not initialized");
		}
		// key is boxed to Integer for the lookup.
		String value = intH.get(key);
		if (value != null) {
			return value;
		} else {
			return defaultStringValue;
		}
	}
    
    /**
     * Map key to String. If key is not mapped an IllegalArgumentException is thrown
     */
    public String getStringEx(int key) {
        if (intH == null) {
            throw new IllegalArgumentException("mapping from this side not initialized");
        }
        String value = intH.get(key);
        if (value != null) {
            return value;
        } else {
            throw new IllegalArgumentException("No mapping to String for key '"+key+"'");
        }
    }
}
