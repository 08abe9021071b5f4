/*
 * Turns a command document into a tree of expressions. A static table maps element names in the
 * command namespace to expression classes, reusing the XSL classes for param, variable, if and
 * for-each. The public parse checks the root, builds a CmdCommands and walks the children
 * recursively. Own-namespace elements are instantiated by reflection, other elements and non-blank
 * text become literal elements, and construction errors are collected so the walk can finish
 * before the first one is thrown.
 */
package com.evtator.support.xml.command;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.Node;
import com.evtator.support.xml.xpath.XPathContext;
import com.evtator.support.xml.xpath.XPathException;
import com.evtator.support.xml.xpath.XPathExpr;
import com.evtator.support.xml.xpath.XPathInterpreter;
import com.evtator.support.xml.xpath.XPathNodes;
import com.evtator.support.xml.xpath.XslExpr;
import com.evtator.support.xml.xpath.XslExprImpl;
import com.evtator.support.xml.xpath.XslHelper;
import com.evtator.support.xml.xpath.XslParser;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Parses a command document into command expressions.
 */
public class CommandParser extends XslParser
{
    /**
     * Namespace URI that marks an element as a command instruction.
     */
    public static final String CMS_NAMESPACE = "http://www.evtator.com/test";
    
    public static final String CMD_COMMANDS = "commands";
    public static final String CMD_SAMPLE1 = "sample1";
    
    public static final String CMD_PARAM = "param";
    public static final String CMD_VARIABLE = "variable";
    public static final String CMD_IF = "if";
    public static final String CMD_FOR_EACH = "for-each";

    /**
     * Loaded on the first parse call and kept in this static field for every later call and
     * instance.
     */
    public static AXml BUILD_IN_TEMPLATES;

    /**
     * Runs once at class load; each entry keys an expression class by namespace URI and element
     * name.
     */
    static
    {
        putStaticXslExpr(new XslHelper.XslInstructionKey(CMS_NAMESPACE, CMD_COMMANDS), CommandExpr.CmdSample1.class);
        
        putStaticXslExpr(new XslHelper.XslInstructionKey(CMS_NAMESPACE, CMD_PARAM), XslExprImpl.XslParam.class);
        putStaticXslExpr(new XslHelper.XslInstructionKey(CMS_NAMESPACE, CMD_VARIABLE), XslExprImpl.XslVariable.class);
        putStaticXslExpr(new XslHelper.XslInstructionKey(CMS_NAMESPACE, CMD_IF), XslExprImpl.XslIf.class);
        putStaticXslExpr(new XslHelper.XslInstructionKey(CMS_NAMESPACE, CMD_FOR_EACH), XslExprImpl.XslForEach.class);

    }
    
    @Override
    public CommandExpr.CmdCommands parse(AXml node)
    {
        try
        {
            // Loaded from a classpath resource next to XslParser; any failure is rethrown as an
            // XPathException before the root is checked.
            if (BUILD_IN_TEMPLATES == null)
            {
                BUILD_IN_TEMPLATES = CXmlUtil.parse(XslParser.class.getResource("build-in-templates.xml"));
            }
        }
        catch (Exception ex)
        {
            throw new XPathException(ex);
        }
        // Only the node name is checked here, not its namespace.
        if (node == null || !CMD_COMMANDS.equals(node.getNodeName()))
        {
            throw new XPathException("commands element node expected");
        }
        // Errors from child construction are collected in this list; the first is thrown after the parse.
        CommandExpr.CmdCommands commands = new CommandExpr.CmdCommands(node, xpathParser);
        ArrayList<XPathException> errors = new ArrayList<XPathException>();
        parse(node, commands, null, errors);
        if (errors.size() > 0)
        {
            // Only the first collected error is thrown; later ones are dropped.
            throw errors.get(0);
        }
        return commands;
    }
    
    @Override
    public void parse(AXml node, XPathExpr parentExpr, HashMap<AXml, XslExpr> prepared, ArrayList<XPathException> errors)
    {
        // Children are visited in document order, and that order is the order of the expression's
        // arguments.
        for (AXml child = node.getFirstChild(); child != null; child = child.getNextSibling())
        {
            XslExpr childExpr = null;
            int nodeType = child.getNodeType();
            if (nodeType == Node.ELEMENT_NODE)
            {
                String namespaceURI = child.getNamespaceURI();
                if (isOwnXslExpr(namespaceURI))
                {
                    String elementName = child.getNodeName();
                    Class<? extends XslExpr> clsXslExpr = getXslExpr(child, namespaceURI, elementName);
                    try
                    {
                        // Each registered class needs a public (AXml, XPathExpr) constructor;
                        // otherwise getConstructor throws and the error is recorded for this
                        // child.
                        Constructor<? extends XslExpr> constructor = clsXslExpr.getConstructor(new Class[] { AXml.class, XPathExpr.class });
                        childExpr = constructor.newInstance(new Object[] { child, parentExpr });
                        // top-level declarations leave their select unparsed (see XslParser.initDeclarations)
                        if (parentExpr instanceof XslExprImpl.XslStylesheet && childExpr instanceof XslExprImpl.XslExprSelectOrSequence)
                        {
                            ((XslExprImpl.XslExprSelectOrSequence) childExpr).parseSelect();
                        }
                    }
                    catch (Exception ex)
                    {
                        // childExpr stays null after a failure, so this child's subtree is neither
                        // added nor walked, but siblings still are, letting errors from several
                        // children pile up.
                        errors.add(XPathException.resolveException(child, ex));
                    }
                }
                else
                {
                    childExpr = new XslExprImpl.XslLiteralElement(child, parentExpr);
                }
            }
            else if (nodeType == Node.TEXT_NODE)
            {
                // Whitespace-only text is dropped; other node types, such as comments, are
                // ignored.
                if (child.getNodeValue() != null && child.getNodeValue().trim().length() > 0)
                {
                    childExpr = new XslExprImpl.XslLiteralElement(child, parentExpr);
                }
            }
            if (childExpr != null)
            {
                // The child is attached before the recursion, so its own children are added under
                // childExpr.
                parentExpr.addArgument(childExpr);
                parse(child, childExpr, null, errors);
            }
        }
    }
    
    /**
     * Demo that runs the same parsed expression twice on one context, first recursively with eval
     * and then step by step with XPathInterpreter.
     */
    public static void main(String[] args) throws Exception
    {
        AXml xml = CXmlUtil.parse(new File("java/class-eclipse/xpath-saxon.xml"));
        AXml template = CXmlUtil.parse(new File("java/class-eclipse/xpath-cmds.xml"));
        
        ArrayList nodes = new ArrayList();
        nodes.add(xml.cloneMutableDeep());    
        XPathContext context = new XPathContext(new XPathNodes(nodes));
        context.setVariable("pg", "from outside");
        
        XPathExpr stylesheet = new CommandParser().parse(template);
        
        Object result = null;
        result = stylesheet.eval(context);        
        System.out.println("eval recusive: " + result);

        XPathInterpreter interpreter = new XPathInterpreter(stylesheet, context);
        // evalStep advances one step at a time; getResult is read only once finished reports true.
        while (!interpreter.finished())
        {
            interpreter.evalStep();
        }
        result = interpreter.getResult();
        System.out.println("eval interpreter: " + result);
   }

}
