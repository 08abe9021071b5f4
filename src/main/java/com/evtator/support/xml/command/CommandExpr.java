/*
 * Defines the expression nodes for command documents on top of the XSL expression classes.
 * CmdCommands is the root: it reuses the stylesheet base class, and evaluating or interpreting it
 * is handed to a sequence built over its parent and arguments. CmdSample1 prints and returns a
 * fixed string.
 */
package com.evtator.support.xml.command;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.xpath.XPathContext;
import com.evtator.support.xml.xpath.XPathExpr;
import com.evtator.support.xml.xpath.XPathInterpreter;
import com.evtator.support.xml.xpath.XPathParser;
import com.evtator.support.xml.xpath.XslExpr;
import com.evtator.support.xml.xpath.XslExprImpl;

/**
 * Expressions for command documents.
 */
public abstract class CommandExpr extends XslExpr
{
    /**
     * Type codes passed to the XslExpr constructor to tell these expressions apart from other
     * expression types.
     */
    public static class CmdExprType
    {
        static final int COMMANDS = 400;
        static final int SAMPLE1 = 401;
    }
    
    public static final String ATTR_MATCH = "match";
    
    public CommandExpr(AXml child, int exprType, XPathExpr parentExpr)
    {
        super(child, exprType, parentExpr);
    }

    public static class CmdCommands extends XslExprImpl.XslStylesheet
    {
        XPathExpr select;
        
        public CmdCommands(AXml stylesheet, XPathParser xpathParser)
        {
            super(stylesheet, CmdExprType.COMMANDS, xpathParser, null);
            
            // Built from parentExpr and args at construction; both evaluation paths below delegate
            // to it.
            select = new XPathExprSequence(null, parentExpr, args);
        }
        
        @Override
        public Object evalImpl(XPathContext context)
        {
            return select.evalImpl(context);
        }

        /**
         * Step-wise evaluation for XPathInterpreter, matching the recursive evalImpl path above.
         */
        @Override
        public void push(XPathInterpreter interpreter, XPathContext context)
        {
            select.push(interpreter, context);
        }
    }

    public static class CmdSample1 extends CommandExpr
    {
        public CmdSample1(AXml child, XPathExpr parentExpr)
        {
            super(child, CmdExprType.SAMPLE1, parentExpr);
        }
        
        @Override
        public Object evalImpl(XPathContext context)
        {
            // Prints and returns the same fixed string on every evaluation.
            System.out.println("CmdSample1");
            return "CmdSample1";
        }
    }

}
