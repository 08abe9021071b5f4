/*
 * Package-private holder that pairs a text string with a field name.
 */
package com.evtator.support.util;

class WordData {
	String text;
	String fieldName;

}
