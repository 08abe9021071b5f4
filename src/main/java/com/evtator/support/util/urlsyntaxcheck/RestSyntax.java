/*
 * Builds a fixed graph of UrlSyntaxNode patterns for the REST paths accepted under "/service":
 * asset queries and lookups, resources, and filesystem access. Each node records which result
 * types it gives for each HTTP method. The private constructor creates every node, then attaches
 * the return types, then links parents to children. getInstance builds the graph once, and
 * getRootNode hands out its "/" entry point. Many nodes are shared by several parents, and some
 * link back to earlier nodes, so the structure is a graph with cycles rather than a tree.
 */
package com.evtator.support.util.urlsyntaxcheck;

public class RestSyntax {
	/**
	 * Created lazily on the first getInstance call. After that, every caller gets the same object
	 * and therefore the same node graph.
	 */
	private static volatile RestSyntax 	instance = null;

	/**
	 * These static fields are assigned only in the private constructor, which runs once through
	 * getInstance. They exist so the constructor can refer to each node again when it attaches
	 * types and links children. Only rootNode is exposed.
	 */
	private static UrlSyntaxNode 		rootNode = null, rootNode1 = null, rootNode2 = null, rootNode3 = null, rootNode4 = null;
	private static UrlSyntaxNode		rootNode5 = null, rootNode6 = null, rootNode7 = null, rootNode8 = null, rootNode9 = null;
	private static UrlSyntaxNode		rootNode10 = null, rootNode11 = null, rootNode12 = null, rootNode13 = null, rootNode14 = null;
	private static UrlSyntaxNode		rootNode15 = null, rootNode16 = null, rootNode17 = null, rootNode18 = null, rootNode19 = null;
	private static UrlSyntaxNode		rootNode20 = null, rootNode21 = null, rootNode22 = null, rootNode23 = null, rootNode24 = null;
	private static UrlSyntaxNode		rootNode25 = null, rootNode26 = null, rootNode27 = null;

	private static UrlSyntaxNode		sAssetNode1 = null, sAssetNode3 = null, sAssetNode4 = null, sAssetNode5 = null, sAssetNode6 = null;
	private static UrlSyntaxNode		sIconSpecNode1 = null, sIconSpecNode2 = null, sIconSpecNode3 = null, sIconSpecNode4 = null,
								sIconSpecNode5 = null, sIconSpecNode6 = null, sIconSpecNode7 = null, sIconSpecNode8 = null, sIconSpecNode9 = null;
	private static UrlSyntaxNode 		sStorageNode1 = null, sStorageItemNode1 = null, sStorageItemNode2 = null, sStorageItemNode3 = null, sStorageItemNode4 = null, sStorageItemNode5 = null;
	private static UrlSyntaxNode 		sElementNode1 = null, sElementNode2 = null, sElementNode3 = null, sElementNode4 = null, sElementNode5 = null;
	private static UrlSyntaxNode 		sAssetElementNode1 = null;
	private static UrlSyntaxNode		assetServiceTransformNode1 = null, assetServiceTransformNode2 = null, assetServiceTransformNode3 = null, assetServiceTransformNode4 = null;
	private static UrlSyntaxNode		assetServiceTransformNode5 = null, assetServiceTransformNode6 = null, assetServiceTransformNode7 = null;


	/**
	 * Each array is passed to many addReturnType calls. returnType5 lists two XML media types and
	 * is used only for POST entries.
	 */
	private static final String[] 		returnType1 = new String[] { "application/xml" };
	private static final String[] 		returnType2 = new String[] { "java.lang.Object" };
	private static final String[] 		returnType3 = new String[] { "java.lang.String" };
	private static final String[] 		returnType4 = new String[] { "java.io.InputStream" };
	private static final String[] 		returnType5 = new String[] { "text/xml", "application/xml" };
	private static final String[] 		returnType6 = new String[] { "image/png" };

	/**
	 * The method is synchronized, so concurrent first callers cannot each run the constructor and
	 * overwrite the shared static nodes with a second graph.
	 */
	public static synchronized RestSyntax getInstance() {
		if (instance == null)
			instance = new RestSyntax();

		return instance;
	}

	/**
	 * Only the "/" node is returned. Every other node is reached by following the child links set
	 * up in the constructor.
	 */
	public UrlSyntaxNode getRootNode() {
		return rootNode;
	}

	/**
	 * Nodes are created first, typed second and linked last. appendNode needs both ends already
	 * assigned, and linking an unassigned field would hand null to appendNode. The second
	 * constructor argument names the regex's named groups, comma separated, and is empty for
	 * literal segments.
	 */
	private RestSyntax() {
		rootNode = new UrlSyntaxNode("/");

		// rest syntax
		rootNode1 = new UrlSyntaxNode("service", "");

		// assets rest syntax
		rootNode2 = new UrlSyntaxNode("assets", "");
		rootNode3 = new UrlSyntaxNode("query", "");
		// Needs at least one character after "asset", so text such as "asset;id=5" fits here with
		// matrix ";id=5". The bare word "asset" fits only the literal rootNode7.
		rootNode4 = new UrlSyntaxNode("asset(?<matrix>.+)", "matrix");
		rootNode5 = new UrlSyntaxNode("short", "");
		rootNode6 = new UrlSyntaxNode("(?<hash>.+)", "hash");
		rootNode7 = new UrlSyntaxNode("asset", "");
		rootNode8 = new UrlSyntaxNode("id", "");
		// Only non-negative digits are accepted here, so "42" fits and "x42" does not. The same
		// rule applies to rootNode13's version.
		rootNode9 = new UrlSyntaxNode("(?<id>\\d+)", "id");
		rootNode10 = new UrlSyntaxNode("uuid", "");
		rootNode11 = new UrlSyntaxNode("(?<uuid>.+)", "uuid");
		rootNode12 = new UrlSyntaxNode("version", "");
		rootNode13 = new UrlSyntaxNode("(?<version>\\d+)", "version");
		rootNode14 = new UrlSyntaxNode("currversion", "");
		// Unlike version, currversion allows a leading minus, so both "-1" and "7" fit.
		rootNode15 = new UrlSyntaxNode("(?<currversion>-?\\d+)", "currversion");
		rootNode16 = new UrlSyntaxNode("all(?<matrix>.+)", "matrix");

		// resources rest syntax
		rootNode17 = new UrlSyntaxNode("resources", "");
		rootNode18 = new UrlSyntaxNode("icon", "");
		rootNode19 = new UrlSyntaxNode("(?<key>.+)", "key");
		rootNode20 = new UrlSyntaxNode("xmlcatalog", "");
		rootNode21 = new UrlSyntaxNode("xmlschema", "");
		// Only names ending in ".xsd" or ".dtd" fit. For example, "types.xsd" captures filename
		// "types.xsd", and "types.xml" is rejected.
		rootNode22 = new UrlSyntaxNode("(?<filename>.*\\.(xsd|dtd))", "filename");

		// filesystem rest syntax
		rootNode23 = new UrlSyntaxNode("filesystem", "");
		rootNode24 = new UrlSyntaxNode("(?<filesystem>.+)", "filesystem");
		// Matches only text ending in ";container=zip". For "a/b.zip;container=zip", path is
		// "a/b.zip" and matrix is ";container=zip". rootNode26 can then follow with the content
		// inside the archive.
		rootNode25 = new UrlSyntaxNode("(?<path>.+)(?<matrix>;container=zip)", "path,matrix");
		rootNode26 = new UrlSyntaxNode("(?<content>.+)", "content");
		// The negative lookahead rejects any text that contains ";container=zip". This keeps the
		// pattern apart from rootNode25, so "a/b.txt" fits only here. This node has no children.
		rootNode27 = new UrlSyntaxNode("(?<path>(?!.*;container=zip).+)", "path");

		// assets service syntax
		sAssetNode1 = new UrlSyntaxNode("icon", "");
		sAssetNode3 = new UrlSyntaxNode("element", "");
		// The matrix form of transform. "transform;w=10" fits here, while the bare word
		// "transform" fits only sAssetNode5, which then expects a key.
		sAssetNode4 = new UrlSyntaxNode("transform(?<matrix>.+)", "matrix");
		sAssetNode5 = new UrlSyntaxNode("transform", "");
		sAssetNode6 = new UrlSyntaxNode("(?<key>.+)", "key");
		sIconSpecNode1 = new UrlSyntaxNode("file", "");
		// The cookie may be empty because the pattern uses ".*". Most other captures in this graph
		// use ".+" and need at least one character.
		sIconSpecNode2 = new UrlSyntaxNode("(?<cookie>.*)", "cookie");
		sIconSpecNode3 = new UrlSyntaxNode("iconset", "");
		sIconSpecNode4 = new UrlSyntaxNode("(?<iconset>.+)", "iconset");
		sIconSpecNode5 = new UrlSyntaxNode("background", "");
		sIconSpecNode6 = new UrlSyntaxNode("(?<background>.+)", "background");
		sIconSpecNode7 = new UrlSyntaxNode("minsize", "");
		sIconSpecNode8 = new UrlSyntaxNode("(?<minsize>.+)", "minsize");
		// Covers "file-abc" with cookie "abc". The plain word "file" is handled by sIconSpecNode1,
		// which takes its cookie from a following node instead.
		sIconSpecNode9 = new UrlSyntaxNode("file-(?<cookie>.*)", "cookie");
		sStorageNode1 = new UrlSyntaxNode("(?<key>.+)", "key");
		sStorageItemNode1 = new UrlSyntaxNode("access", "");
		// Matches "file;container=zip/" or "file-x;container=zip/" (or the "file/" form) followed
		// by more text. For example, "file-x;container=zip/doc.xml" gives param
		// "file-x;container=zip/" and content "doc.xml".
		sStorageItemNode2 = new UrlSyntaxNode("(?<param>file;container=zip/|file[-/].*;container=zip/)(?<content>.+)", "param,content");
		sStorageItemNode3 = new UrlSyntaxNode("(?<param>file)", "param");
		sStorageItemNode4 = new UrlSyntaxNode("(?<param>file;container=zip|file[-/].*;container=zip)", "param");
		// The lookahead excludes any ";container=zip", so "file-abc" or "file/abc" land here with
		// cookie equal to the whole text. The zip forms go to sStorageItemNode2 or
		// sStorageItemNode4 instead.
		sStorageItemNode5 = new UrlSyntaxNode("(?<cookie>file[-/](?!.*;container=zip).*)", "cookie");
		sElementNode1 = new UrlSyntaxNode("actual", "");
		// The element index must be digits, for example "3". sElementNode5 applies the same rule
		// to page numbers.
		sElementNode2 = new UrlSyntaxNode("(?<idx>\\d+)", "idx");
		sElementNode3 = new UrlSyntaxNode("target", "");
		sElementNode4 = new UrlSyntaxNode("page", "");
		sElementNode5 = new UrlSyntaxNode("(?<page>\\d+)", "page");
		sAssetElementNode1 = new UrlSyntaxNode("storage", "");
		assetServiceTransformNode1 = new UrlSyntaxNode("file", "");
		assetServiceTransformNode2 = new UrlSyntaxNode("(?<param>.+)", "param");
		assetServiceTransformNode3 = new UrlSyntaxNode("(?<value>.+)", "value");
		assetServiceTransformNode4 = new UrlSyntaxNode("(?<cookie>.*)", "cookie");
		assetServiceTransformNode5 = new UrlSyntaxNode("format", "");
		assetServiceTransformNode6 = new UrlSyntaxNode("(?<format>.+)", "format");
		assetServiceTransformNode7 = new UrlSyntaxNode("file-(?<cookie>.*)", "cookie");

		// Only the nodes listed here get a type for a method; all others get none. The third
		// argument is non-null only on the POST entries, where it repeats returnType5.
		rootNode3.addReturnType(UrlSyntaxNode.HttpRequestType.POST, returnType1, null);
		rootNode4.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType1, null);
		rootNode4.addReturnType(UrlSyntaxNode.HttpRequestType.HEAD, returnType2, null);
		rootNode6.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType2, null);
		rootNode6.addReturnType(UrlSyntaxNode.HttpRequestType.HEAD, returnType2, null);
		rootNode9.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType1, null);
		rootNode9.addReturnType(UrlSyntaxNode.HttpRequestType.HEAD, returnType2, null);
		rootNode11.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType1, null);
		rootNode11.addReturnType(UrlSyntaxNode.HttpRequestType.HEAD, returnType2, null);
		rootNode13.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType1, null);
		rootNode13.addReturnType(UrlSyntaxNode.HttpRequestType.HEAD, returnType2, null);
		rootNode15.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType1, null);
		rootNode15.addReturnType(UrlSyntaxNode.HttpRequestType.HEAD, returnType2, null);
		rootNode16.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType1, null);
		rootNode19.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType3, null);
		rootNode20.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType4, null);
		rootNode22.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType4, null);
		rootNode25.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType2, null);
		rootNode25.addReturnType(UrlSyntaxNode.HttpRequestType.HEAD, returnType2, null);
		rootNode26.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType2, null);
		rootNode26.addReturnType(UrlSyntaxNode.HttpRequestType.HEAD, returnType2, null);
		rootNode27.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType2, null);
		rootNode27.addReturnType(UrlSyntaxNode.HttpRequestType.HEAD, returnType2, null);
		sAssetNode1.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType3, null);
		sAssetNode4.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType2, null);
		// Transform nodes accept POST with the XML types in both arguments, alongside GET and HEAD
		// returning java.lang.Object.
		sAssetNode4.addReturnType(UrlSyntaxNode.HttpRequestType.POST, returnType5, returnType5);
		sAssetNode4.addReturnType(UrlSyntaxNode.HttpRequestType.HEAD, returnType2, null);
		sAssetNode6.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType2, null);
		sAssetNode6.addReturnType(UrlSyntaxNode.HttpRequestType.POST, returnType5, returnType5);
		sAssetNode6.addReturnType(UrlSyntaxNode.HttpRequestType.HEAD, returnType2, null);
		sIconSpecNode1.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType6, null);
		sIconSpecNode2.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType6, null);
		sIconSpecNode4.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType3, null);
		sIconSpecNode6.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType3, null);
		sIconSpecNode8.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType3, null);
		sIconSpecNode9.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType6, null);
		sStorageNode1.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType1, null);
		sStorageItemNode1.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType1, null);
		sStorageItemNode2.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType2, null);
		sStorageItemNode2.addReturnType(UrlSyntaxNode.HttpRequestType.HEAD, returnType2, null);
		sStorageItemNode3.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType2, null);
		sStorageItemNode3.addReturnType(UrlSyntaxNode.HttpRequestType.HEAD, returnType2, null);
		sStorageItemNode4.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType2, null);
		sStorageItemNode4.addReturnType(UrlSyntaxNode.HttpRequestType.HEAD, returnType2, null);
		sStorageItemNode5.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType2, null);
		sStorageItemNode5.addReturnType(UrlSyntaxNode.HttpRequestType.HEAD, returnType2, null);
		sElementNode2.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType1, null);
		sElementNode2.addReturnType(UrlSyntaxNode.HttpRequestType.HEAD, returnType2, null);
		sElementNode5.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType1, null);
		sElementNode5.addReturnType(UrlSyntaxNode.HttpRequestType.HEAD, returnType2, null);
		assetServiceTransformNode1.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType2, null);
		assetServiceTransformNode1.addReturnType(UrlSyntaxNode.HttpRequestType.HEAD, returnType2, null);
		assetServiceTransformNode3.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType2, null);
		assetServiceTransformNode3.addReturnType(UrlSyntaxNode.HttpRequestType.POST, returnType5, returnType5);
		assetServiceTransformNode3.addReturnType(UrlSyntaxNode.HttpRequestType.HEAD, returnType2, null);
		assetServiceTransformNode4.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType2, null);
		assetServiceTransformNode4.addReturnType(UrlSyntaxNode.HttpRequestType.HEAD, returnType2, null);
		assetServiceTransformNode6.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType2, null);
		assetServiceTransformNode6.addReturnType(UrlSyntaxNode.HttpRequestType.POST, returnType5, returnType5);
		assetServiceTransformNode6.addReturnType(UrlSyntaxNode.HttpRequestType.HEAD, returnType2, null);
		assetServiceTransformNode7.addReturnType(UrlSyntaxNode.HttpRequestType.GET, returnType2, null);
		assetServiceTransformNode7.addReturnType(UrlSyntaxNode.HttpRequestType.HEAD, returnType2, null);

		// Every path starts "/service" and then branches into "assets", "resources" or
		// "filesystem".
		rootNode.appendNode(rootNode1);

		rootNode1.appendNode(rootNode2);
		rootNode1.appendNode(rootNode17);
		rootNode1.appendNode(rootNode23);

		// "short" leads to a hash, and "asset" leads to "id" or "uuid". The matrix forms
		// "asset..." and "all..." sit directly under "assets".
		rootNode2.appendNode(rootNode3);
		rootNode2.appendNode(rootNode5);
		rootNode2.appendNode(rootNode7);
		rootNode2.appendNode(rootNode4);
		rootNode2.appendNode(rootNode16);

		// rootNode4 and rootNode9, 11, 13 and 15 each append these same five shared nodes in the
		// same order. So icon, storage, element and transform follow any asset reference alike,
		// for example /service/assets/asset/id/42/version/3/icon/file-abc.
		rootNode4.appendNode(sAssetNode1);
		rootNode4.appendNode(sAssetElementNode1);
		rootNode4.appendNode(sAssetNode3);
		rootNode4.appendNode(sAssetNode5);
		rootNode4.appendNode(sAssetNode4);

		rootNode5.appendNode(rootNode6);

		rootNode7.appendNode(rootNode8);
		rootNode7.appendNode(rootNode10);

		rootNode8.appendNode(rootNode9);

		// An id may also be narrowed by "version/N" or "currversion/N" before the shared service
		// nodes.
		rootNode9.appendNode(rootNode12);
		rootNode9.appendNode(rootNode14);
		rootNode9.appendNode(sAssetNode1);
		rootNode9.appendNode(sAssetElementNode1);
		rootNode9.appendNode(sAssetNode3);
		rootNode9.appendNode(sAssetNode5);
		rootNode9.appendNode(sAssetNode4);

		rootNode10.appendNode(rootNode11);

		rootNode11.appendNode(sAssetNode1);
		rootNode11.appendNode(sAssetElementNode1);
		rootNode11.appendNode(sAssetNode3);
		rootNode11.appendNode(sAssetNode5);
		rootNode11.appendNode(sAssetNode4);

		rootNode12.appendNode(rootNode13);

		rootNode13.appendNode(sAssetNode1);
		rootNode13.appendNode(sAssetElementNode1);
		rootNode13.appendNode(sAssetNode3);
		rootNode13.appendNode(sAssetNode5);
		rootNode13.appendNode(sAssetNode4);

		rootNode14.appendNode(rootNode15);

		rootNode15.appendNode(sAssetNode1);
		rootNode15.appendNode(sAssetElementNode1);
		rootNode15.appendNode(sAssetNode3);
		rootNode15.appendNode(sAssetNode5);
		rootNode15.appendNode(sAssetNode4);

		// An "all..." query can only continue with a matrix-style transform.
		rootNode16.appendNode(sAssetNode4);

		rootNode17.appendNode(rootNode18);
		rootNode17.appendNode(rootNode20);
		rootNode17.appendNode(rootNode21);

		rootNode18.appendNode(rootNode19);

		// A resource icon key takes the same icon spec children as an asset icon (sAssetNode1).
		rootNode19.appendNode(sIconSpecNode1);
		rootNode19.appendNode(sIconSpecNode3);
		rootNode19.appendNode(sIconSpecNode5);
		rootNode19.appendNode(sIconSpecNode7);
		rootNode19.appendNode(sIconSpecNode9);

		rootNode21.appendNode(rootNode22);

		rootNode23.appendNode(rootNode24);

		// After the filesystem name, the rest either names a zip container, going on to rootNode26
		// content, or a plain path that ends the URL.
		rootNode24.appendNode(rootNode25);
		rootNode24.appendNode(rootNode27);

		rootNode25.appendNode(rootNode26);

		sAssetNode1.appendNode(sIconSpecNode1);
		sAssetNode1.appendNode(sIconSpecNode3);
		sAssetNode1.appendNode(sIconSpecNode5);
		sAssetNode1.appendNode(sIconSpecNode7);
		sAssetNode1.appendNode(sIconSpecNode9);

		sAssetNode3.appendNode(sElementNode1);
		sAssetNode3.appendNode(sElementNode3);

		sAssetNode4.appendNode(assetServiceTransformNode1);
		sAssetNode4.appendNode(assetServiceTransformNode5);
		sAssetNode4.appendNode(assetServiceTransformNode7);
		sAssetNode4.appendNode(assetServiceTransformNode2);

		// The bare "transform" needs a key next, and that key then takes the same transform
		// options as the matrix form.
		sAssetNode5.appendNode(sAssetNode6);

		sAssetNode6.appendNode(assetServiceTransformNode1);
		sAssetNode6.appendNode(assetServiceTransformNode5);
		sAssetNode6.appendNode(assetServiceTransformNode7);
		sAssetNode6.appendNode(assetServiceTransformNode2);

		sIconSpecNode1.appendNode(sIconSpecNode2);

		sIconSpecNode3.appendNode(sIconSpecNode4);

		// sIconSpecNode4, 6 and 8 link back to the five icon spec starters, so "iconset",
		// "background" and "minsize" pairs can repeat in any order before a file, for example
		// icon/k/iconset/x/minsize/16/file-abc. These back links form cycles, so a walk over every
		// node must track visited nodes to terminate.
		sIconSpecNode4.appendNode(sIconSpecNode1);
		sIconSpecNode4.appendNode(sIconSpecNode3);
		sIconSpecNode4.appendNode(sIconSpecNode5);
		sIconSpecNode4.appendNode(sIconSpecNode7);
		sIconSpecNode4.appendNode(sIconSpecNode9);

		sIconSpecNode5.appendNode(sIconSpecNode6);

		sIconSpecNode6.appendNode(sIconSpecNode1);
		sIconSpecNode6.appendNode(sIconSpecNode3);
		sIconSpecNode6.appendNode(sIconSpecNode5);
		sIconSpecNode6.appendNode(sIconSpecNode7);
		sIconSpecNode6.appendNode(sIconSpecNode9);

		sIconSpecNode7.appendNode(sIconSpecNode8);

		sIconSpecNode8.appendNode(sIconSpecNode1);
		sIconSpecNode8.appendNode(sIconSpecNode3);
		sIconSpecNode8.appendNode(sIconSpecNode5);
		sIconSpecNode8.appendNode(sIconSpecNode7);
		sIconSpecNode8.appendNode(sIconSpecNode9);

		// A storage key is followed by "access" or by one of the four file forms. The lookahead
		// patterns keep zip and non-zip cookies apart.
		sStorageNode1.appendNode(sStorageItemNode1);
		sStorageNode1.appendNode(sStorageItemNode2);
		sStorageNode1.appendNode(sStorageItemNode3);
		sStorageNode1.appendNode(sStorageItemNode4);
		sStorageNode1.appendNode(sStorageItemNode5);

		// Both "actual" and "target" take either "page/N" or a bare index. Either way they can
		// continue to "storage", which is also a direct child of each asset node. For example:
		// element/actual/page/2/storage/k/file-x.
		sElementNode1.appendNode(sElementNode4);
		sElementNode1.appendNode(sElementNode2);
		sElementNode2.appendNode(sAssetElementNode1);
		sElementNode3.appendNode(sElementNode4);
		sElementNode3.appendNode(sElementNode2);
		sElementNode4.appendNode(sElementNode5);
		sElementNode5.appendNode(sAssetElementNode1);
		sAssetElementNode1.appendNode(sStorageNode1);

		assetServiceTransformNode1.appendNode(assetServiceTransformNode4);

		assetServiceTransformNode2.appendNode(assetServiceTransformNode3);

		// Param/value pairs and format/x pairs can repeat and end with "file" or "file-cookie",
		// for example transform;m/width/100/format/png/file-abc. The words "file" and "format"
		// also fit the catch-all param pattern appended after them.
		assetServiceTransformNode3.appendNode(assetServiceTransformNode1);
		assetServiceTransformNode3.appendNode(assetServiceTransformNode5);
		assetServiceTransformNode3.appendNode(assetServiceTransformNode7);
		assetServiceTransformNode3.appendNode(assetServiceTransformNode2);

		assetServiceTransformNode5.appendNode(assetServiceTransformNode6);

		assetServiceTransformNode6.appendNode(assetServiceTransformNode1);
		assetServiceTransformNode6.appendNode(assetServiceTransformNode5);
		assetServiceTransformNode6.appendNode(assetServiceTransformNode7);
		assetServiceTransformNode6.appendNode(assetServiceTransformNode2);
	}
}
