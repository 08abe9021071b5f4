package com.evtator.support.scenegraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tree node. A child has exactly one parent; changes mark the node and its ancestors dirty, and
 * each node remembers the area it last drew, so both old and new areas can be repainted.
 */
public abstract class SGNode {
	protected static final boolean debug = false;

	private SGNode parent;
	private List<SGNode> children;
	private Object tag;

	private SGEffect effect;
	private boolean isDirty;

	protected double x;
	protected double y;
	protected SGGeometry geometry;

	private double rotate;
	private double scale;
	private double alpha;

	private boolean visible;

	private SGDirtyRects.DirtyRect drawRect;
	private CachedProperties cachedProperties; 

	private Map<SGNodeProperties.Key<?>, Object> userProperties;

	public SGNode() {
		this(0, 0, 0, 0);
	}

	/**
	 * Geometry is centered on the origin; height is used as ascent, with descent 0.
	 */
	public SGNode(double x, double y, double width, double height) {
		children = new ArrayList<>();
		rotate = 0;
		scale = 1;
		alpha = 1;
		visible = true;
		isDirty = true;
		cachedProperties = new CachedProperties();

		this.x = x;
		this.y = y;
		geometry = new SGGeometry(width, height, 0, SGGeometry.HAnchor.CENTER, SGGeometry.VAnchor.CENTER);
	}

	public SGNode getParent() {
		return parent;
	}

	private void setParent(SGNode parent) {
		this.parent = parent;
	}

	public Object getTag() {
		return tag;
	}
	
	public void setTag(Object tag) {
		this.tag = tag;
	}

	/** Sets the node's effect - null for none */
	public void setEffect(SGEffect effect) {
		// The cache is cleared and rebuilt at once when an effect is set; only the parent is
		// marked dirty.
		this.effect = effect;
		cachedProperties.clear();
		
		if (effect != null) {
			cachedImage();
		}

		setParentDirty();
	}

	/** Sets the scale applied to this node. This node and its children are scaled by this factor. */
	public void setScale(double scale) {
		this.scale = scale;
		setDirty();
	}

	/** Sets the rotation in radian applied to this node. */
	public void setRotation(double rotation) {
		rotate = rotation;
		setDirty();
	}

	/** Sets the position of this node in its parent's coordinate system. */
	public void setLocation(double x, double y) {
		this.x = x;
		this.y = y;
		setDirty();
	}

	public void setSize(double width, double height) {
		setSize(width, height, 0);
	}

	/**
	 * Clears the cache because the cached image size comes from the bounds.
	 */
	public void setSize(double width, double ascent, double descent) {
		geometry.setSize(width, ascent, descent);
		cachedProperties.clear();
		setDirty();
	}

	public void setAnchor(SGGeometry.HAnchor hAnchor, SGGeometry.VAnchor vAnchor) {
		geometry.setAnchor(hAnchor, vAnchor);
		cachedProperties.clear();
		setDirty();
	}

	/** A hidden node is not drawn, nor are its subnodes. */
	public void setVisible(boolean f) {
		// Marks dirty only on an actual change.
		if (f != visible) {
			visible = f;
			setDirty();
		}
	}

	/** Returns the x coordinate of this node in its parents' coordinate system. */
	public double getX() {
		return x;
	}

	/** Returns the y coordinate of this node in its parents' coordinate system. */
	public double getY() {
		return y;
	}

	public double getWidth() {
		return geometry.getWidth();
	}

	/**
	 * Height is ascent plus descent.
	 */
	public double getHeight() {
		return geometry.getAscent() + geometry.getDescent();
	}

	/** Returns the currently set rotation, equivalent to the value previously set by setRotation(double), in radian */
	public double getRotation() {
		return rotate;
	}

	/** Returns the currently set scale, equivalent to the value previously set by setScale(double) */
	public double getScale() {
		return scale;
	}

	public void setAlpha(double a) {
		alpha = a;
		setDirty();
	}

	/** Returns whether this node has changed since it was last drawn. */
	public boolean isDirty() {
		return isDirty;
	}

	/** Marks this node and its ancestors as dirty. */
	public void setDirty() {
		isDirty = true;
		setParentDirty();
	}


	/**
	 * Also clears the parent's cache because its effect image includes this subtree; setDirty
	 * repeats this up to the root.
	 */
	protected void setParentDirty() {
		if (parent != null) {
			parent.setDirty();
			parent.cachedProperties.clear();
		}
	}

	/** Call this after the image drawn in drawNode has changed. The node will also be marked as dirty. */
	protected void contentsChanged() {
		cachedProperties.clear();
		
		setDirty();
	}

	/** Draws this node and its tree into the given graphics object, collecting the drawn areas in dirtyRects if given. */
	public final void draw(SGGraphics g, SGDirtyRects dirtyRects) {
		SGDirtyRects.DirtyRect newDrawRect = null;

		if (visible) {
			g.translate(x, y);

			boolean doRestore = false;
			if (scale != 1 || rotate != 0 || alpha != 1) {
				doRestore = true;

				g.save();

				if (scale != 1) {
					g.scale(scale);
				}
				if (rotate != 0) {
					g.rotate(rotate);
				}
				if (alpha != 1) {
					g.setAlpha(g.getAlpha() * alpha);
				}
			}

			SGRect drawBounds = drawBounds();

			// With an effect, the cached image replaces drawNode and the children; the children
			// are not drawn directly.
			if (effect != null) {
				SGBufferedImage img = cachedImage();

				if (img != null && cachedProperties.bounds != null) {
					double xx = cachedProperties.bounds.x;
					double yy = cachedProperties.bounds.y;
					// The image's top-left corresponds to the bounds' top-left, shifted by the
					// effect offsets.
					g.translate(effect.xOffset() + xx, effect.yOffset() + yy);
					g.drawImage(img, 0, 0);
					newDrawRect = g.createDirtyRect(0, 0, img.getWidth(), img.getHeight());
					g.translate(-effect.xOffset() - xx, -effect.yOffset() - yy);
				} 
			} else {
				drawNode(g);

				if (drawBounds != null) {
					newDrawRect = g.createDirtyRect(drawBounds.x, drawBounds.y, drawBounds.width, drawBounds.height);
				}

				for (SGNode child: children) {
					child.draw(g, dirtyRects);
				}
			}

			if (dirtyRects != null) {
				// add ignores null, so nodes that drew nothing add nothing.
				dirtyRects.add(drawRect);
				dirtyRects.add(newDrawRect);
			}

			if (doRestore) {
				g.restore();
			}

			g.translate(-x, -y);
		} else {
			// Hidden subtree: the node and each descendant report their last drawn area once, then forget it.
			handleInvisibleChild(dirtyRects);
		}

		drawRect = newDrawRect;
		isDirty = false;
	}

	private void handleInvisibleChild(SGDirtyRects dirtyRects) {
		if (drawRect != null && dirtyRects != null) {
			dirtyRects.add(drawRect);
		}
		drawRect = null;

		for (SGNode child: children) {
			child.handleInvisibleChild(dirtyRects);
		}
	}

	public int getChildCount() {
		return children.size();
	}

	public SGNode getChild(int i) {
		return children.get(i);
	}

	/**
	 * End index is exclusive; removing at startIndex each time works because the list shifts down.
	 */
	public void remove(int startIndex, int endIndex) {
		for (int i = startIndex; i < endIndex; i++) {
			SGNode child = children.remove(startIndex);
			child.setParent(null);
		}
		setDirty();
		cachedProperties.clear();
	}

	public void remove(SGNode child) {
		children.remove(child);
		child.setParent(null);
		setDirty();
		cachedProperties.clear();
	}

	public void removeFromParent() {
		if (parent != null) {
			parent.remove(this);
		}
	}

	/**
	 * A node may have only one parent; detach it first.
	 */
	public void add(int index, SGNode child) {
		if (child.getParent() != null) {
			throw new IllegalStateException("Child already attached to a parent - remove first");
		}
		children.add(index, child);
		child.setParent(this);
		setDirty();
		cachedProperties.clear();
	}

	public void add(SGNode child) {
		if (child.getParent() != null) {
			throw new IllegalStateException("Child already attached to a parent - remove first");
		}
		children.add(child);
		child.setParent(this);
		setDirty();
		cachedProperties.clear();
	}

	/** Returns the most topmost node of this node's tree that is hit by the point, or null. */
	public SGNode hit(double xx, double yy) {
		// Later children are drawn on top, so they are tested first.
		if (!visible) {
			return null;
		}

		xx -= x;
		yy -= y;

		if (rotate != 0) {
			double xx2 = xx * Math.cos(-rotate) - yy * Math.sin(-rotate);
			double yy2 = xx * Math.sin(-rotate) + yy * Math.cos(-rotate);
			xx = xx2;
			yy = yy2;
		}

		xx /= scale;
		yy /= scale;

		for (int i = children.size()-1; i >= 0; i--) {
			SGNode childHit = children.get(i).hit(xx, yy);
			if (childHit != null) {
				return childHit;
			}
		}

		SGRect bounds = geometry.getBounds();

		if (bounds != null) {
			if (bounds.contains(xx, yy)) {
				return this;
			}
		}

		return null;
	}

	/** Renders this node's tree into an image, filtered by the effect, and caches it until invalidated. */
	private SGBufferedImage cachedImage() {
		if (cachedProperties.filteredImage == null || cachedProperties.bounds == null) {
			SGRect bounds = bounds();
			cachedProperties.bounds = bounds;

			if (bounds != null) {
				int w = (int)(Math.ceil(bounds.width));
				int h = (int)(Math.ceil(bounds.height));

				cachedProperties.filteredImage = SGFactory.createBufferedImage(w, h);

				SGGraphics g2 = cachedProperties.filteredImage.createGraphics();
				// Shifts so the bounds' top-left lands at pixel 0,0 of the image.
				g2.translate(-bounds.x, -bounds.y);

				drawNode(g2);
				for (SGNode child : children) {
					child.draw(g2, null);
				}

				g2.dispose();
				
				if (effect != null) {
					cachedProperties.filteredImage = effect.filter(cachedProperties.filteredImage);
				}
			} else {
				// Without bounds a 1x1 image is cached and left unfiltered.
				cachedProperties.filteredImage = SGFactory.createBufferedImage(1, 1);
			}
		}
		
		return cachedProperties.filteredImage;
	}
	
	/**
	 * By default a node draws nothing; a null drawBounds means the node adds no area of its own.
	 */
	protected void drawNode(SGGraphics g) {}
	
    protected SGRect drawBounds() {
        return null;
    }

    /** Returns the bounds of the overall tree starting with this node. */
	public final SGRect bounds() {
		SGRect childrenBounds = null;

		for (SGNode child: children) {
			SGRect b = child.bounds();
			if (b != null) {
				b = b.transformedBounds(child.x, child.y, child.scale, child.rotate);
				childrenBounds = SGRect.union(childrenBounds, b);
			}
		}

		return SGRect.union(childrenBounds, drawBounds());
	}

	public <T> void setUserProperty(SGNodeProperties.Key<T> key, T value) {
		if (userProperties == null) {
			userProperties = new HashMap<>();
		}
		userProperties.put(key, value);
	}

	public <T> T getUserProperty(SGNodeProperties.Key<T> key, T dflt) {
		// The default is returned only for an absent key; a stored null is returned as null.
		if (userProperties == null || !userProperties.containsKey(key)) {
			return dflt;
		}
		// setUserProperty ties the value type to the key's T, which this unchecked cast relies on.
		return (T) userProperties.get(key);
	}

	/**
	 * Image and bounds are built together and cleared together on any change to the subtree.
	 */
	private static class CachedProperties {
		public SGBufferedImage filteredImage;
		public SGRect bounds;
		
		public void clear() {
			filteredImage = null;
			bounds = null;
		}
	}
}
