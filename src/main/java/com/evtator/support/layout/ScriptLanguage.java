/*
 * Script languages looked up by script mimetype.
 */
package com.evtator.support.layout;

public enum ScriptLanguage {

	JAVASCRIPT,
	APPLESCRIPT,
	VBSCRIPT;

	public static ScriptLanguage fromMimetype(String mimetype) {
		if ("application/javascript".equals(mimetype)) {
			return JAVASCRIPT;
		}
		// The ExtendScript mimetype also maps to JAVASCRIPT; unknown or null mimetypes return
		// null.
		if ("application/vnd.adobe.extend-script".equals(mimetype)) {
			return JAVASCRIPT;
		}
		if ("application/x-applescript-text".equals(mimetype)) {
			return APPLESCRIPT;
		}
		if ("application/x-vbs".equals(mimetype)) {
			return VBSCRIPT;
		}
		return null;
	}

	
	/**
	 * Lowercases the constant name, so JAVASCRIPT prints as "javascript".
	 */
	@Override
	public String toString() {
		return super.toString().toLowerCase();
	}


}
