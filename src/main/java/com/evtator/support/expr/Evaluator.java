/*
 * Holds a script together with named XML slots and custom functions, and evaluates the script on
 * demand. Each evaluate call builds a fresh ExprEvaluator, copies the functions and then the slots
 * into it, parses the script and evaluates it. Registrations persist across calls, and the maps
 * are plain unsynchronized HashMaps.
 */
package com.evtator.support.expr;

import com.evtator.support.xml.AXml;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

public class Evaluator {

    private String script = "";

    static Logger logger = Logger.getLogger(Evaluator.class.getName());

    HashMap<String, AXml> slots = new HashMap<>();

    HashMap<String, Function> customFunctions = new HashMap<>();


    public Evaluator() {
    }


    public Evaluator(String script) {
        this.script = script;
    }


    public String getScript() {
        return script;
    }


    /**
     * A null key or null data is silently ignored, and a repeated key replaces the earlier data.
     */
    public void setSlot(String key, AXml data) {
        if (key != null && data != null) {
            slots.put(key, data);
        }
    }


    public void removeSlot(String key) {
        slots.remove(key);
    }
    

    public void setFunction(String name, Function func) {
    	customFunctions.put(name, func);
    }
    
    
    public void removeFunction(String name) {
    	customFunctions.remove(name);
    }


    public void setScript(String script) {
        this.script = script;
    }


    public Object evaluate() throws Exception {
        // A null script yields null without parsing; the default empty-string script is still
        // parsed.
        if (script == null) {
            return null;
        }
        ExprEvaluator eval = new ExprEvaluator();
        
        for (String funcName : customFunctions.keySet()) {
            eval.putFunction(funcName, customFunctions.get(funcName));        	
        }
        
        Iterator<String> keyIter = slots.keySet().iterator();
        while (keyIter.hasNext()) {
            String key = keyIter.next();
            eval.putXml(key, slots.get(key));
        }

        // The script is parsed again on every call, with no caching, and a null parse result
        // becomes a checked Exception.
        Expr expr = ExprEvaluator.parseExpr(script);
        if (expr == null) {
            throw new Exception("Formula parse error: expression unavailable");     
        }
        return (eval.evalExpr(expr));
    }


    /**
     * The slots and functions currently registered apply to the temporary script as well.
     */
    public Object evaluate(String script) throws Exception {
        Object ret = null;

        // The previous script is restored whether evaluate returns normally or throws.
        String backup = this.script;
        this.script = script;
        try {
            ret = evaluate();
        } finally {
            setScript(backup);
        }

        return ret;
    }

}
