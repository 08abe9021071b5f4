/*
 * Scene node that draws a fixed image at the top-left of its anchored bounds. Setting an image
 * resizes the geometry to the image's size and marks the node dirty.
 */
package com.evtator.support.scenegraph;

/**
 * A ready to use image node - draws the provided {@link SGBufferedImage}.
 */
public class SGBufferedImageNode extends SGNode {
	private SGBufferedImage image;

	public SGBufferedImageNode(SGBufferedImage image) {
		setImage(image);
	}
	
	public void setImage(SGBufferedImage image) {
		this.image = image;
		// The full height goes into ascent with zero descent, so the bounds height equals the
		// image height.
		geometry.setSize(image.getWidth(), image.getHeight(), 0);
        setDirty();
	}
	
	@Override
	protected void drawNode(SGGraphics g) {
        double xx = geometry.getLeft();
        double yy = geometry.getTop();

        g.translate(xx, yy);
        g.drawImage(image, 0, 0);
        // Undoes the translation so nodes drawn later keep the caller's origin.
        g.translate(-xx, -yy);
	}

	@Override
	protected SGRect drawBounds() {
		return geometry.getBounds();
	}
}
