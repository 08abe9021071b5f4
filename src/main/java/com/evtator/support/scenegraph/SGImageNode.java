/*
 * Scene node that asks the platform to load an image from a URL and shows it centered in a fixed
 * target box, shrunk to fit when larger. Changing the URL cancels any pending request and starts a
 * new one, and the loaded image arrives through setBufferedImage. Each change to the target size
 * or the image recomputes the drawn size and calls contentsChanged, so cached renders are dropped.
 */
package com.evtator.support.scenegraph;

/** A scenegraph node that displays an image loaded from a provided URL. */
public class SGImageNode extends SGNode {

    protected String url;
    private int targetWidth;
    private int targetHeight;

    private SGBufferedImage image;
    private int imageWidth;
    private int imageHeight;
    private SGPlatform.LoadImageRequest loadImageRequest;
    
    public SGImageNode(String url, int targetWidth, int targetHeight) {
        setTargetSize(targetWidth, targetHeight);
        setURL(url);
    }
   
    public void setURL(String url) {
        // Null-safe comparison, so a new load starts only when the URL actually changes and
        // repeated identical calls do not reload.
        if (this.url == null ? url != null : !this.url.equals(url)) {
            if (loadImageRequest != null) {
            	loadImageRequest.cancel();
            }
            this.url = url;
            loadImageRequest = SGFactory.loadImageAsync(url, this);
        }    
    }
    
    /** Sets the target size to render the image into. The target size could be the size of a scenegraph node - e.g. a button. */  
    public void setTargetSize(int targetWidth, int targetHeight) {
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        calcImageSize();
        contentsChanged();
    }
    
    public void setBufferedImage(SGBufferedImage image) {
    	// Clearing the request marks loading as finished, so a later URL change does not cancel
    	// it.
    	loadImageRequest = null;
    	this.image = image;
        calcImageSize();
        contentsChanged();
    }

    private void calcImageSize() {
        if (image != null) {
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();

            // Scaling only ever shrinks. The smaller ratio keeps the aspect ratio, e.g. 200x100
            // into a 100x100 box gives scale 0.5 and 100x50.
            if (targetHeight < imageHeight || targetWidth < imageWidth) {
                // Image is larger than target box - scale it down.

                float scale = Math.min((float)targetWidth / imageWidth, (float)targetHeight / imageHeight);

                imageHeight = Math.round(scale * imageHeight);
                imageWidth = Math.round(scale * imageWidth);
            }
        }
        else {
            imageHeight = 0;
            imageWidth = 0;
        }

        // The node's size is always the target box, whatever the image's size.
        setSize(targetWidth, targetHeight, 0);
    }
    
    @Override
    protected void drawNode(SGGraphics g) {
        SGRect bounds = geometry.getBounds();
        
        if (image != null) {

            // Center image
            int x = (targetWidth - imageWidth) / 2;
            int y = (targetHeight - imageHeight) / 2;

            g.translate(bounds.x, bounds.y);
            g.drawImage(image, x, y, imageWidth, imageHeight);
            g.translate(-bounds.x, -bounds.y);
        }
    }
    
    @Override
    protected SGRect drawBounds() {
        return geometry.getBounds();
    }
}
