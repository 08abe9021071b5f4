/*
 * Orders AXml elements, or objects that expose one through XmlObject, by sort columns set up in
 * advance with addSortColumn. Each column pairs a key passed to AXml.getObject with a type and a
 * direction; the type picks string collation, numeric comparison or date comparison. Every sort
 * entry point hands a comparator to the JDK sort, and both comparators delegate to the public
 * compare. That method walks the columns in the order they were added and returns the first
 * non-zero result. Lists and arrays are sorted in place, while sortChildElements reorders a
 * parent's element children.
 */
package com.evtator.support.xml;

import com.evtator.support.util.TypeConversion;
import com.ibm.icu.text.Collator;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class XMLSorter {
	
	/**
	 * Access methods  to XmlObject (with CXml) via interface.
	 */
	public interface XmlObject {
		public AXml getXml();
	}
	
	private final Locale locale;
	/**
	 * Created lazily on first use; a null locale falls back to the default-locale collator.
	 */
	private Collator collator;
	
	/**
	 * Number of columns added so far, and also the next free index in the three parallel arrays,
	 * which share one index per column.
	 */
	private int sortColumnsCount;
	private String[] sortKeys;
	private Class<?>[] dataTypes;
	private boolean[] ascendings;
	
	/**
	 * The arrays are sized once here, so at most maxSortColumnsCount columns can be added; one
	 * more overflows the arrays in addSortColumn.
	 */
	public XMLSorter(int maxSortColumnsCount, Locale locale) {
		this.locale = locale;
		this.sortKeys  = new String[maxSortColumnsCount];
		this.ascendings = new boolean[maxSortColumnsCount];
		this.dataTypes  = new Class[maxSortColumnsCount];
	}
	
	private Collator getCollator() {
		if (this.collator == null) {
			this.collator = locale != null ? Collator.getInstance(locale) : Collator.getInstance();
		}
		return this.collator;
	}
	
	public void addSortColumn(String sortKey, Class<?> dataType, boolean ascending) {
		if (sortKey == null) {
			throw new IllegalArgumentException("no sortKey given");
		}
		sortKeys[sortColumnsCount] = sortKey;
		// A null type means the column is compared as strings with the collator.
		dataTypes[sortColumnsCount] = dataType != null ? dataType : String.class;
		if (dataTypes[sortColumnsCount] == String.class && collator == null) {
			getCollator();
		}
		ascendings[sortColumnsCount++] = ascending;
	}

	/**
	 * Get class of the given data type string
	 * @param dataType The datatype to get the class from
	 * @return The class of the given String type
	 * @throws IllegalArgumentException if the dataType is not supported
	 */
	public static Class<?> getDataTypeClass(String dataType) {
		// Lower-casing makes the match case-insensitive, so "Date" gives Date.class. Interning
		// lets the == tests against the literals below compare by identity. A null argument fails
		// here with a NullPointerException.
		dataType = dataType.toLowerCase().intern();
		if ("string" == dataType) { //$NON-NLS-1$
			return String.class;
		}
		if ("integer" == dataType) { //$NON-NLS-1$
			return Integer.class;
		}
		if ("long" == dataType) { //$NON-NLS-1$
			return Long.class;
		}
		if ("short" == dataType) { //$NON-NLS-1$
			return Short.class;
		}
		if ("number" == dataType) { //$NON-NLS-1$
			return Number.class;
		}
		if ("date" == dataType) { //$NON-NLS-1$
			return Date.class;
		}
		throw new IllegalArgumentException("unsupported data type: " + dataType);
	}
	
	public void sortCXml(List<? extends AXml> elements) {
		// With no columns every pair would compare equal, so sorting is skipped.
		if (sortColumnsCount == 0 || elements.size() <= 1) {
			return;
		}
		Collections.sort(elements, new CXmlComparator());
	}

	public void sortCXml(AXml[] elements) {
		if (sortColumnsCount == 0 || elements.length <= 1) {
			return;
		}
		Arrays.sort(elements, new CXmlComparator());
	}

	public void sortChildElements(AXml parentNd) {
		if (sortColumnsCount == 0) {
			return;
		}
		int nChildren = parentNd.countChildElements();
		if (nChildren <= 1) {
			return;
		}
		
		// The children are copied into an array so the sibling chain is not reordered while it is
		// being walked. They are then removed and re-appended in sorted order. The JDK object sort
		// is stable, so children whose keys all tie keep their document order.
		AXml[] temp = new AXml[nChildren];
		int i = 0;
		for (AXml child = parentNd.getFirstChildElement(); child != null; child = child.getNextSiblingElement()) {
			temp[i++] = child;
		}
		Arrays.sort(temp, new CXmlComparator());
		parentNd.removeAllChildNodes();
		for (AXml child : temp) {
			parentNd.appendChild(child);
		}
	}

	public void sortXmlObjects(List<? extends XmlObject> elements) {
		if (sortColumnsCount == 0 || elements.size() <= 1) {
			return;
		}
		Collections.sort(elements, new CXmlObjectComparator());
	}

	public void sortXmlObjects(XmlObject[] elements) {
		if (sortColumnsCount == 0 || elements.length <= 1) {
			return;
		}
		Arrays.sort(elements, new CXmlObjectComparator());
	}

	/** AXml Comparator */
	private final class CXmlComparator implements Comparator<AXml> {
		public int compare(AXml e1, AXml e2) {
			return XMLSorter.this.compare(e1, e2);
		}
	}
	
	/** XmlObject Comparator */
	private final class CXmlObjectComparator implements Comparator<XmlObject> {
		public int compare(XmlObject e1, XmlObject e2) {
			return XMLSorter.this.compare(e1.getXml(), e2.getXml());
		}
	}
	
	public int compare(AXml e1, AXml e2) {
		if (e1 == null) {
			// Null elements sort before non-null ones whatever the column directions.
			return e2 == null ? 0 : -1;
		}
		if (e2 == null) {
			return 1;
		}
		
		for (int i = 0; i < sortColumnsCount; i++) {
			Object value1 = e1.getObject(sortKeys[i]);
			Object value2 = e2.getObject(sortKeys[i]);
			
			Class<?> dataType = dataTypes[i];
			
			int res;
			// A missing value sorts first in an ascending column and, through the negation below,
			// last in a descending one.
			if (value1 == null) {
				res = value2 == null ? 0 : -1;
			} else if (value2 == null) {
				res = 1;
			} else if (String.class == dataType) {
				res = getCollator().compare(value1.toString(), value2.toString());
			} else if (Integer.class == dataType || Number.class == dataType || Long.class == dataType || Short.class == dataType) {
				res = compareNumber(value1, value2);
			} else if (Date.class == dataTypes[i]) {
				res = compareDate(value1, value2);
			} else {
				// Any other column type, such as Boolean.class, falls back to collating the string
				// forms.
				res = getCollator().compare(value1.toString(), value2.toString());
			}
			
			if (res != 0) {
				// Example: take columns (name, String, ascending) then (age, Integer, descending).
				// Two elements named "Ann" tie on name and move on to age. If age comes back as
				// Integer 30 and 25, compareTo gives 1, which is negated to -1, so the 30-year-old
				// comes first.
				return ascendings[i] ? res : -res;
			}
		}

		return 0;
	}
	
	private int compareNumber(Object value1, Object value2) {
		// Values of the same boxed type compare directly. Mixed types go through long conversion
		// with 0 as the fallback, and equal whole parts through double, so "1.2" sorts before "1.5".
		if (value1.getClass() == value2.getClass()) {
			// Same-class values not covered here, such as two Doubles or two Strings, drop through
			// to the conversion path below.
			if (value1 instanceof Integer) {
				return ((Integer)value1).compareTo((Integer)value2);
			} else if (value1 instanceof Long) {
				return ((Long)value1).compareTo((Long)value2);
			} else if (value1 instanceof Short) {
				return ((Short)value1).compareTo((Short)value2);
			}
		}
		int res = Long.compare(TypeConversion.toLong(value1, 0L), TypeConversion.toLong(value2, 0L));
		return res != 0 ? res : Double.compare(TypeConversion.toDouble(value1, 0d), TypeConversion.toDouble(value2, 0d));
	}
	
	private int compareDate(Object value1, Object value2) {
		// Both values are read as full date-times; a value that converts to null sorts before one
		// that converts.
		Date date1 = TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.DATE_TIME, value1);
		Date date2 = TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.DATE_TIME, value2);
		if (date1 == null) {
			return date2 == null ? 0 : -1;
		}
		if (date2 == null) {
			return 1;
		}
		return date1.compareTo(date2);
	}
}
