package com.evtator.support.scenegraph.test;

import com.evtator.support.scenegraph.SGDirtyRects;
import com.evtator.support.scenegraph.SGFactory;
import com.evtator.support.scenegraph.SGGraphics;
import com.evtator.support.scenegraph.SGGroup;
import com.evtator.support.scenegraph.SGImageNode;
import com.evtator.support.scenegraph.SGNode;
import com.evtator.support.scenegraph.SGNodeProperties;
import com.evtator.support.scenegraph.SGRect;
import com.evtator.support.scenegraph.SGRectNode;
import com.evtator.support.scenegraph.SGScene;
import com.evtator.support.scenegraph.SGTextNode;
import com.evtator.support.scenegraph.animation.SGAnimation;
import com.evtator.support.scenegraph.animation.SGAnimations;
import com.evtator.support.scenegraph.animation.SGEasing;
import com.evtator.support.scenegraph.filter.SGEffectChain;
import com.evtator.support.scenegraph.filter.SGHighlightEffect;
import com.evtator.support.scenegraph.filter.SGIdentityEffect;
import com.evtator.support.scenegraph.java2d.Java2DAnimationManager;
import com.evtator.support.scenegraph.java2d.Java2DImage;
import com.evtator.support.scenegraph.java2d.Java2DPlatform;
import com.evtator.support.scenegraph.transition.SGAnimatedTransitionEffect;
import com.evtator.support.scenegraph.transition.SGObject;
import com.evtator.support.scenegraph.transition.SGPeerRecognizer;
import com.evtator.support.scenegraph.transition.SGTransitionManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Scene trees drawn through the headless Java2D platform; animations are ticked frame by frame
 * with a time past their end.
 */
public class SceneGraphTest {
	private static final int RED = 0xffff0000;
	private static final int WHITE = 0xffffffff;

	private Java2DAnimationManager animations;

	@Before
	public void setUp() {
		Java2DPlatform platform = new Java2DPlatform();
		SGFactory.initialize(platform);
		animations = platform.defaultAnimationManager();
	}

	private static BufferedImage draw(SGScene scene) {
		Java2DImage image = (Java2DImage) SGFactory.createBufferedImage(100, 100);
		SGGraphics g = image.createGraphics();
		scene.draw(g);
		g.dispose();
		return image.getImage();
	}

	private void runToEnd() {
		for (int i = 0; i < 20 && animations.isRunning(); i++) {
			animations.tick(Long.MAX_VALUE);
		}
		assertFalse("animations still running", animations.isRunning());
	}

	@Test
	public void testDrawHitBoundsAndDirtyRects() {
		SGScene scene = new SGScene(100, 100);
		SGRectNode rect = new SGRectNode(30, 30, 20, 20, null, null, SGFactory.red());
		scene.add(rect);
		SGTextNode text = new SGTextNode("A title far too long for the node", 40);
		scene.add(text);

		BufferedImage image = draw(scene);
		assertEquals(RED, image.getRGB(30, 30));
		assertEquals(0, image.getRGB(45, 45));
		assertNull("first frame repaints everything", scene.getDirtyRects());

		assertTrue(text.isClipped());
		assertEquals(40, text.getWidth(), 0);
		assertEquals("A title far too long for the node", text.getUserProperty(SGNodeProperties.NODE_PROPERTY_TOOL_TIP, null));

		assertSame(rect, scene.hit(35, 35));
		assertSame(scene, scene.hit(45, 45));
		rect.setScale(2);
		assertSame(rect, scene.hit(45, 45));
		rect.setScale(1);
		// the centred text spans -20..20, the rectangle 20..40
		SGRect b = scene.bounds();
		assertEquals(-20, b.x, 0);
		assertEquals(60, b.width, 0);

		// the second frame reports the old and the new area of the moved node
		scene.clearDirtyRects();
		text.setVisible(false);
		rect.setLocation(70, 70);
		image = draw(scene);
		assertEquals(0, image.getRGB(30, 30));
		assertEquals(RED, image.getRGB(70, 70));
		List<SGDirtyRects.DirtyRect> dirty = scene.getDirtyRects();
		assertTrue(containsRect(dirty, 20, 20, 40, 40));
		assertTrue(containsRect(dirty, 60, 60, 80, 80));
		// hiding a node reports its last area
		scene.clearDirtyRects();
		rect.setVisible(false);
		draw(scene);
		assertTrue(containsRect(scene.getDirtyRects(), 60, 60, 80, 80));
	}

	@Test
	public void testNestedAlphaMultiplies() {
		SGScene scene = new SGScene(100, 100);
		SGGroup group = new SGGroup();
		group.setAlpha(0.5);
		SGRectNode rect = new SGRectNode(30, 30, 20, 20, null, null, SGFactory.red());
		rect.setAlpha(0.5);
		group.add(rect);
		scene.add(group);
		assertEquals(64, draw(scene).getRGB(30, 30) >>> 24, 1);
	}

	@Test
	public void testBoundsOfNodeAtFractionalLocation() {
		SGScene scene = new SGScene(100, 100);
		scene.add(new SGRectNode(0.7, 0.7, 0.2, 0.2, null, null, SGFactory.red()));
		assertEquals(0.2, scene.bounds().width, 0);
	}

	@Test
	public void testImageNode() throws Exception {
		// a 40 x 20 red image shrinks to 20 x 10, centred in the 20 x 20 node at 50,50
		BufferedImage red = new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 20; y++) {
				red.setRGB(x, y, RED);
			}
		}
		File file = File.createTempFile("image", ".png");
		file.deleteOnExit();
		ImageIO.write(red, "png", file);

		SGScene scene = new SGScene(100, 100);
		SGImageNode node = new SGImageNode(file.getPath(), 20, 20);
		node.setLocation(50, 50);
		scene.add(node);
		assertEquals("nothing loaded yet", 0, draw(scene).getRGB(50, 50));
		for (int i = 0; i < 200 && !node.isDirty(); i++) {
			animations.tick(System.currentTimeMillis());
			Thread.sleep(10);
		}
		BufferedImage image = draw(scene);
		assertEquals(RED, image.getRGB(50, 50));
		assertEquals(RED, image.getRGB(41, 46));
		assertEquals(0, image.getRGB(50, 43));
	}

	private static boolean containsRect(List<SGDirtyRects.DirtyRect> rects, int x1, int y1, int x2, int y2) {
		for (SGDirtyRects.DirtyRect r : rects) {
			if (r != null && r.x1 == x1 && r.y1 == y1 && r.x2 == x2 && r.y2 == y2) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void testAnimations() {
		SGScene scene = new SGScene(100, 100);
		SGRectNode node = new SGRectNode(10, 10, 20, 20, null, null, SGFactory.red());
		scene.add(node);

		SGAnimations.run(SGAnimations.sequence(
			SGAnimations.move(node, 10, 10, 50, 40, SGEasing.CUBIC_OUT, 50),
			SGAnimations.parallel(
				SGAnimations.scale(node).to(2).withEasing(SGEasing.QUADRATIC).withDuration(50),
				SGAnimations.rotate(node, 0, 0.5, SGEasing.inOut(SGEasing.SINUS), 50),
				SGAnimations.fade(node, 1, 0.5, SGEasing.LINEAR, 50)),
			SGAnimations.wait(10),
			SGAnimations.move(node).to(60, 50).withDuration(20)));
		runToEnd();

		assertEquals(60, node.getX(), 0);
		assertEquals(50, node.getY(), 0);
		assertEquals(2, node.getScale(), 0);
		assertEquals(0.5, node.getRotation(), 0);
		int alpha = draw(scene).getRGB(60, 50) >>> 24;
		assertEquals(128, alpha, 1);

		// a loop restarts its animation every frame until it is cancelled
		AtomicInteger count = new AtomicInteger();
		SGAnimation loop = SGAnimations.loop(SGAnimations.action(count::incrementAndGet));
		SGAnimations.run(loop);
		animations.tick(Long.MAX_VALUE);
		animations.tick(Long.MAX_VALUE);
		animations.tick(Long.MAX_VALUE);
		loop.cancel();
		runToEnd();
		assertEquals(3, count.get());

		// with no duration a move jumps to its end and finishes on the first tick
		SGAnimations.run(SGAnimations.move(node).to(100, 50));
		animations.tick(Long.MAX_VALUE);
		assertEquals(100, node.getX(), 0);
		assertFalse(animations.isRunning());

		// without withEasing the builder eases linearly
		SGAnimations.run(SGAnimations.rotate(node).to(1).withDuration(50));
		runToEnd();
		assertEquals(1, node.getRotation(), 0);
		// and starts from the node's value when from is not given
		SGAnimations.run(SGAnimations.rotate(node).to(1).withDuration(10000));
		animations.tick(System.currentTimeMillis());
		assertEquals(1, node.getRotation(), 0);
		runToEnd();

		assertEquals(0.4375, SGEasing.QUADRATIC_OUT.f(0.25), 1e-12);
		assertEquals(0.125, SGEasing.inOut(SGEasing.QUADRATIC).f(0.25), 1e-12);
		assertEquals(0.875, SGEasing.inOut(SGEasing.QUADRATIC).f(0.75), 1e-12);
		assertEquals(-0.125, SGEasing.BACK.f(0.5), 1e-12);
		for (SGEasing.EasingFct f : Arrays.asList(SGEasing.BOUNCE, SGEasing.ELASTIC_OUT, SGEasing.CIRCLE, SGEasing.SINUS_OUT)) {
			assertEquals(0, f.f(0), 1e-12);
			assertEquals(1, f.f(1), 1e-12);
		}
	}

	@Test
	public void testEffects() {
		SGScene scene = new SGScene(100, 100);
		SGRectNode node = new SGRectNode(50, 50, 20, 20, null, null, SGFactory.red());
		scene.add(node);
		SGHighlightEffect highlight = new SGHighlightEffect(4, 2, 3, SGFactory.blue(), SGFactory.white());
		node.setEffect(new SGEffectChain(highlight, SGIdentityEffect.instance));

		// the 20 x 20 node grows by padding and border on each side: 32 x 32 from 34,34
		BufferedImage image = draw(scene);
		assertEquals(RED, image.getRGB(50, 50));
		assertEquals(WHITE, image.getRGB(38, 50));
		assertEquals(0xff0000ff, image.getRGB(34, 50) | 0xff000000);
		assertEquals(0, image.getRGB(32, 50));

		assertEquals(-12, new SGEffectChain(highlight, highlight).xOffset(), 0);
		assertEquals(40, highlight.filter(highlight.filter(SGFactory.createBufferedImage(16, 8))).getWidth());

		// a hidden subtree inside the effect's image reports no dirty areas
		SGGroup group = new SGGroup();
		group.add(new SGRectNode(0, 0, 4, 4, null, null, SGFactory.blue()));
		node.add(group);
		draw(scene);
		group.setVisible(false);
		draw(scene);

		// removing the effect draws the node itself again
		node.setEffect(null);
		image = draw(scene);
		assertEquals(0, image.getRGB(38, 50));
		assertEquals(RED, image.getRGB(45, 45));
	}

	@Test
	public void testTransitions() {
		SGGroup parent = new SGGroup();
		SGPeerRecognizer byTag = (o, n) -> o.tag.equals(n.tag) ? SGPeerRecognizer.MatchType.EQUAL : SGPeerRecognizer.MatchType.NO_MATCH;
		SGTransitionManager manager = new SGTransitionManager(parent, byTag);

		SGNode a1 = new SGGroup();
		manager.performTransition(Arrays.asList(new SGObject("a", a1, 10, 10)), new SGAnimatedTransitionEffect(50));
		runToEnd();
		assertSame(parent, a1.getParent());
		assertEquals(10, a1.getX(), 0);

		// the new "a" starts at its peer's place and slides to its own; the old one leaves
		SGNode a2 = new SGGroup();
		SGNode b = new SGGroup();
		manager.performTransition(Arrays.asList(new SGObject("a", a2, 50, 20), new SGObject("b", b, 5, 5)), new SGAnimatedTransitionEffect(50));
		animations.tick(Long.MAX_VALUE);
		assertEquals(3, parent.getChildCount());
		assertEquals(10, a2.getX(), 0);
		runToEnd();
		assertNull(a1.getParent());
		assertEquals(50, a2.getX(), 0);
		assertEquals(20, a2.getY(), 0);

		// a transition started while another runs first brings that one to its end state
		SGNode a3 = new SGGroup();
		manager.performTransition(Arrays.asList(new SGObject("a", a3, 0, 0)), new SGAnimatedTransitionEffect(50));
		animations.tick(Long.MAX_VALUE);
		SGNode c = new SGGroup();
		manager.performTransition(Arrays.asList(new SGObject("c", c, 7, 8)), null);
		assertNull(a2.getParent());
		assertNull(b.getParent());
		assertEquals(0, a3.getX(), 0);
		runToEnd();
		assertNull(a3.getParent());
		assertEquals(1, parent.getChildCount());
		assertSame(c, parent.getChild(0));
		assertEquals(8, c.getY(), 0);

		// the recognizer gets the shown object first: "c" is followed by "c2", which starts at its place
		SGTransitionManager renames = new SGTransitionManager(new SGGroup(), (o, n) -> n.tag.equals(o.tag + "2") ? SGPeerRecognizer.MatchType.EQUAL : SGPeerRecognizer.MatchType.NO_MATCH);
		renames.performTransition(Arrays.asList(new SGObject("c", new SGGroup(), 7, 8)), null);
		runToEnd();
		SGNode c2 = new SGGroup();
		renames.performTransition(Arrays.asList(new SGObject("c2", c2, 30, 30)), new SGAnimatedTransitionEffect(50));
		animations.tick(Long.MAX_VALUE);
		assertEquals(7, c2.getX(), 0);
		runToEnd();
	}
}
