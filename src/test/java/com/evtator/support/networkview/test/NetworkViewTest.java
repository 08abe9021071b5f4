package com.evtator.support.networkview.test;

import com.evtator.support.networkview.AssetItem;
import com.evtator.support.networkview.NetworkView;
import com.evtator.support.networkview.NetworkViewController;
import com.evtator.support.networkview.NetworkViewData;
import com.evtator.support.networkview.RelationItem;
import com.evtator.support.scenegraph.SGFactory;
import com.evtator.support.scenegraph.SGNode;
import com.evtator.support.scenegraph.SGRect;
import com.evtator.support.scenegraph.java2d.Java2DAnimationManager;
import com.evtator.support.scenegraph.java2d.Java2DPlatform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * An asset with its relations drawn on the scene graph, and a click on a relation.
 */
public class NetworkViewTest {

	static AssetItem asset(long id) {
		return new AssetItem(id, "asset " + id, null, null, false, null);
	}

	@Test
	public void testShowAndSelect() throws Exception {
		SGFactory.initialize(new Java2DPlatform());
		RelationItem parents = new RelationItem(1, "contains", RelationItem.Direction.PARENT, "contained in", Arrays.asList(asset(2), asset(3)), "parents");
		RelationItem children = new RelationItem(1, "contains", RelationItem.Direction.CHILD, "contains", Arrays.asList(asset(4)), "children");
		NetworkViewData data = new NetworkViewData(asset(1), Collections.singletonList(parents), Collections.singletonList(children),
			Collections.<RelationItem>emptyList());

		NetworkView view = new NetworkView(800, 400);
		view.setViewportSize(800, 400);
		final List<RelationItem> selected = new ArrayList<RelationItem>();
		NetworkViewController controller = new NetworkViewController(view, r -> selected.add(r));
		controller.modelChanged(data);
		Assert.assertTrue(((Java2DAnimationManager) SGFactory.animationManager()).runFrames(200));

		Assert.assertSame(view.getScene(), root(parents.getSGNode()));
		Assert.assertSame(view.getScene(), root(data.selectedAssetItem.getSGNode()));
		// the parent row lies above the selected asset, the child row below
		double[] p = center(parents.getSGNode());
		double[] a = center(data.selectedAssetItem.getSGNode());
		double[] c = center(children.getSGNode());
		Assert.assertTrue(p[1] < a[1] && a[1] < c[1]);

		controller.handleMousePressed((int) c[0], (int) c[1]);
		Assert.assertEquals(Collections.singletonList(children), selected);
		controller.handleMousePressed(0, 0);
		Assert.assertEquals(1, selected.size());
	}

	static SGNode root(SGNode n) {
		while (n.getParent() != null) {
			n = n.getParent();
		}
		return n;
	}

	/** Center of a node's bounds in scene coordinates. */
	static double[] center(SGNode n) {
		SGRect b = n.bounds();
		double x = b.x + b.width / 2;
		double y = b.y + b.height / 2;
		for (; n.getParent() != null; n = n.getParent()) {
			x = x * n.getScale() + n.getX();
			y = y * n.getScale() + n.getY();
		}
		return new double[] { x, y };
	}
}
