package com.evtator.support.xml;

/**
 * Util to check xmls (dto) for filters
 * <p>
 * Specify filter dto must have all attributes as dto to check. Additional attributes on filter dto are used
 * as match values. Special attributes are introduced to limit attribute/value matching:
 * <ul>
 * <li>corpus:omit: remove subtree from filter</li>
 * <li>corpus:match-: match attribute value with regex pattern</li>
 * <li>corpus:isnull-: match attribute is/is not null</li>
 * <li>corpus:starts-with-: match attribute value start string</li>
 * <li>corpus:ends-with-: match attribute value end string</li>
 * <li>new-fct:: match all dto that do not have attribute</li>
 * </ul>
 */
@Deprecated
public class XmlFilterUtil {

	private static final String CORPUS_NS = "corpus:";

	/**
	 * Attribute to indicate that value of same node in filter is not allowed
	 */
	private static final String ATTR_OMIT = CORPUS_NS + "omit";

	/**
	 * Attribute prefix to indicate match of attribute.<br>
	 * Values starting with this prefix considered as part of this filter.
	 * <p> The value is a regular expression as defined by {@link java.util.regex.Pattern}. The whole string can also be prefixed with 
	 * '(?i)' to indicate a case insensitive search input.
	 */
	private static final String ATTR_MATCH = CORPUS_NS + "match-";

	/**
	 * Attribute prefix to indicate match of attribute is null or not.<br>
	 * Values starting with this prefix considered as part of this filter.
	 */
	private static final String ATTR_ISNULL = CORPUS_NS + "isnull-";

	/**
	 * Attribute prefix to indicate match of attribute starting with filter attr value.<br>
	 * Values starting with this prefix considered as part of this filter.
	 */
	private static final String ATTR_STARTS_WITH = CORPUS_NS + "starts-with-";

	/**
	 * Attribute prefix to indicate match of attribute ending with filter attr value.<br>
	 * Values starting with this prefix considered as part of this filter.
	 */
	private static final String ATTR_ENDS_WITH = CORPUS_NS + "ends-with-";
	
	/**
	 * Attribute prefix for attributes whose filter value may be $NULL.<br>
	 * If the filter value is $NULL and the attr val in the dto is not null, the dto is rejected.
	 */
	private static final String ATTR_NEW_FCT = "new-fct:";

	/**
	 * Filter value that requires the attribute to be absent in the dto.
	 */
	private static final String NULL_FCT_VAL = "$NULL";

	/**
	 * Check if filter dto matches against dto by testing all filter entries.
	 * This returns true only if at least one include filter matches and no omit filter matches.
	 * 
	 * @param dtoXml
	 *            dto xml
	 * @param filterDef
	 *            filter definition
	 * @return true if the dto passes the filter, false otherwise
	 */
	public static boolean checkFilter(final Xml dtoXml, final Xml filterDef) {
		// A null filter, or one with no child elements, accepts every dto.
		Xml filterElem = filterDef != null ? filterDef.getFirstChildElement() : null;
		// filter is valid if no matching filter is defined.
		if (filterElem == null) {
			return true;
		}

		// check include filters
		boolean foundFilter = false;
		// First pass looks only at include children. If all children are omit filters, nothing can
		// match and the dto is rejected.
		while (filterElem != null) {
			final boolean isInclude = !filterElem.getAttrBoolean(ATTR_OMIT, false);
			// any matching include terminates the search
			if (isInclude) {
				if (checkFilter2(dtoXml, filterElem)) {
					foundFilter = true;
					break;
				}
			}
			filterElem = filterElem.getNextSiblingElement();
		}
		// no valid filter found
		if (!foundFilter) {
			return false;
		}

		// check omit filters
		assert filterDef != null;
		// Second pass: a dto that matched an include filter is still rejected if any omit filter
		// also matches it.
		filterElem = filterDef.getFirstChildElement();
		while (filterElem != null) {
			final boolean isExclude = filterElem.getAttrBoolean(ATTR_OMIT, false);
			// if any exclude terminates the search
			if (isExclude) {
				if (checkFilter2(dtoXml, filterElem)) {
					return false;
				}
			}
			filterElem = filterElem.getNextSiblingElement();
		}
		return true;
	}

	/**
	 * Check if dto (sub-)tree matches the filter (sub-)tree. The dto may contain additional stuff not considered in filter
	 */
	private static boolean checkFilter2(final Xml dtoXml, final Xml filterElem) {
		// Only the top-level element name is compared here. Child names are matched through
		// findAll(childElemName).
		if (!dtoXml.getNodeName().equals(filterElem.getNodeName())) {
			return false;
		}
		// check match parts
		if (!matchAttrs(filterElem, dtoXml)) {
			return false;
		}
		// check child filters if any
		return filterElem.getFirstChildElement() == null ? true : checkChildFilter(dtoXml, filterElem);
	}

	/**
	 * Check for all child elements in filter if they match some dto sub elements.
	 */
	private static boolean checkChildFilter(final Xml dtoXml, final Xml filterElem) {
		// each filter child is searched among all dto children of the same name, independent of order.
		Iterable<? extends Xml> elemIt = filterElem.findAll();
		for (final Xml childFilterElem : elemIt) {
			final boolean filterOmit = childFilterElem.getAttrBoolean(ATTR_OMIT, false);
			// check exists
			final String childElemName = childFilterElem.getNodeName();
			final String[] childFilterAttrs = childFilterElem.getAttrNames();
			boolean foundChild = false;
			// search child matchs.
			Iterable<? extends Xml> childDtoElemIt = dtoXml.findAll(childElemName);
			for (final Xml childXml : childDtoElemIt) {
				if (matchAttrs(childFilterAttrs, childFilterElem, childXml)) {
					if (childFilterElem.getFirstChildElement() == null || checkChildFilter(childXml, childFilterElem)) {
						foundChild = true;
						break;
					}
				}
			}
			// if dto found
			// a) filter include found ok
			// b) filter exclude found not ok
			if (filterOmit == foundChild) {
				return false;
			}
		}
		return true;
	}

	private static boolean matchAttrs(final Xml filterElem, Xml dtoXml) {
		return matchAttrs(filterElem.getAttrNames(), filterElem, dtoXml);
	}

	private static boolean matchAttrs(final String[] attrNames, final Xml filterElem, Xml dtoXml) {
		for (String attr : attrNames) {
			// match attribute is absent
			if (attr.startsWith(ATTR_NEW_FCT) && filterElem.getAttr(attr, "").equals(NULL_FCT_VAL)) {
				if (null != dtoXml.getAttr(attr.substring(ATTR_NEW_FCT.length()))) {
					return false;
				}
			}
			// match attribute is null or not
			else if (attr.startsWith(ATTR_ISNULL)) {
				// The prefix is stripped to get the dto attribute name. For example,
				// corpus:isnull-owner tests "owner". A missing or unparsable filter value counts
				// as true, which requires the attribute to be absent.
				final boolean isnull = filterElem.getAttrBoolean(attr, true);
				final String val = dtoXml.getAttr(attr.substring(ATTR_ISNULL.length()));
				if (isnull == (null != val)) {
					return false;
				}
			}
			// match attribute with reg exp in string value
			else if (attr.startsWith(ATTR_MATCH)) {
				// String.matches must match the whole value, not a substring. A missing dto
				// attribute is tested as "".
				final String filterStr = filterElem.getAttr(attr, "");
				final String docStr = dtoXml.getAttr(attr.substring(ATTR_MATCH.length()), "");
				if (!docStr.matches(filterStr)) {
					return false;
				}
			} else if (attr.startsWith(ATTR_STARTS_WITH)) {
				final String filterStr = filterElem.getAttr(attr, "");
				final String docStr = dtoXml.getAttr(attr.substring(ATTR_STARTS_WITH.length()), "");
				if (!docStr.startsWith(filterStr)) {
					return false;
				}
			} else if (attr.startsWith(ATTR_ENDS_WITH)) {
				final String filterStr = filterElem.getAttr(attr, "");
				final String docStr = dtoXml.getAttr(attr.substring(ATTR_ENDS_WITH.length()), "");
				if (!docStr.endsWith(filterStr)) {
					return false;
				}
			} else if (!attr.startsWith(CORPUS_NS)) {
				final String filterStr = filterElem.getAttr(attr, "");
				final String docStr = dtoXml.getAttr(attr, "");
				if (!filterStr.equals(docStr)) {
					return false;
				}
			}
		}
		return true;
	}

}
