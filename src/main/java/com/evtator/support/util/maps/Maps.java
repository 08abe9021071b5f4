package com.evtator.support.util.maps;

/**
 * This class defines some tools, which are used by more than one Map API.
 */
public class Maps {

	public static enum Mode {
		VIEW,
		EDIT,
		QUERY
	}
	
	public static enum Controls {
		SMALL,
		LARGE,
		DEFAULT
	}
	
	public static class MapPreferences {
		
		/**
		 * Free-form text. No values are checked here.
		 */
		public String mapType; 						
	}
}
