package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.model.DTOMetaInfo;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.QTable;
import com.evtator.support.util.XPathXmlFilter;
import com.evtator.support.xml.AXml;

import java.util.Arrays;

/**
 * Data object of the corpus table "resource_asset": a resource (such as a transformation) that
 * assets of given domains use. Its xmldata holds the source-asset-filter and target-asset-filter
 * expressions and the target formats ("target-formats.format" with key and mimetype).
 */
public class ResourceAsset extends DataObject<ResourceAsset> implements DTOMetaInfo.Cached, DTOMetaInfo.DomainDependent {

	public static final String NODE_NAME = "resource_asset";

	/** Resource types; subtypes extend the type, e.g. "transformation.pdf". */
	public static final class ResourceType {
		public static final String TRANSFORMATION = "transformation";
	}

	public ResourceAsset(AXml xml) {
		super(xml);
	}

	public ResourceAsset() {
		super(NODE_NAME);
	}

	@Override
	public String getBaseElementName() {
		return NODE_NAME;
	}

	@Override
	public Class<ResourceAsset> getBaseClass() {
		return ResourceAsset.class;
	}

	@Override
	public QTable getQTable() {
		return QSchemaDef.getQTable(NODE_NAME);
	}

	public String getKey() {
		return xml().getAttr("key");
	}

	public String getType() {
		return xml().getAttr("type", "");
	}

	@Override
	public String getDomain() {
		return xml().getAttr("domain");
	}

	@Override
	public String getDomain2() {
		return xml().getAttr("domain2");
	}

	@Override
	public DomainAccess getDomainAccess() {
		return new DomainAccess(getDomain(), getDomain2());
	}

	public AXml getXmldata() {
		return getAttributeXml("xmldata");
	}

	/**
	 * The usage attribute lists the usages separated by spaces; a resource without usages serves
	 * every usage.
	 */
	public boolean isForUsage(String usage) {
		String usages = xml().getAttr("usage");
		return usages == null || usages.trim().isEmpty() || Arrays.asList(usages.trim().split("\\s+")).contains(usage);
	}

	/** True if one of the target formats has the mimetype. */
	public boolean isSupportedMimetype(String mimetype) {
		AXml xmldata = getXmldata();
		return xmldata != null && xmldata.find("target-formats.format@mimetype", mimetype) != null;
	}

	public static ResourceAssetFilter<ResourceAsset> createFilter() {
		return new ResourceAssetFilter<ResourceAsset>();
	}

	/**
	 * Selects the resource assets by type, usage, the domain of the source asset and the asset
	 * filters of the resources.
	 */
	public static class ResourceAssetFilter<T extends ResourceAsset> {
		private Asset sourceAsset;
		private Asset targetAsset;
		private boolean checkDomainOnSourceAsset;
		private String resourceUsage;
		private String type;
		private boolean includeSubTypes;

		public void setSourceAsset(Asset sourceAsset) {
			this.sourceAsset = sourceAsset;
		}

		public void setTargetAsset(Asset targetAsset) {
			this.targetAsset = targetAsset;
		}

		public void setCheckDomainOnSourceAsset(boolean checkDomainOnSourceAsset) {
			this.checkDomainOnSourceAsset = checkDomainOnSourceAsset;
		}

		public void setResourceUsage(String resourceUsage) {
			this.resourceUsage = resourceUsage;
		}

		public void setType(String type, boolean includeSubTypes) {
			this.type = type;
			this.includeSubTypes = includeSubTypes;
		}

		public boolean accepts(T resource) {
			if (type != null && !(resource.getType().equals(type) || includeSubTypes && resource.getType().startsWith(type + "."))) {
				return false;
			}
			if (resourceUsage != null && !resource.isForUsage(resourceUsage)) {
				return false;
			}
			if (sourceAsset != null && checkDomainOnSourceAsset && !resource.getDomainAccess().canAccess(sourceAsset.getDomainAccess(), false)) {
				return false;
			}
			AXml xmldata = resource.getXmldata();
			return xmldata == null || (accepts(xmldata.getAttr("source-asset-filter"), sourceAsset)
					&& accepts(xmldata.getAttr("target-asset-filter"), targetAsset));
		}

		private static boolean accepts(String filterExpr, Asset asset) {
			XPathXmlFilter filter = XPathXmlFilter.fromExpression(filterExpr);
			return filter == null || asset == null || filter.accepts(asset);
		}

		public Iterable<T> filter(Iterable<T> resources) {
			return IterableFj.filter(resources, (FunctionalJava.F<T, Boolean>) this::accepts);
		}
	}
}
