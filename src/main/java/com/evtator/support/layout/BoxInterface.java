package com.evtator.support.layout;

/**
 * Common public interface for boxes used in layout tasks.
 */
public interface BoxInterface {

	/**
	 * Short ID of the box
	 */
	String getUid();

	/**
	 * Sizes are in millimetres.
	 */
	double getWidthMm();
	double getHeightMm();

	/**
	 * Position on the page, in millimetres.
	 */
	double getPageXMm();
	double getPageYMm();

	/**
	 * @return <code>true</code> if type is {@link Box#CONTENT_TYPE_TEXT}
	 */
	boolean isTextBox();

	/**
	 * @return <code>true</code> if type is {@link Box#CONTENT_TYPE_PICTURE}
	 */
	boolean isPictureBox();

	String getPlacementCategory();
	
	/**
	 * null means no fixed transformation; otherwise only the transformation with this key is
	 * considered for the box.
	 */
	String getTransformationKey();

	/**
	 * Box returns -1 when no priority is set.
	 */
	int getPriority();

	boolean canPlaceContent();

	/**
	 * If this box can take meta data as parameter.
	 */
	boolean canPlaceMetadata();

	/**
	 * Mimetypes placeable into this box, e.g. <tt>text/xml,text/plain,...</tt>
	 */
	String[] getPlacableTextMimetypes();

}
