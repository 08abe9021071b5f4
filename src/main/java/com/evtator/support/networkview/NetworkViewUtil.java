/*
 * Builds scene-graph nodes for a network view of assets and their relations, and computes the
 * horizontal layout and the connecting lines for three rows of such nodes. The create methods wrap
 * each node group in an SGObject and link the item and its group in both directions through the
 * tag and setSGNode. The layout helpers are meant to be used together: maxObjectWidth measures the
 * built nodes, computeSep or maxTextWidth derives the spacing, layout places the objects around a
 * center, and createConnectionLines then reads those placed positions. So the connecting lines
 * should be built only after layout has run.
 */
package com.evtator.support.networkview;

import com.evtator.support.scenegraph.SGFactory;
import com.evtator.support.scenegraph.SGGeometry;
import com.evtator.support.scenegraph.SGGroup;
import com.evtator.support.scenegraph.SGImageNode;
import com.evtator.support.scenegraph.SGLineNode;
import com.evtator.support.scenegraph.SGNode;
import com.evtator.support.scenegraph.SGNodeProperties;
import com.evtator.support.scenegraph.SGPaint;
import com.evtator.support.scenegraph.SGRectNode;
import com.evtator.support.scenegraph.SGTextNode;
import com.evtator.support.scenegraph.filter.SGHighlightEffect;
import com.evtator.support.scenegraph.transition.SGObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Util class.
 */
public class NetworkViewUtil {

  /**
   * Create relation node.
   * @param relationItem {@link RelationItem} 
   * @param previewSize preview image size
   * @param maxTextWidth maximum width of the title and description text
   * @return {@link SGObject}
   */
  public static SGObject createRelationNode(RelationItem relationItem, int previewSize, int maxTextWidth) {   
    // The outer group holds the stacked previews, the title above them and the description below
    // them, all positioned around the origin.
    SGGroup sgNode = new SGGroup();
    
    SGGroup previewGroup = new SGGroup();
    sgNode.add(previewGroup);
    List<SGNode> assetPreviewNodes = new ArrayList<SGNode>();
    // At most three asset previews are drawn, even when the relation has more assets.
    for (int i = 0; i < relationItem.assetItems.length && i < 3; i++) {
      assetPreviewNodes.add(createAssetPreviewNode(relationItem.assetItems[i], previewSize));
    }
    int descriptionVOffset = 0; // depending on how many icons we draw below
    // Each extra preview is offset by 4px diagonally and made more transparent, which gives a
    // stacked-cards look. The whole stack shifts 2px right to stay roughly centered, and the
    // description moves 4px lower so that it clears the stack. With three assets the offsets are
    // 0, 4 and 8, the group moves 4px right and descriptionVOffset becomes 8.
    if (assetPreviewNodes.size() > 1) {
      assetPreviewNodes.get(1).setLocation(4d, 4d);
      assetPreviewNodes.get(1).setAlpha(0.8);
      previewGroup.setLocation(previewGroup.getX() + 2d, previewGroup.getY()); // push to the right a bit
      descriptionVOffset += 4;
    }
    if (assetPreviewNodes.size() > 2) {
      assetPreviewNodes.get(2).setLocation(8d, 8d);
      assetPreviewNodes.get(2).setAlpha(0.6);
      previewGroup.setLocation(previewGroup.getX() + 2d, previewGroup.getY()); // push to the right a bit more
      descriptionVOffset += 4;
    }
    // draw the last node first so that the drop shadows don't cover the other nodes
    for (int i = assetPreviewNodes.size() - 1; i >= 0; i--) {
      previewGroup.add(assetPreviewNodes.get(i));
    }
   
    SGNode titleNode = new SGTextNode(relationItem.relationName, SGFactory.defaultFontSmall(), lightTextColor(), maxTextWidth);
    titleNode.setAnchor(SGGeometry.HAnchor.CENTER, SGGeometry.VAnchor.BOTTOM);
    // Anchored at its bottom center, 5px above the top edge of the preview. With previewSize 64
    // the title's bottom sits at y = -37.
    titleNode.setLocation(0, -previewSize / 2 - 5); 
    sgNode.add(titleNode);
    
    SGNode descriptionNode = new SGTextNode(relationItem.description, maxTextWidth);
    descriptionNode.setAnchor(SGGeometry.HAnchor.CENTER, SGGeometry.VAnchor.TOP);
    descriptionNode.setLocation(0, previewSize / 2 + descriptionVOffset + 5);
    sgNode.add(descriptionNode);
    // When the description is too long for maxTextWidth, the full text is shown as a tooltip on
    // the previews instead.
    if (((SGTextNode)descriptionNode).isClipped()) {
      previewGroup.setUserProperty(SGNodeProperties.NODE_PROPERTY_TOOL_TIP, relationItem.description);
    }
    
    sgNode.setTag(relationItem);
    relationItem.setSGNode(sgNode);
    
    return new SGObject(relationItem, sgNode);
  }

  /**
   * Create asset node.
   * @param assetItem {@link AssetItem} 
   * @param previewSize preview image size
   * @param maxTextWidth maximum width of the description text
   * @return {@link SGObject}
   */
  public static SGObject createSelectedAssetNode(AssetItem assetItem, int previewSize, int maxTextWidth) {
    SGGroup sgNode = new SGGroup();

    SGNode assetPreviewNode = createAssetPreviewNode(assetItem, previewSize);
    if (assetItem.drawShadow) {
      assetPreviewNode.setEffect(SGFactory.shadowEffect());
    }
    sgNode.add(assetPreviewNode);

    // The description appears below the preview in the default foreground color. Unlike the
    // relation node, this node has no title.
    SGTextNode textNode = new SGTextNode(assetItem.description, SGFactory.defaultFont(true, false), SGFactory.foreground(), maxTextWidth);
    textNode.setAnchor(SGGeometry.HAnchor.CENTER, SGGeometry.VAnchor.TOP);
    textNode.setLocation(0, previewSize / 2 + 5);
    sgNode.add(textNode);
    if (textNode.isClipped()) {
      assetPreviewNode.setUserProperty(SGNodeProperties.NODE_PROPERTY_TOOL_TIP, assetItem.description);
    }

    final SGPaint hightlightFg; 
    final SGPaint hightlightBg;
    // The highlight colors are chosen to suit a dark or a light look and feel.
    if (SGFactory.isDarkLookAndFeel()) {
      hightlightFg = SGFactory.colorPaint(NetworkView.SELECTED_ASSET_HIGHLIGHT_FG_BRIGHT);
      hightlightBg = SGFactory.colorPaint(NetworkView.SELECTED_ASSET_HIGHLIGHT_BG_BRIGHT);
    } else {
      hightlightFg = SGFactory.colorPaint(NetworkView.SELECTED_ASSET_HIGHLIGHT_FG);
      hightlightBg = SGFactory.colorPaint(NetworkView.SELECTED_ASSET_HIGHLIGHT_BG);
    }
    
    // Highlight preview node
    int arcSize = Math.max(1, Math.round(previewSize/5));
    assetPreviewNode.setEffect(new SGHighlightEffect(3, 2, arcSize, hightlightFg, hightlightBg));
    
    sgNode.setTag(assetItem);
    assetItem.setSGNode(sgNode);

    return new SGObject(assetItem, sgNode);
  }

  /**
   * Spreads the leftover clip width evenly over the nodeCount-1 gaps and clamps the result to
   * between 5 and 200. For example, 3 nodes of width 100 in a width of 500 leave 200 for 2 gaps,
   * so sep is 100. With one node the divisor is zero: the result is infinite and clamps to 200 if
   * clipWidth is larger than the node width, or to 5 if it is smaller. With no nodes it is 200.
   */
  public static double computeSep(int nodeCount, double maxObjectWidth, double clipWidth) {
    final double allNodesWidth = nodeCount * maxObjectWidth;
    double sep = nodeCount > 0 ? (clipWidth - allNodesWidth) / (nodeCount - 1) : 200;
    sep = Math.max(5, sep); // min 5px separation
    sep = Math.min(200, sep); // max 200px separation
    return sep;
  }
  
  /**
   * Example: 3 nodes in a width of 620 give (620 - 20 - 10) / 3 = 196.67, which is floored to 196.
   * With no nodes the whole width minus the padding is used.
   */
  public static int maxTextWidth(int nodeCount, double clipWidth) {
    if (nodeCount == 0) {
      return (int)Math.round(clipWidth - 20);
    }
    double w = (clipWidth - 20 - (nodeCount - 1) * 5) / nodeCount; /* 20px overall padding (10 left and right), 5px separation between nodes */
    return (int)Math.floor(w);
  }
  
  /**
   * Total width of a row, including the gaps. For example, 3 objects of width 100 with sep 20 give
   * 340.
   */
  public static double objectsWidth(int nodeCount, double maxObjectWidth, double sep) {
    return nodeCount * maxObjectWidth + (nodeCount - 1) * sep;
  }
  
  /**
   * Centers the row on centerX with a fixed step of maxObjectWidth + sep. n is a double so that (n
   * - 1) / 2 can be a half, which keeps even counts centered. For example, with 2 objects the
   * positions are centerX -/+ half a step. Null entries are skipped but still keep their slot.
   */
  public static void layout(List<SGObject> objects, double centerX, double centerY, double maxObjectWidth, double sep) {
    double n = objects.size();
    for (int i = 0; i < objects.size(); i++) {
      SGObject o = objects.get(i);
      if (o != null) {
        o.setLocation(centerX + (maxObjectWidth + sep) * (i - (n - 1) / 2), centerY);
      }
    }
  }
  
  public static double min(double w1, double w2, double w3) {
    return Math.min(w1, Math.min(w2, w3));
  }
  
  public static double max(double w1, double w2, double w3) {
    return Math.max(w1, Math.max(w2,  w3));
  }
  
  /**
   * Returns 0 for an empty list or one with only nulls.
   */
  public static double maxObjectWidth(List<SGObject> objects) {
    double width = 0;
    for (SGObject o : objects) {
      if (o != null) {
        width = Math.max(width,  o.sgNode.bounds().width);
      }
    }
    return width;
  }
  
  /**
   * Builds the connector lines as line objects; the caller adds them to the scene. The top row is
   * joined by a horizontal bar halfway down to centerY, with short ticks up to each object and one
   * tick down at centerX. The bottom row mirrors this below the center. lineSegmentLength is 40%
   * of the separation, so sep 50 gives ticks of 20px.
   */
  public static List<SGObject> createConnectionLines(
          List<SGObject> topRowObjects, List<SGObject> centerRowObjects, List<SGObject> bottomRowObjects,
          double centerX, double centerY, double interObjectSep) {
    SGPaint linePaint = lineColor();
    List<SGObject> result = new ArrayList<SGObject>();
    
    
    int lineSegmentLength = (int)Math.round(interObjectSep * 0.8 / 2);
    
    if (topRowObjects.size() > 0) { 
      // draw line between incoming relations      
      double y1 = topRowObjects.get(0).y() + (centerY - topRowObjects.get(0).y()) / 2;
      if (topRowObjects.size() > 1) {
        result.add(createLine(topRowObjects.get(0).x(), y1, topRowObjects.get(topRowObjects.size() - 1).x(), y1, linePaint));
      }
      // draw vertical lines connecting incoming relations with the node in the center row
      for (SGObject o : topRowObjects) {
        result.add(createLine(o.x(), y1 - lineSegmentLength, o.x(), y1, linePaint));
      }
      // draw vertical line connecting from line connecting the top row into the first node on the center row
      result.add(createLine(centerX, y1, centerX, y1 + lineSegmentLength, linePaint));
    }
    
    if (bottomRowObjects.size() > 0) {
      // draw line between outgoing relations
      double y1 = centerY + (bottomRowObjects.get(0).y() - centerY) / 2;
      if (bottomRowObjects.size() > 1) {
        result.add(createLine(bottomRowObjects.get(0).x(), y1, bottomRowObjects.get(bottomRowObjects.size() - 1).x(), y1, linePaint));
      }
      // draw vertical lines connecting outgoing relations with the node in the center row
      for (SGObject o : bottomRowObjects) {
        result.add(createLine(o.x(), y1, o.x(), y1 + lineSegmentLength, linePaint));
      }
      // draw vertical line connecting line below outgoing relation row with first node in center row
      result.add(createLine(centerX, y1, centerX, y1 - lineSegmentLength, linePaint));
    }
    
    if (centerRowObjects.size() >= 3) {
      // draw "=" sign
      double x1 = (centerX + (centerRowObjects.get(2).x() - centerX) / 2);
      result.add(createLine(x1 - lineSegmentLength, centerY, x1 + lineSegmentLength, centerY, linePaint));
      // draw "=" sign (2)
      if (centerRowObjects.get(0) != null) {
        x1 = centerX - (x1 - centerX);
        result.add(createLine(x1 - lineSegmentLength, centerY, x1 + lineSegmentLength, centerY, linePaint));
      }
    }
    return result;
  }
  
  /**
   * Copies the non-null entries into result, appending after whatever result already holds.
   */
  public static void addAllNonNull(List<SGObject> objects, List<SGObject> result) {
    for (SGObject o : objects) {
      if (o != null) {
        result.add(o);
      }
    }
  }
  
  //
  // private
  //
  
  private static SGNode createAssetPreviewNode(AssetItem assetItem, int previewSize) {
    // Uses a square image loaded from the service URL prefix plus the item's path. If there is no
    // path, it uses a gray outlined square of the same size. Overlay icons are added as children
    // of full preview size, so each one covers the base node.
    SGNode node;
    if (assetItem.thumbNailOrIconURLPath != null) {
      String url = SGFactory.serviceURLPrefix() + assetItem.thumbNailOrIconURLPath;
      SGImageNode imageNode = new SGImageNode(url, previewSize, previewSize);
      if (assetItem.drawShadow) {
        imageNode.setEffect(SGFactory.shadowEffect());
      }
      node = imageNode;
    } else {
      node = new SGRectNode(previewSize, previewSize, SGFactory.basicStroke(1), SGFactory.gray(), null);
    }
    if (assetItem.overlayIconURLPaths != null) {
      for (String s : assetItem.overlayIconURLPaths) {
        String url = SGFactory.serviceURLPrefix() + s;
        node.add(new SGImageNode(url, previewSize, previewSize));
      }
    }
    return node;
  }
  
  /**
   * The endpoints are passed to the line node as given. The SGObject carries no item, so these
   * lines are not linked to any relation or asset.
   */
  private static SGObject createLine(double x1, double y1, double x2, double y2, SGPaint linePaint) {
    SGNode lineNode = new SGLineNode(x1, y1, x2, y2, SGFactory.basicStroke(1), linePaint);
    return new SGObject(null, lineNode, 0, 0);
  }
  
  private static SGPaint lineColor() {
    return SGFactory.colorPaint(SGFactory.isDarkLookAndFeel() ? NetworkView.LINE_COLOR_BRIGHT : NetworkView.LINE_COLOR);
  }
  
  private static SGPaint lightTextColor() {
    return SGFactory.colorPaint(SGFactory.isDarkLookAndFeel() ? NetworkView.TEXT_COLOR_LIGHT_BRIGHT : NetworkView.TEXT_COLOR_LIGHT);
  }
}
