/*
 * Builds a three-row diagram: parent relations on top, the selected asset flanked by undirected
 * relations in the middle, and child relations below. It hands the resulting objects to a
 * transition manager, which pairs them with the previous objects through PeerRecognizerImpl. New
 * data is stored and laid out with the animated effect, while a viewport resize re-lays out the
 * stored data immediately. Layout reads the viewport fields, which stay 0 until setViewportSize is
 * called.
 */
package com.evtator.support.networkview;

import com.evtator.support.scenegraph.SGColor;
import com.evtator.support.scenegraph.SGFactory;
import com.evtator.support.scenegraph.SGFont;
import com.evtator.support.scenegraph.SGScene;
import com.evtator.support.scenegraph.transition.SGAnimatedTransitionEffect;
import com.evtator.support.scenegraph.transition.SGImmediateTransitionEffect;
import com.evtator.support.scenegraph.transition.SGObject;
import com.evtator.support.scenegraph.transition.SGPeerRecognizer;
import com.evtator.support.scenegraph.transition.SGTransitionEffect;
import com.evtator.support.scenegraph.transition.SGTransitionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkView {
    public static final int SMALL_SEP = 5;
    public static final double INTER_OBJECT_SEP_FACTOR =  0.33;
    public static final int MIN_INTER_OBJECT_SEP = 10;
    public static final int MAX_INTER_OBJECT_SEP_WIDTH = 200;
    public static final int MARGIN = 10;
    public static final int MIN_PREVIEW_HEIGHT = 16;
    public static final int STACK_OFFSET = 4;
    public static final SGColor SELECTED_ASSET_HIGHLIGHT_FG = SGColor.create("#000000").withAlpha(64);
    public static final SGColor SELECTED_ASSET_HIGHLIGHT_BG = SGColor.create("#000000").withAlpha(16);
    public static final SGColor SELECTED_ASSET_HIGHLIGHT_FG_BRIGHT = SGColor.create("#FFFFFF").withAlpha(128);
    public static final SGColor SELECTED_ASSET_HIGHLIGHT_BG_BRIGHT = SGColor.create("#FFFFFF").withAlpha(25);
    public static final SGColor LINE_COLOR = SGColor.create("#808080");
    public static final SGColor LINE_COLOR_BRIGHT = SGColor.create("#808080");
    public static final SGColor TEXT_COLOR_LIGHT = SGColor.create("#202020");
    public static final SGColor TEXT_COLOR_LIGHT_BRIGHT = SGColor.create("#DFDFDF");

    /**
     * Shared by every view: the immediate effect is used for resizes and the animated one for new
     * data.
     */
    private static final SGTransitionEffect IMMEDIATE_TRANSITION = new SGImmediateTransitionEffect();
    private static final SGTransitionEffect ANIMATED_TRANSITION = new SGAnimatedTransitionEffect(500);

    private final SGScene scene;
    private final SGTransitionManager transitionManager;
    /**
     * Starts at 0 and is set only by setViewportSize, so layouts done before that call use a zero
     * viewport.
     */
    private int viewportWidth;
    private int viewportHeight;
    private NetworkViewData data;

    public NetworkView(double width, double height) {
        scene = new SGScene(width, height);
        // The recognizer lets the manager decide which new objects continue old ones rather than
        // appearing fresh.
        transitionManager = new SGTransitionManager(scene, new PeerRecognizerImpl());
    }

    public SGScene getScene() {
        return scene;
    }

    /**
     * Each layout calls scene.setSize with its computed size, so a size set here lasts only until
     * the next show.
     */
    public void setSize(double width, double height) {
        scene.setSize(width, height);
    }

    public void setViewportSize(int w, int h) {
        this.viewportWidth = w;
        this.viewportHeight = h;
        // Without data there is nothing to rebuild, and a resize never animates.
        if (data != null)
            show(IMMEDIATE_TRANSITION);
    }

    public void show(NetworkViewData data) {
        this.data = data;
        show(ANIMATED_TRANSITION);
    }

    private void show(SGTransitionEffect effect) {
        // Every object is rebuilt from the stored data on each call, and the layout also resizes
        // the scene. With null data an empty list is passed on.
        List<SGObject> newObjects = createObjects(data);
        transitionManager.performTransition(newObjects, effect);
    }


    private List<SGObject> createObjects(NetworkViewData data) {
        if (data == null) {
            return Collections.emptyList();
        }

        // Three rows plus two separations of 0.33 rows each add up to 3.66 row heights. For
        // example, a 386 high viewport gives (386 - 20) / 3.66 = 100 per row and 33 between rows.
        double objectHeight = (viewportHeight - MARGIN * 2) / (3.66); // approx, might be larger if we get min sizes
        double interObjectSep = objectHeight * INTER_OBJECT_SEP_FACTOR;

        // the scene height defaults to the viewport height and grows when the minimum sizes apply.
        double sceneHeight = viewportHeight;

        // figure out the preview height.
        int previewHeight;
        {
            SGFont font = SGFactory.defaultFont(true, false);
            // The preview image gets what is left of a row after two text lines, one margin and
            // two stack offsets. With a row height of 100 and a line height of 15, that is
            // floor(100 - 30 - 10 - 8) = 52.
            previewHeight = (int) Math.floor(objectHeight - 2 * (font.ascent() + font.descent()) - MARGIN - STACK_OFFSET * 2);
            // Below the minimum the layout is rebuilt outward from a 16 high preview. With a line
            // height of 15 the row height becomes 16 + 30 + 10 + 8 = 64, the separation 10, and
            // the scene height 20 + 192 + 20 = 232.
            if (previewHeight < MIN_PREVIEW_HEIGHT) {
                previewHeight = MIN_PREVIEW_HEIGHT;
                interObjectSep = MIN_INTER_OBJECT_SEP;
                objectHeight = previewHeight + 2 * (font.ascent() + font.descent()) + MARGIN + 2 * STACK_OFFSET;
                sceneHeight = MARGIN * 2 + 3 * objectHeight + 2 * interObjectSep;
            }
        }

        List<SGObject> parentRelationObjects = new ArrayList<>();
        {
            // Text width is capped per row from that row's item count and the viewport width, so
            // parent and child rows can differ.
            int maxTextWidth = NetworkViewUtil.maxTextWidth(data.parentRelationItems.length, viewportWidth);
            for (RelationItem r : data.parentRelationItems) {
                parentRelationObjects.add(NetworkViewUtil.createRelationNode(r, previewHeight, maxTextWidth));
            }
        }

        List<SGObject> childRelationObjects = new ArrayList<>();
        {
            int maxTextWidth = NetworkViewUtil.maxTextWidth(data.childRelationItems.length, viewportWidth);
            for (RelationItem r : data.childRelationItems) {
                childRelationObjects.add(NetworkViewUtil.createRelationNode(r, previewHeight, maxTextWidth));
            }
        }

        // middle row -- the undirected relation objects and the selected asset object.
        List<SGObject> undirectedRelationObjects = new ArrayList<>();
        int middleRowMaxTextWidth;
        {
            // The count includes the selected asset and is then rounded up to odd, matching the
            // padded middle row. For example, 2 undirected items give 3, and 3 give 4 and then 5.
            int nObjects = data.undirectedRelationItems.length + 1;
            nObjects += 1 - (nObjects % 2);
            middleRowMaxTextWidth = NetworkViewUtil.maxTextWidth(nObjects, viewportWidth);
            for (RelationItem r : data.undirectedRelationItems) {
                undirectedRelationObjects.add(NetworkViewUtil.createRelationNode(r, previewHeight, middleRowMaxTextWidth));
            }
        }
        // The selected asset uses the middle row's text cap, so it stays the same width class as
        // its neighbours.
        SGObject selectedAssetObject = NetworkViewUtil.createSelectedAssetNode(data.selectedAssetItem, previewHeight, middleRowMaxTextWidth);

        // now we have the middle row objects, with the selected asset node in the middle.
        // the undirected relation objects are split to its left and right; a null pads an odd count.
        List<SGObject> middleRowObjects = new ArrayList<>();
        // A leading null keeps the selected asset at the exact centre. For example, 3 undirected
        // items give [null, u0, selected, u1, u2], which puts the selected asset at index 2 of 5.
        if (undirectedRelationObjects.size() % 2 == 1) middleRowObjects.add(null);
        for (int i = 0; i < undirectedRelationObjects.size() / 2; i++) {
            middleRowObjects.add(undirectedRelationObjects.get(i));
        }
        middleRowObjects.add(selectedAssetObject);
        for (int i = undirectedRelationObjects.size() / 2; i < undirectedRelationObjects.size(); i++) {
            middleRowObjects.add(undirectedRelationObjects.get(i));
        }

        // compute the object widths.
        double parentRowObjectWidth = NetworkViewUtil.maxObjectWidth(parentRelationObjects);
        // Each row is laid out with one uniform width, the widest of its objects.
        double middleRowObjectWidth = NetworkViewUtil.maxObjectWidth(middleRowObjects);
        double childRowObjectWidth = NetworkViewUtil.maxObjectWidth(childRelationObjects);

        // compute the separation between the objects of each row.
        double parentRowSepWidth = NetworkViewUtil.computeSep(parentRelationObjects.size(), parentRowObjectWidth, viewportWidth - MARGIN * 2);
        // The separation is computed against the viewport width less both margins, separately for
        // each row.
        double middleRowSepWidth = NetworkViewUtil.computeSep(middleRowObjects.size(), middleRowObjectWidth, viewportWidth - MARGIN * 2);
        double childRowSepWidth = NetworkViewUtil.computeSep(childRelationObjects.size(), childRowObjectWidth, viewportWidth - MARGIN * 2);

        // compute the scene width.
        double sceneWidth = NetworkViewUtil.max(
                NetworkViewUtil.objectsWidth(parentRelationObjects.size(), parentRowObjectWidth, parentRowSepWidth),
                NetworkViewUtil.objectsWidth(middleRowObjects.size(), middleRowObjectWidth, middleRowSepWidth),
                NetworkViewUtil.objectsWidth(childRelationObjects.size(), childRowObjectWidth, childRowSepWidth)
        ) + MARGIN * 2;

        // find the center.
        double cx = Math.max(sceneWidth, viewportWidth) / 2;
        double cy = sceneHeight / 2;

        // The rows sit one row height plus one separation above and below the centre line. cx is
        // half the larger of the scene and viewport widths, so narrow content is centred in the
        // viewport.
        NetworkViewUtil.layout(parentRelationObjects, cx, cy - objectHeight - interObjectSep, parentRowObjectWidth, parentRowSepWidth);
        NetworkViewUtil.layout(middleRowObjects, cx, cy, middleRowObjectWidth, middleRowSepWidth);
        NetworkViewUtil.layout(childRelationObjects, cx, cy + objectHeight + interObjectSep, childRowObjectWidth, childRowSepWidth);

        // resize the scene
        scene.setSize(sceneWidth, sceneHeight);

        // create the lines joining them.
        List<SGObject> lineObjects = NetworkViewUtil.createConnectionLines(parentRelationObjects, middleRowObjects, childRelationObjects, cx, cy, interObjectSep);

        // create the list of all the created nodes.
        List<SGObject> result = new ArrayList<>();
        // Null padding in the middle row is dropped here. Nodes are added in row order, top to
        // bottom, with the connection lines last.
        NetworkViewUtil.addAllNonNull(parentRelationObjects, result);
        NetworkViewUtil.addAllNonNull(middleRowObjects, result);
        NetworkViewUtil.addAllNonNull(childRelationObjects, result);
        NetworkViewUtil.addAllNonNull(lineObjects, result);
        return result;
    }

    /**
     * Pairs old and new objects by asset id. Two assets are EQUAL only when their ids match. An
     * asset and a relation are EQUAL when the relation's first asset has that id, and SIMILAR when
     * the id appears later in the relation. Every other pairing, including two relations, gives
     * NO_MATCH.
     */
    private static class PeerRecognizerImpl implements SGPeerRecognizer {
        @Override
        public MatchType isPeer(SGObject o1, SGObject o2) {
            Object tag1 = o1.tag;
            Object tag2 = o2.tag;

            if (tag1 instanceof AssetItem && tag2 instanceof AssetItem) {
                // two assets -- can only match if they relate to the same asset
                return ((AssetItem) tag1).assetId == ((AssetItem) tag2).assetId ? MatchType.EQUAL : MatchType.NO_MATCH;
            }

            // The check is symmetric with the branch below, so argument order does not change the
            // result.
            if (tag1 instanceof AssetItem && tag2 instanceof RelationItem) {

                long assetId = ((AssetItem) tag1).assetId;
                RelationItem r = (RelationItem) tag2;

                if (isFirstAsset(r, assetId)) {
                    return MatchType.EQUAL;
                }

                return containsAsset(r, assetId) ?  MatchType.SIMILAR : MatchType.NO_MATCH;

            }

            if (tag1 instanceof RelationItem && tag2 instanceof AssetItem) {

                RelationItem r1 = (RelationItem) tag1;
                long assetId = ((AssetItem) tag2).assetId;

                if (isFirstAsset(r1, assetId)) {
                    return MatchType.EQUAL;
                }

                return containsAsset(r1, assetId) ?  MatchType.SIMILAR : MatchType.NO_MATCH;

            }

            // Reached for two relations or for any tag that is neither kind of item.
            return MatchType.NO_MATCH;
        }

        private boolean containsAsset(RelationItem r, long assetId) {

            // A linear scan that stops at the first asset with a matching id.
            for (AssetItem a : r.assetItems) {
                if (a.assetId == assetId) {
                    return true;
                }
            }

            return false;
        }

        private boolean isFirstAsset(RelationItem r, long assetId) {
            // The length check keeps a relation with no assets from indexing past the end of its
            // array.
            return (r.assetItems.length > 0) && (r.assetItems[0].assetId == assetId);
        }
    }
}
