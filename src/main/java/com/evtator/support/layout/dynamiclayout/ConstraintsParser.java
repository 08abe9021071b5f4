/*
 * Turns the constraint XML attached to each document box into per-page Rectangle, Variable and
 * Constraint objects for the dynamic layout solver. A caller creates the parser with an
 * Environment, may set a target page size, calls parse once with the boxes, then calls
 * buildDynamicLayoutInput; the static parse does these steps in one go. Parsing fills boxesMap and
 * boxDefs, and the later steps read both. It then works through all boxes in a fixed order:
 * compute named constants from current attribute values, substitute constant names, turn offsets
 * into constants or variable terms, and sum each constraint's constants into one value.
 */
package com.evtator.support.layout.dynamiclayout;

import com.evtator.support.layout.dynamiclayout.Constraint.RelationalOperator;
import com.evtator.support.layout.dynamiclayout.DocumentAdapters.IBox;
import com.evtator.support.layout.dynamiclayout.DocumentAdapters.IDocumentItem;
import com.evtator.support.layout.dynamiclayout.DocumentAdapters.IPage;
import com.evtator.support.layout.dynamiclayout.DynamicLayout.DynamicLayoutException;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parses dynamic layout constraints and maps them to the API of the DynamicLayout implementation.
 * 
 * <p>
 * There are important concepts applied by this parser worth mentioning as they help to understand
 * certain aspects of layouts.
 * <dl>
 * <dt>precomputation of named constants</dt>
 * <dd>Named constants can have an arbitrary number of references to variables. The values of the
 * referenced variables must be read from the document item before the layout computation starts. The
 * constraints parser finds all variables and precomputes the value of the named constant.</dd>
 * 
 * <dt>precomputation of constraints offsets</dt>
 * <dd>An offset is either converted to a constant value or, if it references an attribute, to an
 * additional variable term whose coefficient is computed from the current attribute values.</dd>
 * </dl>
 * Unit conversions are delegated to the {@link Environment} interface implementation.
 * 
 * @see Environment
 */
public class ConstraintsParser {

  /**
   * Caches the Environment factor for each unit, so env is asked only once per distinct unit
   * string.
   */
  private final Map<String, Double> unit2pointsConversionFactors = new HashMap<String, Double>(4);

  private final Environment env;

  /**
   * Key-to-box lookup used to resolve variable and offset references. If two boxes produce the
   * same key, the later one replaces the earlier.
   */
  private final Map<ItemRefKey, IBox> boxesMap = new HashMap<ItemRefKey, IBox>();
  private final List<BoxDef> boxDefs = new ArrayList<BoxDef>();

  /**
   * Null until setTargetPageSize is called. When set, named constants read page sizes from these
   * values instead of from the page item.
   */
  private Double targetPageWidth;
  private Double targetPageHeight;

  /**
   * Provides unit to points conversion factors and other environment related information. Currently this
   * API has only one method.
   */
  public interface Environment {
    /**
     * Returns the factor multiplied with a value of the given unit to get a value in multiples of points (1/72 inch).
     * 
     * @param unit
     *          UOM unit. Cannot be null.
     * @return the factor to convert a value with the given unit into points.
     */
    double getPointsConversionFactor(String unit);
  }

  /**
   * Carries the id of the box whose constraints could not be parsed, so callers can point at that
   * box.
   */
  public static class ConstraintsParserException extends DynamicLayoutException {

    private static final long serialVersionUID = -4427407971111399484L;

    private final String boxId;

    public ConstraintsParserException(BoxDef box, String message) {
      super(message);
      this.boxId = box.getId();
    }

    public String getBoxId() {
      return boxId;
    }
  }

  /**
   * Identifies a referenced item by group and item name. The item name "page" always stands for
   * the page of the referring box, so the group is dropped and "page" keys from any group are
   * equal.
   */
  private final static class ItemRefKey {
    final String group;
    final String item;

    ItemRefKey(String group, String item) {
      if (item == null) {
        throw new IllegalArgumentException("item name missing");
      }
      if ("page".equals(item)) {
        this.group = null;
      } else {
        if (group == null) {
          throw new IllegalArgumentException("group name missing");
        }
        this.group = group;
      }
      this.item = item;
    }

    /**
     * Missing "group" or "item" attributes default to the referring box's own group and name, so a
     * reference with neither attribute points at the box itself.
     */
    @SuppressWarnings("hiding")
    public static ItemRefKey fromXml(BoxDef box, AXml xml) {
      return new ItemRefKey(xml.getAttr("group", box.getGroupName()), xml.getAttr("item", box.getBoxName()));
    }

    public boolean isPageRef() {
      return "page".equals(item);
    }

    /**
     * Uses the same two fields as equals, with a null group hashing as 0, which keeps page keys
     * consistent as HashMap keys.
     */
    @Override
    public int hashCode() {
      int result = 1;
      result = 31 * result + ((group == null) ? 0 : group.hashCode());
      result = 31 * result + item.hashCode();
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (!(obj instanceof ItemRefKey)) {
        return false;
      }
      return item.equals(((ItemRefKey) obj).item) && TypeConversion.equals(group, ((ItemRefKey) obj).group);
    }

    @Override
    public String toString() {
      return (group != null) ? (group + "." + item) : item;
    }
  }

  /**
   * Holds the parsed constraint data of one input box. The constructor reads all named constants
   * and enabled constraints at once, so attribute or name errors show up while parse runs.
   */
  private final class BoxDef {
    private final IBox box;

    public final ItemRefKey key;
    public final int pageSequence;
    public final Map<String, NamedConstantDef> namedConstants = new HashMap<String, NamedConstantDef>();
    public final List<ConstraintDef> constraints = new ArrayList<ConstraintDef>();

    BoxDef(IBox box) {
      this.box = box;
      String id = box.getId();
      if (id == null) {
        throw new IllegalArgumentException("ID missing for box: " + box);
      }
      int groupId = box.getGroupId();
      if (groupId < 0) {
        throw new IllegalArgumentException("Negative groupId in box: " + box);
      }
      String groupName = box.getGroupName();
      // Unnamed groups get a name built from the group id; for example groupId 3 becomes "g3".
      if (groupName == null) {
        groupName = "g" + groupId;
      }
      String boxName = box.getBoxName();
      if (boxName == null) {
        boxName = id;
      }

      key = new ItemRefKey(groupName, boxName);
      pageSequence = box.getPage().getSequenceNumber();

      AXml constraintsXml = box.getConstraintsXml();
      if (constraintsXml != null) {
        for (AXml namedConstantXml : constraintsXml.findAll("named-constant")) {
          NamedConstantDef namedConstantDef = new NamedConstantDef(this, namedConstantXml);
          // Named constant names must be unique within a box; a second definition with the same
          // name throws.
          if (namedConstants.put(namedConstantDef.name, namedConstantDef) != null) {
            throw new ConstraintsParserException(this, getErrorMessagePrefix() +
                "Constant with name \"" + namedConstantDef.name + "\" is defined twice");
          }
        }

        for (AXml constraintXml : constraintsXml.findAll("constraint")) {
          // Constraints with enabled="false" are dropped here and take no part in any later step.
          if (constraintXml.getAttrBoolean("enabled", true)) {
            constraints.add(new ConstraintDef(this, constraintXml));
          }
        }
      }
    }

    String getId() {
      return box.getId();
    }

    String getErrorMessagePrefix() {
      return "Box \"" + key + "\" on page " + getBox().getPage().getPageNumber() + ": ";
    }

    String getGroupName() {
      return key.group;
    }

    String getBoxName() {
      return key.item;
    }

    ItemRefKey getBoxKey() {
      return key;
    }

    IBox getBox() {
      return box;
    }

    /**
     * Resolves a constant name used in this box. "hasPlacement" is read directly from the box
     * attribute, and any failure there is reported as an undefined constant. Every other name must
     * be defined in this box and is read only after calculateNamedConstantValues has reduced it to
     * one constant.
     */
    double getNamedConstantValueEx(String namedConstant) {
      if ("hasPlacement".equals(namedConstant)) {
        try {
          return box.getAttributeValue(namedConstant);

        } catch (Throwable e) {
          throw new ConstraintsParserException(this, getErrorMessagePrefix() +
              "Constant with name \"" + namedConstant + "\" is undefined");
        }
      }
      NamedConstantDef namedConstantDef = namedConstants.get(namedConstant);
      if (namedConstantDef == null) {
        throw new ConstraintsParserException(this, getErrorMessagePrefix() +
            "Constant with name \"" + namedConstant + "\" is undefined");
      }
      return namedConstantDef.getConstantValue();
    }
  }

  private abstract class ConstraintItem {
    protected final BoxDef box;

    ConstraintItem(BoxDef box) {
      this.box = box;
    }

    /**
     * Reports a missing attribute together with a flat copy of the XML node, so the message shows
     * the node's own attributes.
     */
    protected Object getRequiredAttribute(String name, AXml xml) {
      Object result = xml.getAttrObject(name);
      if (result == null) {
        throw new ConstraintsParserException(box, box.getErrorMessagePrefix() + "Required attribute \"" + name
            + "\" is missing on node: " + xml.cloneMutableFlat());
      }
      return result;
    }

    protected String getRequiredStringAttribute(String name, AXml xml) {
      return TypeConversion.toString(getRequiredAttribute(name, xml));
    }
  }

  /**
   * A named constant is parsed as a sum of plain constants and attribute variables. Any
   * coefficient or value that names another constant is rejected, so named constants never depend
   * on each other.
   */
  private final class NamedConstantDef extends ConstraintItem {
    public final String name;
    public final List<ConstantDef> constants = new ArrayList<ConstantDef>();
    public final List<VariableDef> variables = new ArrayList<VariableDef>();

    NamedConstantDef(BoxDef box, AXml xml) {
      super(box);
      name = getRequiredStringAttribute("name", xml);

      for (AXml constantXml : xml.findAll("constant")) {
        ConstantDef constDef = new ConstantDef(box, constantXml);
        if (constDef.coefficient.constantName != null || constDef.value.constantName != null) {
          throw new ConstraintsParserException(box, box.getErrorMessagePrefix() + "Named constant \""
              + name + "\" contains a reference to another named constant");
        }
        constants.add(constDef);
      }

      for (AXml variableXml : xml.findAll("variable")) {
        VariableDef variableDef = new VariableDef(box, variableXml);
        if (variableDef.coefficient.constantName != null) {
          throw new ConstraintsParserException(box, box.getErrorMessagePrefix() + "Named constant \""
              + name + "\" contains a reference to another named constant");
        }
        variables.add(new VariableDef(box, variableXml));
      }
    }

    /**
     * Reads the first entry, which relies on calculateNamedConstantValues having replaced the list
     * with exactly one summed constant.
     */
    double getConstantValue() {
      return constants.get(0).getConstantValue();
    }
  }

  /**
   * One "attribute operator constants + variables [+ offset]" constraint of the box. The operator
   * defaults to eq and the strength defaults to required.
   */
  private final class ConstraintDef extends ConstraintItem {
    public final String attribute;
    public final RelationalOperator operator;
    public final double strength;
    public final List<ConstantDef> constants = new ArrayList<ConstantDef>();
    public final List<VariableDef> variables = new ArrayList<VariableDef>();
    public final OffsetDef offset;

    ConstraintDef(BoxDef box, AXml xml) {
      super(box);
      attribute = getRequiredStringAttribute("attribute", xml);
      operator = RelationalOperator.valueOf(xml.getAttr("operator", "eq"));
      strength = Strength.parseAsDouble(xml.getAttr("strength", "required"));
      for (AXml constantXml : xml.findAll("constant")) {
        constants.add(new ConstantDef(box, constantXml));
      }
      for (AXml variableXml : xml.findAll("variable")) {
        variables.add(new VariableDef(box, variableXml));
      }

      AXml offsetXml = xml.find("offset");
      offset = (offsetXml != null) ? new OffsetDef(box, offsetXml) : null;
    }

    /**
     * After combineConstantDefinitions there is at most one constant, so an empty list means a
     * constant term of 0.
     */
    double getConstantValue() {
      return constants.isEmpty() ? 0 : constants.get(0).getConstantValue();
    }

    void resolveNamedConstantValues() {
      for (ConstantDef constant : constants) {
        constant.resolveNamedConstantValues();
      }
      for (VariableDef variable : variables) {
        variable.resolveNamedConstantValues();
      }
      if (offset != null) {
        offset.resolveNamedConstantValues();
      }
    }

    /**
     * Current value of the constrained attribute on this box, used to derive offsets from the
     * present layout.
     */
    Double getReferencedAttributeValueEx() {
      return box.getBox().getAttributeValue(attribute);
    }

    /**
     * Replaces the offset with terms that keep the current geometry. Example without variables or
     * reference: left is 50 and the coefficient is 1, so a constant 50 is added. With variable
     * other.right at 100 and left at 120, delta is 20 and becomes a constant. When the offset is
     * relative to an attribute of value 600, delta is 20, the coefficient becomes 20/600 and a
     * variable term is added instead. Offset coefficients must already be resolved by
     * resolveNamedConstantValues.
     */
    void resolveOffset() {
      if (offset == null) {
        return;
      }

      final double offsetCoefficient = offset.coefficient.value;

      double offset;
      if (variables.isEmpty() && !this.offset.isRelative()) {
        offset = getReferencedAttributeValueEx() * offsetCoefficient;
        constants.add(new ConstantDef(box, offset));

      } else {
        // Delta is the current value of the constrained attribute minus the current value of each
        // referenced variable attribute.
        double delta = getReferencedAttributeValueEx();

        for (VariableDef variable : variables) {
          delta -= variable.getReferencedAttributeValueEx();
        }

        delta = delta * offsetCoefficient;

        if (this.offset.isRelative()) {
          final double referenceValue = this.offset.getReferencedAttributeValueEx();
          // A reference value near zero would make the coefficient huge or infinite, so values
          // under 1e-4 in magnitude are rejected.
          if (Math.abs(referenceValue) < 1e-4) {
            throw new ConstraintsParserException(box, box.getErrorMessagePrefix() + "Attribut \""
                + this.offset.attribute + "\" has a value close to 0 and cannot be used as a reference value");
          }
          final double coefficient = delta / referenceValue;
          variables.add(new VariableDef(box, this.offset, coefficient));

        } else {
          constants.add(new ConstantDef(box, delta));
        }
      }
    }
  }

  /**
   * Holds either a number or the name of a named constant. resolve replaces the name with its
   * value, and value must not be read before that happens.
   */
  private static final class ValueOrNamedConstantRef {
    public Double value;
    public String constantName;

    ValueOrNamedConstantRef(double v) {
      this.value = v;
      this.constantName = null;
    }

    private ValueOrNamedConstantRef(String v) {
      Double doubleValue = TypeConversion.toDouble(v);
      if (doubleValue != null) {
        value = doubleValue;
        constantName = null;

      } else {
        value = null;
        constantName = v;
      }
    }

    static ValueOrNamedConstantRef create(String v, double defaultValue) {
      return (v != null) ? new ValueOrNamedConstantRef(v) : new ValueOrNamedConstantRef(defaultValue);
    }

    void resolve(BoxDef box) {
      if (constantName != null) {
        value = box.getNamedConstantValueEx(constantName);
        constantName = null;
      }
    }

    @Override
    public String toString() {
      return (value != null) ? value.toString() : constantName;
    }
  }

  private final class ConstantDef extends ConstraintItem {
    public final ValueOrNamedConstantRef coefficient;
    public final ValueOrNamedConstantRef value;

    /**
     * The value attribute is required, so its 0.0 default never applies. The coefficient defaults
     * to 1.
     */
    ConstantDef(BoxDef box, AXml xml) {
      super(box);
      String unit = xml.getAttr("unit");
      ValueOrNamedConstantRef value = ValueOrNamedConstantRef.create(
        getRequiredStringAttribute("value", xml), 0.0d);
      ValueOrNamedConstantRef coefficient = ValueOrNamedConstantRef.create(
        xml.getAttr("coefficient"), 1.0d);

      // Only numeric values are converted to points; a value given by constant name keeps its
      // named value unconverted. For example, 2 with a unit whose factor is 72 becomes 144.
      if (unit != null && value.constantName == null) {
        value = new ValueOrNamedConstantRef(convertToPoints(value.value, unit));
      }

      this.coefficient = coefficient;
      this.value = value;
    }

    ConstantDef(BoxDef box, double value) {
      super(box);
      this.coefficient = new ValueOrNamedConstantRef(1.0);
      this.value = new ValueOrNamedConstantRef(value);
    }

    /**
     * Both parts must be resolved to numbers first, because the Double fields are unboxed here.
     */
    public double getConstantValue() {
      return coefficient.value * value.value;
    }

    void resolveNamedConstantValues() {
      coefficient.resolve(box);
      value.resolve(box);
    }

    @Override
    public String toString() {
      return "(coefficient=" + coefficient + ", value=" + value + ")";
    }
  }

  /**
   * Base for terms that read an attribute of the own box, another box or the page. Without an
   * "attribute" the reference is null and both lookups return null.
   */
  private abstract class DocumentItemReference extends ConstraintItem {
    public final ItemRefKey ref;
    public final String attribute;

    DocumentItemReference(BoxDef box, AXml xml) {
      super(box);
      attribute = xml.getAttr("attribute");
      if (attribute != null) {
        ref = ItemRefKey.fromXml(box, xml);
      } else {
        ref = null;
      }
    }

    DocumentItemReference(BoxDef box, DocumentItemReference ref) {
      super(box);
      this.ref = ref.ref;
      this.attribute = ref.attribute;
    }

    /**
     * The generic return type lets callers receive the item as IBox, IPage or IDocumentItem
     * without a cast; the actual type depends on whether the key is a page reference.
     */
    @SuppressWarnings("unchecked")
    <T extends IDocumentItem> T getReferencedDocumentItemEx() {
      if (attribute == null) {
        return null;
      }
      return (T) lookupDocumentItemEx(ref, box);
    }

    Double getReferencedAttributeValueEx() {
      if (attribute == null) {
        return null;
      }
      return getReferencedDocumentItemEx().getAttributeValue(attribute);
    }
  }

  /**
   * A variable term must name an attribute, unlike an offset, where the attribute is optional.
   */
  private final class VariableDef extends DocumentItemReference {
    public final ValueOrNamedConstantRef coefficient;

    VariableDef(BoxDef box, AXml xml) {
      super(box, xml);

      coefficient = ValueOrNamedConstantRef.create(xml.getAttr("coefficient"), 1.0d);

      if (attribute == null) {
        throw new ConstraintsParserException(box, box.getErrorMessagePrefix() + "Required attribute \"" + "attribute"
            + "\" is missing on node: " + xml.cloneMutableFlat());
      }
    }

    /**
     * Builds the variable term produced from a relative offset, reusing the offset's target and
     * attribute with a computed coefficient.
     */
    public VariableDef(BoxDef box, DocumentItemReference ref, double coefficient) {
      super(box, ref);
      this.coefficient = new ValueOrNamedConstantRef(coefficient);
    }

    void resolveNamedConstantValues() {
      coefficient.resolve(box);
    }

    @Override
    public String toString() {
      return "(coefficient=" + coefficient + ", ref=" + ref + ", attribute=" + attribute + ")";
    }
  }

  private final class OffsetDef extends DocumentItemReference {
    public final ValueOrNamedConstantRef coefficient;

    OffsetDef(BoxDef box, AXml xml) {
      super(box, xml);
      coefficient = ValueOrNamedConstantRef.create(xml.getAttr("coefficient"), 1.0);
    }

    /**
     * An offset with an attribute is relative: it scales a referenced attribute instead of adding
     * a fixed constant.
     */
    boolean isRelative() {
      return attribute != null;
    }

    void resolveNamedConstantValues() {
      coefficient.resolve(box);
    }

    @Override
    public String toString() {
      return "(coefficient=" + coefficient + ", ref=" + ref + ", attribute=" + attribute + ")";
    }
  }

  public ConstraintsParser(Environment env) {
    this.env = env;
  }

  /**
   * Must be called before parse to take effect, because it only changes the values read while
   * named constants are computed.
   */
  public void setTargetPageSize(double width, double height) {
    targetPageWidth = width;
    targetPageHeight = height;
  }

  public static List<Page> parse(Environment env, Iterator<? extends IBox> input) {
    ConstraintsParser parser = new ConstraintsParser(env);
    parser.parse(input);
    return parser.buildDynamicLayoutInput();
  }

  /**
   * Boxes are all registered in boxesMap before any reference is resolved, so constraints may
   * refer to boxes that come later in the input. The four steps that follow depend on this order,
   * and the parser holds state, so parse is meant to run once per instance.
   */
  public void parse(Iterator<? extends IBox> input) {
    while (input.hasNext()) {
      IBox box = input.next();
      BoxDef boxDef = new BoxDef(box);
      boxesMap.put(boxDef.getBoxKey(), box);
      this.boxDefs.add(boxDef);
    }
    if (boxDefs.isEmpty()) {
      throw new IllegalArgumentException("No input boxes given");
    }

    calculateNamedConstantValues(boxDefs);
    resolveNamedConstantValues(boxDefs);
    resolveOffsets(boxDefs);
    combineConstantDefinitions(boxDefs);
  }

  /**
   * The emptiness check relies on parse never leaving boxDefs empty, since parse throws on empty
   * input.
   */
  public List<Page> buildDynamicLayoutInput() {
    if (boxDefs.isEmpty()) {
      throw new IllegalStateException("Method parse must be called prior calling method buildDynamicLayoutInput");
    }
    return buildDynamicLayoutInput(boxDefs);
  }

  private double convertToPoints(double value, String unit) {
    Double factor = unit2pointsConversionFactors.get(unit);
    if (factor == null) {
      factor = env.getPointsConversionFactor(unit);
      unit2pointsConversionFactors.put(unit, factor);
    }
    return value * factor.doubleValue();
  }

  /**
   * Sums every constant (coefficient times value) and every variable (current attribute value
   * times coefficient) into one value. It then replaces the lists with that single constant, which
   * is what getConstantValue reads.
   */
  private void calculateNamedConstantValues(List<BoxDef> boxes) {
    for (BoxDef boxDef : boxes) {
      for (NamedConstantDef namedConstDef : boxDef.namedConstants.values()) {
        double constValue = 0;
        for (ConstantDef constDef : namedConstDef.constants) {
          constValue += constDef.getConstantValue();
        }
        for (VariableDef variableDef : namedConstDef.variables) {
          IDocumentItem item = lookupDocumentItemEx(variableDef.ref, boxDef);
          constValue += getCurrentAttributeValue(item, variableDef.attribute) * variableDef.coefficient.value;
        }
        namedConstDef.constants.clear();
        namedConstDef.variables.clear();
        namedConstDef.constants.add(new ConstantDef(boxDef, constValue));
      }
    }
  }

  /**
   * When a target page size is set, page attributes derived from the size come from it. For
   * example, a target width of 600 gives 300 for centerX; other attributes, and all box
   * attributes, are read from the item.
   */
  private double getCurrentAttributeValue(IDocumentItem item, String attribute) {
    if (targetPageWidth != null && item instanceof IPage) {
      if ("right".equals(attribute)) {
        return targetPageWidth;
      } else if ("bottom".equals(attribute)) {
        return targetPageHeight;
      } else if ("width".equals(attribute) || "intrinsicWidth".equals(attribute)) {
        return targetPageWidth;
      } else if ("height".equals(attribute) || "intrinsicHeight".equals(attribute)) {
        return targetPageHeight;
      } else if ("centerX".equals(attribute)) {
        return targetPageWidth / 2;
      } else if ("centerY".equals(attribute)) {
        return targetPageHeight / 2;
      }
    }
    return item.getAttributeValue(attribute);
  }

  private void resolveNamedConstantValues(List<BoxDef> boxes) {
    for (BoxDef boxDef : boxes) {
      for (ConstraintDef constraint : boxDef.constraints) {
        constraint.resolveNamedConstantValues();
      }
    }
  }

  /**
   * Runs after named constants are resolved, because offset and variable coefficients are unboxed
   * here.
   */
  private void resolveOffsets(List<BoxDef> boxes) {
    for (BoxDef boxDef : boxes) {
      for (ConstraintDef constraint : boxDef.constraints) {
        constraint.resolveOffset();
      }
    }
  }

  /**
   * Collapses each constraint's constants into one; a sum of exactly 0 leaves the list empty,
   * which getConstantValue treats as 0.
   */
  private void combineConstantDefinitions(List<BoxDef> boxes) {
    for (BoxDef boxDef : boxes) {
      for (ConstraintDef constraint : boxDef.constraints) {
        double constValue = 0;
        for (ConstantDef constant : constraint.constants) {
          constValue += constant.getConstantValue();
        }
        constraint.constants.clear();

        if (constValue != 0) {
          constraint.constants.add(new ConstantDef(boxDef, constValue));
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  private <T extends IDocumentItem> T lookupDocumentItemEx(ItemRefKey ref, BoxDef boxDef) {
    // Page references always resolve to the referring box's own page; all other keys must be in
    // boxesMap, or the lookup throws.
    if (ref.isPageRef()) {
      IBox box = boxDef.getBox();
      return (T) box.getPage();
    }

    IBox box = boxesMap.get(ref);
    if (box == null) {
      throw new ConstraintsParserException(boxDef, boxDef.getErrorMessagePrefix() + "Referenced box \"" + ref
          + "\" does not exist");
    }

    return (T) box;
  }

  /**
   * Keeps boxes that have constraints or are referenced by a variable, in input order; other boxes
   * get no rectangle in the layout input.
   */
  private List<BoxDef> filterBoxesUsedInConstraints(List<BoxDef> boxes) {
    Set<String> usedUids = new HashSet<String>();
    for (BoxDef box : boxes) {
      if (!box.constraints.isEmpty()) {
        usedUids.add(box.getId());
      }
      for (ConstraintDef constraint : box.constraints) {
        for (VariableDef variable : constraint.variables) {
          IDocumentItem item = variable.getReferencedDocumentItemEx();
          usedUids.add(item.getId());
        }
      }
    }
    List<BoxDef> result = new ArrayList<BoxDef>(boxes.size());
    for (BoxDef box : boxes) {
      if (usedUids.contains(box.getId())) {
        result.add(box);
      }
    }
    return result;
  }

  /**
   * Builds Page and Rectangle objects for the kept boxes, then attaches their constraints. An
   * empty result list is returned when no box takes part in any constraint.
   */
  private List<Page> buildDynamicLayoutInput(List<BoxDef> boxes) {
    boxes = filterBoxesUsedInConstraints(boxes);

    if (boxes.isEmpty()) {
      return Collections.emptyList();
    }

    // LinkedHashMap keeps pages in the order their first box appears.
    Map<Integer, Page> pageMap = new LinkedHashMap<Integer, Page>();
    for (BoxDef boxDef : boxes) {
      IBox box = boxDef.getBox();

      Page page = pageMap.get(boxDef.pageSequence);
      if (page == null) {
        page = new Page(box.getPage());
        pageMap.put(boxDef.pageSequence, page);
      }

      Rectangle rectangle = new Rectangle(box);
      page.addRectangle(rectangle);
    }
    // Constraints are attached in a second pass, so every rectangle already exists whatever order
    // the boxes were given in.
    for (BoxDef boxDef : boxes) {
      IBox box = boxDef.getBox();
      Page page = pageMap.get(boxDef.pageSequence);
      Rectangle rectangle = page.getRectangle(box);
      for (ConstraintDef constraintDef : boxDef.constraints) {
        Variable leftVariable = rectangle.getOrCreateVariable(constraintDef.attribute);
        Constraint constraint = new Constraint(leftVariable, constraintDef.operator);
        constraint.setConstant(constraintDef.getConstantValue());
        for (VariableDef variableDef : constraintDef.variables) {
          IDocumentItem item = variableDef.getReferencedDocumentItemEx();
          Geometry rightItem;
          // Page references map to the Page being built; box references must have a rectangle on
          // this same page.
          if (item instanceof IPage) {
            rightItem = page;
          } else {
            IBox referencedBox = (IBox) item;
            rightItem = page.getRectangle(referencedBox);
          }
          // A box on another page has no rectangle in this page, so the lookup yields null and the
          // reference is rejected.
          if (rightItem == null) {
            throw new ConstraintsParserException(boxDef, boxDef.getErrorMessagePrefix() +
                "Variable \"" + variableDef.attribute + "\" references a box \"" + variableDef.ref +
                "\" of another page (" + item.getPage().getPageNumber() + ")");
          }
          Variable rightVariable = rightItem.getOrCreateVariable(variableDef.attribute);
          constraint.plus(rightVariable, variableDef.coefficient.value);
        }
        constraint.setStrength(constraintDef.strength);
        rectangle.addConstraint(constraint);
      }
    }
    return new ArrayList<Page>(pageMap.values());
  }
}
