package com.evtator.support.util;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.TargetError;

import com.evtator.support.expr.Evaluator;
import com.evtator.support.util.logging.ContextLogger;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class for mapping XML structures. The mapping is defined in an
 * XML structure.
 *
 */
public class AttributeMapper
{
    /** Default logger. */
    private static final transient Logger defLogger = ContextLogger.getLogger(AttributeMapper.class);
    /** Default date format. */
    public static final String defaultDateFormat = "dd.MM.yyyy-HH:mm:ss";
    /** Default locale. */
    public static final Locale defaultLocale = Locale.GERMAN;
    
    /** Mappings XML. */
    private AXml defXml;
    /** Scriptlet executer. */
    private ScriptletExecuter scriptletExecuter;
    /** Beanshell interpreter. */
    private Interpreter bsh;
    /** For identifying bsh expressions. */
    private Map<String, String> bshExprMap = new HashMap<String, String>();
    /** Sequence for generated bsh method names. */
    private int methodNameSeq;
    
    /** Expression Evaluator. */
    private Evaluator evaluator;
    
    /** System properties. */
    private AXml systemSlotXml;
    
    /** Specifies log level for log messages indicating mapping and values. */
    private Level mappingsLogLevel = Level.FINER;
    
    /**
     * Ensures that the expression evaluator is initialized.
     */
    public void initEvaluator()
    {
        // Created lazily; getEvaluator and every formula evaluation go through here.
        if (evaluator == null)
        {
            evaluator = new Evaluator();
        }
    }
    
    /**
     * Returns the expression evaluator (after initialization).
     *
     * @return expression evaluator
     */
    public Evaluator getEvaluator()
    {
        initEvaluator();
        return evaluator;
    }
    
    /**
     * Constructor with mappings xml.
     *
     * @param defXml mapping definitions
     * @param scriptletExecuter scriptlet executer
     */
    public AttributeMapper(AXml defXml, ScriptletExecuter scriptletExecuter)
    {
        this.defXml = defXml;
        this.scriptletExecuter = scriptletExecuter;
        methodNameSeq = 0;
    }

    /**
     * Returns a new AttributeMapper instance. <b>Note:</b> If the mapping
     * definitions xml contains scriptlet methods, the scriptlet executor
     * is not set!
     *
     * @param defXml mapping definitions
     * @return new AttributeMapper instance
     */
    public static AttributeMapper getInstance(AXml defXml)
    {
        // Scriptlet mappings on this instance are skipped with an INFO log until
        // setScriptletExecuter is called.
        return new AttributeMapper(defXml, null);
    }
    
    /**
     * Returns a new AttributeMapper instance. If the mapping definitions
     * xml contains scriptlet methods, the given scriptlet executer is used.
     *
     * @param defXml mapping definitions
     * @param scriptletExecuter scriptlet executer
     * @return new AttributeMapper instance
     */
    public static AttributeMapper getInstance(AXml defXml, ScriptletExecuter scriptletExecuter)
    {
        return new AttributeMapper(defXml, scriptletExecuter);
    }

    /**
     * Sets a new scriptlet executer.
     *
     * @param scriptletExecuter to set
     */
    public void setScriptletExecuter(ScriptletExecuter scriptletExecuter)
    {
        this.scriptletExecuter = scriptletExecuter;
    }
    
    /**
     * Sets the log level for mappings logging.
     *
     * @param logMappingsLevel to set
     */
    public void setMappingsLogLevel(Level logMappingsLevel)
    {
        // Null is stored as Level.OFF so the field is never null when passed to isLoggable and
        // log.
        if (logMappingsLevel == null)
        {
            logMappingsLevel = Level.OFF;
        }
        mappingsLogLevel = logMappingsLevel;
    }

    /**
     * Checks whether a mapping group exists.
     *
     * @param groupName group name
     * @return <code>true</code> if the group exists
     */
    public boolean existsGroup(String groupName)
    {
        return defXml.find("group@name", groupName) != null;
    }
    
    /**
     * Maps the <code>inXml</code> attributes to the <code>outXml</code>
     * attributes using the mappings in the mapping definitions xml,
     * using the default logger.
     *
     * @param inXml source xml
     * @param outXml destination node
     * @param groupName name of mapping group
     * @throws AttributeMapperException error
     */
    public void map(AXml inXml, AXml outXml, String groupName) throws AttributeMapperException
    {
        map(inXml, outXml, groupName, null, null);
    }
    
    /**
     * Maps the <code>inXml</code> attributes to the <code>outXml</code>
     * attributes using the mappings in the mapping definitions xml,
     * using the default locale.
     *
     * @param inXml source xml
     * @param outXml destination node
     * @param groupName name of mapping group
     * @param logger logger to use for log messages
     * @throws AttributeMapperException error
     */
    public void map(AXml inXml, AXml outXml, String groupName, Logger logger) throws AttributeMapperException
    {
        map(inXml, outXml, groupName, logger, null);
    }

    /**
     * Maps the <code>inXml</code> attributes to the <code>outXml</code>
     * attributes using the mappings in the <code>groupXml</code> mappings.
     *
     * @param inXml source xml
     * @param outXml destination node
     * @param groupXml group mapping definitions
     * @param logger logger to use for log messages
     * @throws AttributeMapperException error
     */
    public void map(AXml inXml, AXml outXml, AXml groupXml, Logger logger) throws AttributeMapperException
    {
        map(inXml, outXml, groupXml, logger, null, false);
    }

    /**
     * Maps the <code>inXml</code> attributes to the <code>outXml</code>
     * attributes using the mappings in the mapping definitions xml.
     *
     * @param inXml source xml
     * @param outXml destination node
     * @param groupName name of mapping group
     * @param logger logger to use for log messages
     * @param locale locale for number and date formatting
     * @throws AttributeMapperException error
     */
    public void map(AXml inXml, AXml outXml, String groupName, Logger logger, Locale locale)
        throws AttributeMapperException
    {
        map(inXml, outXml, groupName, logger, locale, false);
    }
    
    /**
     * Maps the <code>inXml</code> attributes to the <code>outXml</code>
     * attributes using the mappings in the mapping definitions xml.
     *
     * @param inXml source xml
     * @param outXml destination node
     * @param groupName name of mapping group
     * @param logger logger to use for log messages
     * @param locale locale for number and date formatting
     * @param ignoreExceptions <code>true</code> to ignore exceptions and continue processing
     * @throws AttributeMapperException error
     */
    public void map(AXml inXml, AXml outXml, String groupName, Logger logger, Locale locale, boolean ignoreExceptions)
        throws AttributeMapperException
    {
        // An unknown group name makes the call a silent no-op.
        AXml groupXml = defXml.find("group@name", groupName); 
        if (groupXml == null)
        {
            return;
        }
        
        map(inXml, outXml, groupXml, logger, locale, ignoreExceptions);
    }
    
    /**
     * Maps the <code>inXml</code> attributes to the <code>outXml</code>
     * attributes using the mappings in the <code>groupXml</code> mappings.
     *
     * @param inXml source xml
     * @param outXml destination node
     * @param groupXml group mapping definitions
     * @param logger logger to use for log messages
     * @param locale locale for number and date formatting
     * @param ignoreExceptions <code>true</code> to ignore exceptions and continue processing
     * @throws AttributeMapperException error
     */
    public void map(
        AXml inXml,
        AXml outXml,
        AXml groupXml,
        Logger logger,
        Locale locale,
        boolean ignoreExceptions) throws AttributeMapperException
    {
        // Null input or output makes the call a no-op; groupXml must not be null.
        if (inXml == null || outXml == null)
        {
            return;
        }
        
        String groupName = groupXml.get("@name", ""); 

        Logger currentLogger = logger != null ? logger : defLogger;
        // Cleared for each run so every formula in one map call sees the same system date and
        // time, and the next call gets fresh values.
        systemSlotXml = null;
        applyMappings(inXml, outXml, inXml, outXml, inXml, outXml, groupName, currentLogger, locale, groupXml, ignoreExceptions);
    }
    
    /**
     * Applies the mappings (to current node, to be called recursively).
     */
    private void applyMappings(
        AXml currentSrcNode,
        AXml currentDestNode,
        AXml inXml,
        AXml outXml,
        AXml inDocumentXml,
        AXml outDocumentXml,
        String groupName,
        Logger logger,
        Locale locale,
        AXml parentNode,
        boolean ignoreExceptions) throws AttributeMapperException
    {
        for (AXml node = parentNode.getFirstChildElement(); node != null; node = node.getNextSiblingElement())
        {
            try
            {
                if ("mapping".equals(node.getNodeName()))
                {
                    // It is a mapping, check the condition attribute
                    boolean mappingEnabled = true;
                    Object condition = node.getAttrObject("condition");
                    if (condition != null)
                    {
                        // The mapping runs only when the condition evaluates to the text "true" in
                        // any case; a condition without a leading "=" is compared as literal text.
                        mappingEnabled = evaluateCondition(currentSrcNode, currentDestNode, inDocumentXml, outDocumentXml, condition);
                    }
                    
                    if (mappingEnabled)
                    {
                        boolean success = doOneMapping(node, currentSrcNode, currentDestNode, groupName, logger, locale, ignoreExceptions, inDocumentXml, outDocumentXml);
                        // Default mappings run only when nothing was written, which means no value
                        // was found and allow-set-null is off. Scriptlet, BeanShell and switch
                        // mappings always count as successful.
                        if (!success)
                        {
                            // The mapping was not successful
                            AXml defaultNd = node.find("default-mappings");
                            if (defaultNd != null)
                            {
                                // Apply the default mappings
                                applyMappings(currentSrcNode, currentDestNode, inXml, outXml, inDocumentXml, outDocumentXml, groupName, logger, locale, defaultNd, ignoreExceptions);
                            }
                        }
                    }
                }
                else if ("context".equals(node.getNodeName()))
                {
                    // Handle a context node
                    AXml previousSrcNode = currentSrcNode;
                    // A context element rebinds the current source and destination nodes for all
                    // following siblings under the same parent, not just for the next mapping.
                    // Keys are looked up from the loop or top-level root, not from the current
                    // node. A missing node becomes an empty element so later formulas still have a
                    // node to work on.
                    String nodeKey = node.getAttr("src");
                    nodeKey = evaluateFormula(currentSrcNode, currentDestNode, inDocumentXml, outDocumentXml, nodeKey);
                    if (nodeKey != null)
                    {
                        // Set the new src node context
                        currentSrcNode = inXml.find(nodeKey);
                        if (currentSrcNode == null)
                        {
                            // Use an empty dummy node to avoid scripting errors
                            currentSrcNode = AXml.createElement("dummy"); 
                        }
                    }
                    nodeKey = node.getAttr("dest");
                    // The dest key is evaluated against the source context from before this
                    // element, so both keys see the same context.
                    nodeKey = evaluateFormula(previousSrcNode, currentDestNode, inDocumentXml, outDocumentXml, nodeKey);
                    if (nodeKey != null)
                    {
                        // Set the new dest node context
                        currentDestNode = outXml.find(nodeKey);
                        if (currentDestNode == null)
                        {
                            // Use an empty dummy node to avoid scripting errors
                            currentDestNode = AXml.createElement("dummy"); 
                        }
                    }
                }
                else if ("loop".equals(node.getNodeName()))
                {
                    // Handle a loop node
                    String srcNodeKey = node.getAttr("src");
                    String destNodeKey = node.getAttr("dest");
                    srcNodeKey = evaluateFormula(currentSrcNode, currentDestNode, inDocumentXml, outDocumentXml, srcNodeKey);
                    destNodeKey = evaluateFormula(currentSrcNode, currentDestNode, inDocumentXml, outDocumentXml, destNodeKey);
                    
                    // With both keys, source and destination matches are walked in pairs, stopping
                    // when either runs out: three source and two destination matches give two
                    // passes. Each matched node also becomes the root for keys looked up inside
                    // the loop body.
                    if (srcNodeKey != null && destNodeKey != null)
                    {
                        // loop both src and dest equal node tags
                        AXml currentLoopSrcNode = inXml.find(srcNodeKey);
                        AXml currentLoopDestNode = outXml.find(destNodeKey);
                        while (currentLoopSrcNode != null && currentLoopDestNode != null)
                        {
                            applyMappings(currentLoopSrcNode, currentLoopDestNode, currentLoopSrcNode, currentLoopDestNode, inDocumentXml, outDocumentXml, groupName, logger, locale, node, ignoreExceptions);
                            currentLoopSrcNode = currentLoopSrcNode.findNext(srcNodeKey);
                            currentLoopDestNode = currentLoopDestNode.findNext(destNodeKey);
                        }
                    }
                    else if (srcNodeKey != null)
                    {
                        // loop only source node tag
                        AXml currentLoopSrcNode = inXml.find(srcNodeKey);
                        while (currentLoopSrcNode != null)
                        {
                            // Only the source side iterates; the destination node and destination
                            // root stay the same for every pass.
                            applyMappings(currentLoopSrcNode, currentDestNode, currentLoopSrcNode, outXml, inDocumentXml, outDocumentXml, groupName, logger, locale, node, ignoreExceptions);
                            currentLoopSrcNode = currentLoopSrcNode.findNext(srcNodeKey);
                        }
                    }
                    else if (destNodeKey != null)
                    {
                        // loop only destination node tag
                        AXml currentLoopDestNode = outXml.find(destNodeKey);
                        while (currentLoopDestNode != null)
                        {
                            // Only the destination side iterates; the source node and source root
                            // stay the same for every pass.
                            applyMappings(currentSrcNode, currentLoopDestNode, inXml, currentLoopDestNode, inDocumentXml, outDocumentXml, groupName, logger, locale, node, ignoreExceptions);
                            currentLoopDestNode = currentLoopDestNode.findNext(destNodeKey);
                        }
                    }
                }
                else if ("script".equals(node.getNodeName()))
                {
                    // Handle a JavaScript node
                    evaluateScript(node, currentSrcNode, currentDestNode, inDocumentXml, outDocumentXml, groupName, logger, ignoreExceptions);
                }
            }
            catch (AttributeMapperException e)
            {
                // With ignoreExceptions, a failing child element is logged and the next sibling is
                // still processed. Throwables other than AttributeMapperException and
                // RuntimeException always propagate.
                if (!ignoreExceptions)
                {
                    throw e;
                }
                logger.warning("AttributeMapper: " + e.getMessage());
            }
            catch (RuntimeException e)
            {
                if (!ignoreExceptions)
                {
                    throw e;
                }
                logger.warning("AttributeMapper: " + e.getMessage());
            }
        }
    }

    /**
     * Applies one mapping. 
     *
     * @return <code>true</code> if the map was successful, <code>false</code> otherwise
     */
    private boolean doOneMapping(
        AXml mappingXml,
        AXml currentInXml,
        AXml currentOutXml,
        String groupName,
        Logger logger,
        Locale locale,
        boolean ignoreExceptions,
        AXml inDocumentXml,
        AXml outDocumentXml) throws AttributeMapperException
    {
        // attributes
        String scriptletName = mappingXml.get("@scriptlet-name");
        String scriptletMethod = mappingXml.get("@scriptlet-method");
        // Precedence is the scriptlet attribute, then the bsh element, then the switch element;
        // for these three all other mapping attributes are ignored.
        if (scriptletName != null)
        {
            // This mapping has a scriptlet
            applyScriptlet(scriptletName, scriptletMethod, currentInXml, currentOutXml, groupName, logger);
            return true;
        }
        
        String bshExpr = mappingXml.get("bsh");
        if (bshExpr != null)
        {
            // This mapping has a BeanShell expression
            applyBshExpression(bshExpr, currentInXml, currentOutXml, groupName, logger, ignoreExceptions);
            return true;
        }
        
        AXml switchXml = mappingXml.find("switch");
        if (switchXml != null)
        {
            // Switch mapping
            handleSwitch(mappingXml, switchXml, currentInXml, currentOutXml, groupName, logger, locale, ignoreExceptions, inDocumentXml, outDocumentXml);
            return true;
        }

        // Other attributes
        String srcDefVal = mappingXml.get("@default");
        String srcDefKey = mappingXml.get("@default-key");
        boolean allowSetNull = mappingXml.getBoolean("@allow-set-null", false);
        boolean doUpdate = mappingXml.getBoolean("@do-update", true);
        boolean doAppend = mappingXml.getBoolean("@do-append", false);
        String separator = mappingXml.get("@separator", "");
        boolean separatorOnNullValue = mappingXml.getBoolean("@separator-on-null-value", false); 
        String srcRegex = mappingXml.get("@regex");
        int srcRegexGroup = mappingXml.getInt("@regex-group", 0);
        String srcRegexReplaceFirst = mappingXml.get("@regex-replace-first");
        String srcRegexReplaceAll = mappingXml.get("@regex-replace-all");
        String textFormat = mappingXml.get("@text-format");
        String stringFormat = mappingXml.get("@string-format");

        // trimSrc defines whether the src string shall be trimmed or not
        boolean trimSrc = mappingXml.getBoolean("@trim-src", false);
        // emptySrcIsNull defines whether an empty src string shall be treated as null
        boolean emptySrcIsNull = mappingXml.getBoolean("@empty-src-is-null", false);
        // srcNullValue defines the source value that shall be treated as null
        String srcNullValue = mappingXml.get("@src-null-value");
        
        // determine source value
        List<Object> argList = new ArrayList<Object>();
        String srcVal = null;
        String srcKey = mappingXml.get("@src");
        if (srcKey != null)
        {
            // Get the source value
            srcVal = getSourceValue(currentInXml, currentOutXml, srcKey, srcNullValue, trimSrc, emptySrcIsNull, inDocumentXml, outDocumentXml);

            // Evaluate attributes regex and regex-group
            if (srcVal != null && srcRegex != null)
            {
                // The value is cleared first, so no match, or a group number above the group
                // count, leaves it null and falls back to the defaults. replace-first wins over
                // replace-all, which wins over regex-group. Example: regex "(\d+)-(\d+)" on
                // "12-34" with regex-group 2 gives "34"; group 0, the default, is the whole match.
                Matcher mm = Pattern.compile(srcRegex).matcher(srcVal);
                srcVal = null;
                if (mm.find())
                {
                    if (srcRegexReplaceFirst != null)
                    {
                        // The replacement returns the whole source text with the match replaced,
                        // not just the matched part.
                        srcVal = mm.replaceFirst(srcRegexReplaceFirst);
                    }
                    else if (srcRegexReplaceAll != null)
                    {
                        srcVal = mm.replaceAll(srcRegexReplaceAll);
                    }
                    else if (srcRegexGroup <= mm.groupCount())
                    {
                        srcVal = mm.group(srcRegexGroup);
                    }
                }
            }
            
            if (srcVal == null)
            {
                srcVal = getDefaultValue(srcDefKey, srcDefVal, trimSrc, currentInXml, currentOutXml, inDocumentXml, outDocumentXml);
            }

            if (textFormat != null || stringFormat != null)
            {
                String dataType = mappingXml.get("@data-type", "String");
                String dataFormat = mappingXml.get("@data-format");
                // One format argument per source, collected only when a format is set; a null
                // source value becomes a null argument.
                argList.add(parseFormat(srcVal, dataType, dataFormat, locale));
            }
        }
        else
        {
            // Check if there are src elements
            AXml srcXml = mappingXml.find("src");
            if (srcXml == null)
            {
                // No source specified, use defaults
                srcVal = getDefaultValue(srcDefKey, srcDefVal, trimSrc, currentInXml, currentOutXml, inDocumentXml, outDocumentXml);
            }
            
            while (srcXml != null)
            {
                // attributes
                srcKey = srcXml.get("@key");
                String defVal = srcXml.get("@default");
                String defKey = srcXml.get("@default-key");
                String regex = srcXml.get("@regex");
                String nullValue = srcXml.get("@null-value", srcNullValue);
                boolean trim = srcXml.getBoolean("@trim", trimSrc);
                boolean emptyIsNull = srcXml.getBoolean("@empty-is-null", emptySrcIsNull);
                int regexGroup = srcXml.getInt("@regex-group");
                String regexReplaceFirst = srcXml.get("@regex-replace-first") != null ? srcXml.get("@regex-replace-first") : srcRegexReplaceFirst;
                String regexReplaceAll = srcXml.get("@regex-replace-all") != null ? srcXml.get("@regex-replace-all") : srcRegexReplaceAll;
                
                // Get the source value
                String val = getSourceValue(currentInXml, currentOutXml, srcKey, nullValue, trim, emptyIsNull, inDocumentXml, outDocumentXml);
                if (val != null && regex != null)
                {
                    Matcher mm = Pattern.compile(regex).matcher(val);
                    val = null;
                    if (mm.find())
                    {
                        if (regexReplaceFirst != null)
                        {
                            val = mm.replaceFirst(regexReplaceFirst);
                        }
                        else if (regexReplaceAll != null)
                        {
                            val = mm.replaceAll(regexReplaceAll);
                        }
                        else if (regexGroup <= mm.groupCount())
                        {
                            val = mm.group(regexGroup);
                        }
                    }
                }
                if (val == null)
                {
                    val = getDefaultValue(defKey, defVal, trimSrc, currentInXml, currentOutXml, inDocumentXml, outDocumentXml);
                }
                if (textFormat != null || stringFormat != null)
                {
                    String dataType = srcXml.get("@data-type", "String");
                    String dataFormat = srcXml.get("@data-format");
                    argList.add(parseFormat(val, dataType, dataFormat, locale));
                }
                // The first non-null value starts the result and nulls before it are dropped.
                // Example with separator ",": "a", null, "c" gives "a,c"; with
                // separator-on-null-value set, the null adds ",null", giving "a,null,c".
                if (srcVal == null)
                {
                    srcVal = val;
                }
                else if ((val == null && separatorOnNullValue) || val != null)
                {
                    srcVal += separator + val;
                }
                
                srcXml = srcXml.findNext("src");
            }
        }

        // check mapping sequences (value translation)
        AXml mapXml = mappingXml.find("map");
        if (mapXml != null)
        {
            // Translate source value by mappings
            String destKey = mappingXml.get("@dest");
            // A value map needs a single dest attribute; without one the mapping fails.
            if (destKey == null)
            {
                throw new AttributeMapperException(
                    "Maps with multiple destination attributes are no longer supported. " +
                    "Use switch-case construct instead. " +
                    "(Mapping group \"" + groupName + "\").\n" + mappingXml.toStringPretty());
            }
            
            String mapDef = mapXml.get("@default");
            mapDef = evaluateFormula(currentInXml, currentOutXml, inDocumentXml, outDocumentXml, mapDef);
            boolean mapDefIsNull = mapXml.getBoolean("@default-is-null", false);

            AXml entryXml = null;
            // Lookup order is exact entry keys (formula-evaluated), then starts-with keys
            // (literal), then default-entry, then the map default, then default-is-null. When none
            // applies, the source value passes through unchanged.
            if (srcVal != null)
            {
                // Check normal entries: first check the complete string, then the
                // starting string
                entryXml = mapXml.find("entry");
                while (entryXml != null)
                {
                    String entryKey = entryXml.get("@key");
                    entryKey = evaluateFormula(currentInXml, currentOutXml, inDocumentXml, outDocumentXml, entryKey);
                    if (entryKey != null && entryKey.equals(srcVal))
                    {
                        break;
                    }
                    entryXml = entryXml.findNext("entry");
                }
                
                if (entryXml == null)
                {
                    // check starts-with entries
                    AXml startsWithEntry = mapXml.find("starts-with.entry");
                    while (startsWithEntry != null)
                    {
                        String startsWith = startsWithEntry.get("@key");
                        if (srcVal.startsWith(startsWith))
                        {
                            entryXml = startsWithEntry;
                            break;
                        }
                        startsWithEntry = startsWithEntry.findNext("entry");
                    }
                }
            }
            
            if (entryXml == null)
            {
                // If there is no match use the default-entry (if specified)
                entryXml = mapXml.find("default-entry");
            }

            if (entryXml != null)
            {
                // check if there are multiple destinations
                if (entryXml.find("apply") != null)
                {
                    throw new AttributeMapperException(
                        "Maps with multiple destination attributes (<apply>) are no longer supported. " +
                        "Use switch-case construct instead. " +
                        "(Mapping group \"" + groupName + "\").\n" + mappingXml.toStringPretty());
                }

                // Get the value from the entry definition
                srcVal = getValue(entryXml, currentInXml, currentOutXml, inDocumentXml, outDocumentXml);
            }
            else
            {
                // entryXml == null -> use the default values
                if (mapDef != null)
                {
                    srcVal = mapDef;
                }
                else if (mapDefIsNull)
                {
                    srcVal = null;
                }
            }
        }
        
        if (textFormat != null || stringFormat != null)
        {
            Object[] args = argList.toArray(new Object[argList.size()]);
            // Formatting is skipped only when there are arguments and all of them are null; then
            // the concatenated value is kept. With zero arguments the pattern is still applied and
            // used as fixed text. Example: "{0} of {1}" with arguments 3 and 7 gives "3 of 7".
            boolean hasNotNull = args.length == 0;
            for (int ii = 0; ii < args.length; ii++)
            {
                if (args[ii] != null)
                {
                    hasNotNull = true;
                    break;
                }
            }
            if (hasNotNull)
            {
                // Zero arguments or not all arguments are null
                if (textFormat != null)
                {
                    // textFormat: Create text with placeholders {0}, {1}
                    srcVal = MessageFormat.format(textFormat, args);
                }
                else
                {
                    // stringFormat: Create text with printf-style placeholders
                    srcVal = String.format(stringFormat, args);
                }
            }
        }
        
        String destKey = mappingXml.get("@dest");
        String destFctKey = mappingXml.get("@dest-fct");
        destKey = evaluateFormula(currentInXml, currentOutXml, inDocumentXml, outDocumentXml, destKey);
        // Trimming and max-length apply only to non-null values. Example: max-length 5 turns
        // "abcdefgh" into "abcde"; a negative max-length, the default, disables truncation, and 0
        // yields an empty string.
        boolean haveSourceValue = srcVal != null || allowSetNull;
        if (haveSourceValue)
        {
            if (srcVal != null)
            {
                if (mappingXml.getAttrBoolean("trim-dest", false))
                {
                    srcVal = srcVal.trim();
                }
                
                int maxLength = mappingXml.getAttrInt("max-length", -1);
                if (maxLength >= 0 && srcVal.length() > maxLength)
                {
                    srcVal = srcVal.substring(0, maxLength);
                }
            }
            
            setDestValue(destKey, destFctKey, srcVal, groupName, currentOutXml, doUpdate, doAppend, separator, logger);
        }
        
        // Tells applyMappings whether default mappings are needed; it is true even when do-update
        // prevented the write.
        return haveSourceValue;
    }

    /**
     * Returns the default value.
     */
    private String getDefaultValue(
        String defKey,
        String defValue,
        boolean trimSrc,
        AXml currentInXml,
        AXml currentOutXml,
        AXml inDocumentXml,
        AXml outDocumentXml) throws AttributeMapperException
    {
        boolean read = false;
        // A default-key takes precedence over the default text. The value read there is used as
        // is, not evaluated as a formula, and a missing attribute gives null even when a default
        // text exists.
        if (defKey != null && currentInXml != null)
        {
            read = true;
            defKey = evaluateFormula(currentInXml, currentOutXml, inDocumentXml, outDocumentXml, defKey);
            defValue = currentInXml.get(defKey);
        }
        
        String srcVal = defValue;
        if (!read)
        {
            srcVal = evaluateFormula(currentInXml, currentOutXml, inDocumentXml, outDocumentXml, srcVal);
        }
    
        if (srcVal != null && trimSrc)
        {
            srcVal = srcVal.trim();
        }
        return srcVal;
    }
    
    /**
     * Sets the new destination value.
     *
     * @param destKey destination key
     * @param destFctKey destination function
     * @param value new value
     * @param groupName group name (used for log message)
     * @param outXml output xml
     * @param doUpdate <code>true</code> if an existing value may be updated
     * @param doAppend <code>true</code> if the new value shall be appended to an existing value
     * @param separator separator for appending new value to existing value
     * @param logger logger
     */
    private void setDestValue(
        String destKey,
        String destFctKey,
        String value,
        String groupName,
        AXml outXml,
        boolean doUpdate,
        boolean doAppend,
        String separator,
        Logger logger)
    {
        if (destKey != null)
        {
            String destOrigVal = outXml.get(destKey);
            // With do-update off, an existing destination value, even an empty one, is left alone.
            // Appending needs a non-empty existing value; with separator ";", existing "a" and new
            // "b" give "a;b".
            if (doUpdate || destOrigVal == null)
            {
                if (doAppend && destOrigVal != null && destOrigVal.length() > 0)
                {
                    // Append the new value to the existing destination value
                    value = destOrigVal + separator + value;
                }

                if (logger != null && logger.isLoggable(mappingsLogLevel))
                {
                    if (value != null)
                    {
                        logger.log(mappingsLogLevel, "AttributeMapper (Group: '" + groupName + "'): '" + destKey + "' -> '" + value + "'");
                    }
                    else
                    {
                        logger.log(mappingsLogLevel, "AttributeMapper (Group: '" + groupName + "'): '" + destKey + "' -> NULL");
                    }
                }
                
                outXml.put(destKey, value);
            }
        }
        else if (destFctKey != null && value != null)
        {
            // Function destinations take only non-null values, and their key is used as written,
            // not evaluated as a formula.
            String destOrigVal = outXml.get(destFctKey);
            if (doUpdate || destOrigVal == null)
            {
                if (doAppend && destOrigVal != null && destOrigVal.length() > 0)
                {
                    // Append the new value to the existing destination value
                    value = destOrigVal + separator + value;
                }

                if (logger != null && logger.isLoggable(mappingsLogLevel))
                {
                    logger.log(mappingsLogLevel, "AttributeMapper (Group: '" + groupName + "'): Function '" + destFctKey + "' -> '" + value + "'");
                }

                // Prefix the last path segment (attribute or element) with "new-fct:"
                String key = destFctKey;
                // The last '@' is preferred over any '.': "asset@name" becomes
                // "asset@new-fct:name", "a.b" becomes "a.new-fct:b", and a key with neither is
                // written unchanged.
                int idx = key.lastIndexOf('@');
                if (idx == -1)
                {
                    idx = key.lastIndexOf('.');
                }
                if (idx != -1)
                {
                    key = key.substring(0, idx + 1) + "new-fct:" + key.substring(idx + 1);
                }
                outXml.put(key, value);
            }
        }
    }
    
    /**
     * Handles a switch mapping.
     */
    private void handleSwitch(
        AXml mappingXml,
        AXml switchXml,
        AXml currentInXml,
        AXml currentOutXml,
        String groupName,
        Logger logger,
        Locale locale,
        boolean ignoreExceptions,
        AXml inDocumentXml,
        AXml outDocumentXml) throws AttributeMapperException
    {
        boolean trimSrc = switchXml.getBoolean("@trim-src", false);
        boolean emptySrcIsNull = switchXml.getBoolean("@empty-src-is-null", false);
        // The null marker comes from the mapping element, while trim and empty-is-null come from
        // the switch element.
        String srcNullValue = mappingXml.get("@src-null-value");
        
        String srcKey = switchXml.get("@src");
        String srcVal = null;
        if (srcKey != null)
        {
            // Get the source value
            srcVal = getSourceValue(currentInXml, currentOutXml, srcKey, srcNullValue, trimSrc, emptySrcIsNull, inDocumentXml, outDocumentXml);
        }
        if (srcVal == null)
        {
            srcVal = switchXml.getAttr("default");
            srcVal = evaluateFormula(currentInXml, currentOutXml, inDocumentXml, outDocumentXml, srcVal);
        }

        // Search for the first element "case" with matching "value" or "regex" attribute
        AXml caseXml = null;
        if (srcVal != null)
        {
            caseXml = findMatchingCase(switchXml, srcVal, currentInXml, currentOutXml, inDocumentXml, outDocumentXml);
            if (caseXml != null)
            {
                // An empty case (no child elements) falls through to the next case, and after the
                // last case to a default-case that follows it. If the case reached is still empty,
                // or contains a break element, nothing is applied.
                while (caseXml.getFirstChildElement() == null)
                {
                    // We have an empty case -> continue with the next case, if there is one
                    AXml nextCase = caseXml.findNext("case");
                    if (nextCase != null)
                    {
                        caseXml = nextCase;
                        continue;
                    }
                    nextCase = caseXml.findNext("default-case");
                    if (nextCase != null)
                    {
                        caseXml = nextCase;
                    }
                    break;
                }
                
                if (caseXml.getFirstChildElement() == null || caseXml.find("break") != null)
                {
                    // Empty case or case with break -> Do nothing
                    return;
                }
            }
        }
        // A null source with no default, or no matching case, leads to the default-case; without
        // one the switch does nothing.
        if (caseXml == null)
        {
            // if no matching case -> get the default-case element
            caseXml = switchXml.find("default-case");
            if (caseXml == null)
            {
                return;
            }
        }
        
        // Apply the mappings within the case
        applyMappings(currentInXml, currentOutXml, currentInXml, currentOutXml, inDocumentXml, outDocumentXml, groupName, logger, locale, caseXml, ignoreExceptions);
    }
    
    /**
     * Searches the first element "case" with matching "value" or "regex" attribute.
     */
    private AXml findMatchingCase(
        AXml switchXml,
        String srcVal,
        AXml currentInXml,
        AXml currentOutXml,
        AXml inDocumentXml,
        AXml outDocumentXml) throws AttributeMapperException
    {
        AXml caseXml = switchXml.find("case");
        while (caseXml != null)
        {
            String value = caseXml.getAttr("value");
            value = evaluateFormula(currentInXml, currentOutXml, inDocumentXml, outDocumentXml, value);
            if (value != null)
            {
                // A value attribute takes precedence; regex is tried only when value is missing or
                // its formula yields null. The regex must match the whole string, so "a" does not
                // match "ab".
                if (srcVal.equals(value))
                {
                    return caseXml;
                }
            }
            else
            {
                String regEx = caseXml.getAttr("regex");
                if (regEx != null)
                {
                    if (srcVal.matches(regEx))
                    {
                        return caseXml;
                    }
                }
            }
            caseXml = caseXml.findNext("case");
        }
        return null;
    }
    
    /**
     * Returns the value defined in the entry definition.
     */
    private String getValue(AXml entryXml, AXml currentInXml, AXml currentOutXml, AXml inDocumentXml, AXml outDocumentXml) throws AttributeMapperException
    {
        String value;
        value = entryXml.getAttr("value");
        if (value == null)
        {
            String valueKey = entryXml.getAttr("value-key");
            valueKey = evaluateFormula(currentInXml, currentOutXml, inDocumentXml, outDocumentXml, valueKey);
            if (valueKey != null)
            {
                // value-key is read from the current source node; value-key-default is used
                // literally, without formula evaluation.
                value = currentInXml.get(valueKey);
                if (value == null)
                {
                    value = entryXml.getAttr("value-key-default");
                }
            }
        }
        else
        {
            value = evaluateFormula(currentInXml, currentOutXml, inDocumentXml, outDocumentXml, value);
        }
        return value; 
    }
    
    /**
     * Returns the source value.
     */
    private String getSourceValue(
        AXml currentInXml,
        AXml currentOutXml,
        String srcKey,
        String srcNullValue,
        boolean trim,
        boolean emptyIsNull,
        AXml inDocumentXml,
        AXml outDocumentXml) throws AttributeMapperException
    {
        srcKey = evaluateFormula(currentInXml, currentOutXml, inDocumentXml, outDocumentXml, srcKey);
        String srcVal = currentInXml.get(srcKey);
        // The null marker is compared before trimming, so " X " does not count as "X". The empty
        // check comes after trimming, so blank input with both flags set becomes null.
        if (srcVal != null && srcNullValue != null && srcVal.equals(srcNullValue))
        {
            srcVal = null;
        }
        if (srcVal != null)
        {
            if (trim)
            {
                srcVal = srcVal.trim();
            }
            if (emptyIsNull && srcVal.length() == 0)
            {
                srcVal = null;
            }
        }
        return srcVal;
    }
    
    /**
     * Applies a scriptlet.
     *
     * @param scriptletName name of scriptlet
     * @param scriptletMethod method of scriptlet
     * @param inXml source xml
     * @param outXml destination xml
     * @param groupName group name (used to identify the log messages)
     * @param logger logger for log messages
     */
    private void applyScriptlet(String scriptletName, String scriptletMethod, AXml inXml, AXml outXml, String groupName, Logger logger)
    {
        // Without an executer the mapping is skipped but still counts as successful. Scriptlet
        // failures are logged at INFO and never propagate, whatever ignoreExceptions says.
        if (scriptletExecuter == null)
        {
            logger.info("AttributeMapper (Group: '" + groupName + "'): No Scriptlet Executer available.");
            return;
        }
        try
        {
            // The scriptlet method is looked up by two AXml parameters: source first, then
            // destination.
            Class<?>[] paramTypes = { AXml.class, AXml.class };
            Object[] params = { inXml, outXml };
            scriptletExecuter.invoke(scriptletName, scriptletMethod, paramTypes, params);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "AttributeMapper (Group: '" + groupName + "'): Exception during execution of scriptlet " + scriptletName + "." + scriptletMethod + "(): ", e);
        }
    }

    /**
     * Applies a BeanShell Java expression.
     */
    private void applyBshExpression(String bshExpr, AXml inXml, AXml outXml, String groupName, Logger logger, boolean ignoreExceptions)
        throws AttributeMapperException
    {
        try
        {
            long t1 = System.currentTimeMillis();
            if (bsh == null)
            {
                bsh = new Interpreter();
            }
            
            // Check if a method must be declared and called for the expression
            String methodName = bshExprMap.get(bshExpr);
            String evalExpr;
            if (methodName == null)
            {
                // The counter only grows, so generated names never collide within one interpreter.
                methodName = "m" + (methodNameSeq++);
                bshExprMap.put(bshExpr, methodName);
                evalExpr = "void " + methodName + "() {\n" + bshExpr + "\n}\n" + methodName + "();";
            }
            else
            {
                evalExpr = methodName + "();";
            }
            
            // The variables are rebound before every call so the script always sees the current
            // source and destination nodes, including inside loops.
            bsh.set("src", inXml);
            bsh.set("dest", outXml);
            bsh.eval(evalExpr);
            long t2 = System.currentTimeMillis();
            if (logger != null && logger.isLoggable(mappingsLogLevel))
            {
                logger.log(mappingsLogLevel, "AttributeMapper (Group: '" + groupName +
                    "'): Evaluated beanshell expression in " + (t2 - t1) + "ms:\n" + evalExpr);
            }
        }
        catch (TargetError e)
        {
            // TargetError is a subclass of EvalError in BeanShell, so it has to be caught first.
            // It wraps an exception thrown by the script's own code, and only that wrapped
            // exception is passed on. Unlike an EvalError, it is logged only when exceptions are
            // ignored.
            if (!ignoreExceptions)
            {
                throw new AttributeMapperException(e.getTarget());
            }
            logger.log(Level.INFO, "AttributeMapper (Group: '" + groupName +
                "'): Beanshell:\n" + bshExpr + "\nThe script or code called by the script threw an exception: ", e.getTarget());
        }
        catch (EvalError e)
        {
            logger.log(Level.INFO, "AttributeMapper (Group: '" + groupName +
                "'): Beanshell:\n" + bshExpr + "\nThere was an error in evaluating the script:", e);
            if (!ignoreExceptions)
            {
                throw new AttributeMapperException(e);
            }
        }
    }

    /**
     * Parses the formatting information of a string.
     */
    static public final Object parseFormat(String data, String dataType, String format, Locale locale) throws AttributeMapperException
    {
        if (data == null)
        {
            return null;
        }
        
        // A null locale falls back to German, which affects number symbols and month names.
        if (locale == null)
        {
            locale = defaultLocale;
        }
        
        // Type names are case-insensitive, and an unknown type returns the string unchanged.
        // Booleans become the integers 1 and 0 so that number and choice patterns can format them.
        if ("boolean".equalsIgnoreCase(dataType))
        {
            // boolean data type
            try
            {
                if (data.equalsIgnoreCase("true"))
                {
                    return 1;
                }
                else if (data.equalsIgnoreCase("false"))
                {
                    return 0;
                }
                throw new NumberFormatException("Value must be 'true' or 'false'");
            }
            catch (Exception e)
            {
                throw new AttributeMapperException("Can't convert string '" + data + "' to boolean: " + e.getMessage());
            }
        }
        
        if ("date".equalsIgnoreCase(dataType))
        {
            // date
            try
            {
                if (format == null)
                {
                    format = defaultDateFormat;
                }
                
                if (locale == null)
                {
                    locale = defaultLocale;
                }
                
                SimpleDateFormat sdf = new SimpleDateFormat(format, locale);
                TypeConversion.setISO8601Defaults(sdf);
                return sdf.parse(data);
            }
            catch (Exception e)
            {
                throw new AttributeMapperException("Can't convert string '" + data + "' to date with format '" + format + "': " + e.getMessage());
            }
        }
        
        if ("integer".equalsIgnoreCase(dataType))
        {
            // integer number
            try
            {
                if (format == null)
                {
                    // Without a pattern the text must be a plain integer; "12.0" throws.
                    return Integer.valueOf(data);
                }
                    
                // The pattern uses the locale's symbols, so with the default German locale
                // "#,##0.00" reads "1.234,56" as 1234.56, and intValue truncates that to 1234.
                // Parsing stops at the first character it cannot use instead of failing.
                DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(locale);
                df.applyPattern(format);
                return df.parse(data).intValue();
            }
            catch (Exception e)
            {
                throw new AttributeMapperException("Can't convert string '" + data + "' to number with format '" + format + "': " + e.getMessage());
            }
        }
        
        if ("double".equalsIgnoreCase(dataType))
        {
            // double number
            try
            {
                if (format == null)
                {
                    // Double.valueOf always uses '.' as the decimal point, regardless of locale.
                    return Double.valueOf(data);
                }
                    
                NumberFormat nf = NumberFormat.getInstance(locale);
                DecimalFormat df = (DecimalFormat) nf;
                df.applyPattern(format);
                return df.parse(data).doubleValue();
            }
            catch (Exception e)
            {
                throw new AttributeMapperException("Can't convert string '" + data + "' to number with format '" + format + "': " + e.getMessage());
            }
        }
        
        // Default: string
        return data;
    }
    
    private boolean evaluateCondition(
        AXml currentInXml,
        AXml currentOutXml,
        AXml inDocumentXml,
        AXml outDocumentXml,
        Object condition) throws AttributeMapperException
    {
        if (condition == null)
        {
            return false;
        }
        String result = evaluateFormula(currentInXml, currentOutXml, inDocumentXml, outDocumentXml, condition.toString());
        return result != null && result.equalsIgnoreCase("true"); 
    }
    
    private String evaluateFormula(
        AXml currentInXml,
        AXml currentOutXml,
        AXml inDocumentXml,
        AXml outDocumentXml,
        String value) throws AttributeMapperException
    {
        // Only values starting with "=" are expressions; anything else, including null, is
        // returned unchanged. For "=src.x" the text "src.x" is evaluated, and a null result stays
        // null.
        if (value != null && value.startsWith("="))
        {
            try
            {
                value = value.substring(1);

                initEvaluator();
                // The evaluator is shared by all formulas, so every slot is rebound on each call.
                // The empty slot name and "src" both point to the current source node; "content"
                // and "indoc" both point to the input document.
                evaluator.setSlot("system", getSystemSlot());
                evaluator.setSlot("", currentInXml);
                evaluator.setSlot("src", currentInXml);
                evaluator.setSlot("dest", currentOutXml);
                evaluator.setSlot("content", inDocumentXml);
                evaluator.setSlot("indoc", inDocumentXml);
                evaluator.setSlot("outdoc", outDocumentXml);
                Object result = evaluator.evaluate(value);
                return result == null ? null : result.toString();
            }
            catch (Exception e)
            {
                throw new AttributeMapperException(e);
            }
        }
        return value;
    }

    /**
     * Evaluates the JavaScript in the given script element.
     */
    private void evaluateScript(
        AXml scriptSrc,
        AXml currentInXml,
        AXml currentOutXml,
        AXml inDocumentXml,
        AXml outDocumentXml,
        String groupName,
        Logger logger,
        boolean ignoreExceptions) throws AttributeMapperException
    {
        throw new UnsupportedOperationException("JavaScript not available!");
    }
    
    private AXml getSystemSlot()
    {
        // Built once and cached until the next map call clears it; date, time and timestamp all
        // come from a single Date.
        if (systemSlotXml == null)
        {
            AXml systemSlot = AXml.createElement("system");
            Date currentTimestamp = new Date();
            systemSlot.setAttr("date", new SimpleDateFormat("dd.MM.yyyy").format(currentTimestamp));
            systemSlot.setAttr("time", new SimpleDateFormat("HH:mm:ss").format(currentTimestamp));
            systemSlot.setAttr("timestamp", currentTimestamp);
            systemSlotXml = systemSlot;
        }
        return systemSlotXml;
    }
    
    /**
     * Exception for attribute mapper.
     *
     */
    public static class AttributeMapperException extends Exception
    {
        /**
         * Creates new exception with given text message.
         */
        public AttributeMapperException(String message)
        {
            super(message);
        }
        
        /**
         * Creates new exception with given underlying exception.
         * 
         * @param e the wrapped cause
         */
        public AttributeMapperException(Throwable e)
        {
            super(e);
        }
    }
    
    /**
     * Mapper CLI.
     *
     * @param args mapping file, group name, input file and optional output file
     * @throws Exception error
     */
    public static void main(String[] args) throws Exception
    {
        // Needs at least mapping file, group name and input file; the output file is optional.
        if (args.length < 3)
        {
            System.err.println("Invalid arguments. Arguments are:");
            System.err.println("1. 'mappingFile' : file with mapping definitions");
            System.err.println("2. 'groupName'   : mapping group name");
            System.err.println("3. 'inFile'      : input xml file");
            System.err.println("4. 'outFile'     : (optional) output xml file, if not defined writes result to standard out");
            return;
        }
            
        String mappingFile = args[0];
        String groupName = args[1];
        String inFile = args[2];
        String outFile = null;
        
        if (args.length > 3)
        {
            outFile = args[3];
        }
        File mappingURL = new File(mappingFile);
        File inURL = new File(inFile);
        
        AXml mappings = CXmlUtil.parse(mappingURL);
        AXml inXml = CXmlUtil.parse(inURL);
        AXml outXml = AXml.createElement("out");
        
        // No scriptlet executer is set here, so scriptlet mappings are skipped.
        AttributeMapper mapper = getInstance(mappings);
        mapper.map(inXml, outXml, groupName);
        
        if (outFile == null)
        {
            System.out.println(outXml.toStringPretty());
        }
        else
        {
            File outURL = new File(outFile);
            outXml.exportXmlPretty(outURL, "UTF-8");
        }
    }
}
