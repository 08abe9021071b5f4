/*
 * Names three layout task kinds: form, image and text.
 */
package com.evtator.support.layout;

public enum LayoutTaskType {

	form,
	image,
	text
}
