/*
 * Turns each grammar reduction of an LR parse into an expression-tree node, a list or an
 * identifier. The CUP runtime passes in a reduction number, its symbol stack and the index of the
 * topmost entry. The matching case reads the right-hand-side values at fixed offsets below that
 * top and builds its result, mostly through the parser's exprFactory. It then wraps the result in
 * a new Symbol whose first argument tags which nonterminal was produced. Argument, binding, case
 * and parameter lists grow in place through left-recursive reductions, so their elements stay in
 * source order. Only the start reduction calls done_parsing, which ends the parse.
 */
package com.evtator.support.expr;

import java.util.ArrayList;
import java.util.List;

import java_cup.runtime.Symbol;

/**
 * Holds the reduction actions for one Parser. Every reduction reads that parser's exprFactory and,
 * where lists are involved, its args helper.
 */
class CUP$Parser$actions {

  /**
   * Parser whose exprFactory builds every tree node here and whose args method adapts collected
   * lists for the factory. It is set once in the constructor and never replaced.
   */
  private final Parser parser;

  CUP$Parser$actions(Parser parser) {
    this.parser = parser;
  }

  /**
   * Invoke a user supplied parse action.
   */
  public final java_cup.runtime.Symbol CUP$Parser$do_action(
    int                        act_num,
    java_cup.runtime.lr_parser CUP$Parser$parser,
    java.util.Stack            stack,
    int                        top)
    throws java.lang.Exception
    {
      // Every numbered case assigns this before returning, and the default case throws instead, so
      // no path returns it unset.
      java_cup.runtime.Symbol CUP$Parser$result;

      // act_num selects the production being reduced. In every case stack.elementAt(top) is the
      // rightmost symbol of that production and top-k is the k-th symbol to its left. The offsets
      // must therefore match the production's layout exactly, or the casts below read the wrong
      // entries and throw ClassCastException.
      switch (act_num)
      {
            case 0:
              {
                Expr RESULT =null;
		// The start value sits one entry below the top; the topmost entry is the symbol that
		// follows it in the start production.
		Expr start_val = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		 
	RESULT = start_val; 
              CUP$Parser$result = new Symbol(0, RESULT);
                }
              // Tells the runtime to stop after this reduction; the returned Symbol carries the
              // finished expression to the caller of the parse.
              CUP$Parser$parser.done_parsing();
              return CUP$Parser$result;

            case 1:
              {
                Expr RESULT =null;
		// A single expression reduces to tag 1 unchanged, which is the no-bindings alternative to
		// case 2.
		Expr e = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
	RESULT = e; 
              CUP$Parser$result = new Symbol(1, RESULT);
                }
              return CUP$Parser$result;

            case 2:
              {
                Expr RESULT =null;
		// The body sits two entries below the binding list, with one separator symbol between
		// them.
		Expr body = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-2)).value;
		List<Assignment> al = (List<Assignment>)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
	Expr e = body;
	
	// wrap the body from the innermost binding outwards
	for (int i = al.size()-1; i >= 0; i--) {
	  Assignment a = al.get(i);
	  e = parser.exprFactory.createLetExpr(a.ident, a.expr, e);
	}
	RESULT = e; 
              CUP$Parser$result = new Symbol(1, RESULT);
                }
              return CUP$Parser$result;

            case 3:
              {
                Expr RESULT =null;
		// Offsets top-3 and top-1 put the callee identifier two entries before the argument list,
		// with one symbol between them and one after the list.
		Ident fctId = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-3)).value;
		List<Expr> arglist = (List<Expr>)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		 
    RESULT = parser.exprFactory.createFctAppl(fctId, parser.args(arglist)); 
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 4:
              {
                Expr RESULT =null;
		Symbol id = (Symbol)((java_cup.runtime.Symbol) stack.elementAt(top-3)).value;
		List<Expr> arglist = (List<Expr>)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		 
    // The keyword token supplies only its source position. The function name is fixed to "case",
    // so this form becomes an ordinary function application of that name.
    Ident fctId = new Ident("case", id.left, id.right);
    RESULT = parser.exprFactory.createFctAppl(fctId, parser.args(arglist)); 
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 5:
              {
                Expr RESULT =null;
		// The keyword token at top-7 only provides the position. The condition, then-branch and
		// else-branch sit at top-5, top-3 and top-1, with one symbol between each.
		Symbol s = (Symbol)((java_cup.runtime.Symbol) stack.elementAt(top-7)).value;
		Expr e1 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-5)).value;
		Expr e2 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-3)).value;
		Expr e3 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		 
    RESULT = parser.exprFactory.createIfThenElseExpr(e1, e2, e3, s.left, s.right);
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 6:
              {
                Expr RESULT =null;
		Ident op = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-3)).value;
		List<Expr> arglist = (List<Expr>)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		 
    // Same layout and call as case 3. The Ident at top-3 is used directly as the function applied
    // to the list.
    RESULT = parser.exprFactory.createFctAppl(op, parser.args(arglist)); 
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 7:
              {
                Expr RESULT =null;
		Ident varId = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    // A lone identifier becomes a reference node; no name lookup or check happens at this point.
    RESULT = parser.exprFactory.createReference(varId); 
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 8:
              {
                Expr RESULT =null;
		// Binary operator form: left operand, operator, right operand at top-2 through top. Cases
		// 8 to 20 and 33 share this body and differ only in the production they reduce, so
		// precedence and associativity come from the parse tables, not from here. For example, a +
		// b becomes createFctAppl(+, [a, b]), with the left operand first.
		Expr e1 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-2)).value;
		Ident op = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		Expr e2 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    RESULT = parser.exprFactory.createFctAppl(op, new Expr[] { e1, e2 }); 
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 9:
              {
                Expr RESULT =null;
		// Same operand-operator-operand layout as case 8, built as a two-argument application of
		// the operator.
		Expr e1 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-2)).value;
		Ident op = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		Expr e2 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    RESULT = parser.exprFactory.createFctAppl(op, new Expr[] { e1, e2 }); 
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 10:
              {
                Expr RESULT =null;
		Expr e1 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-2)).value;
		Ident op = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		Expr e2 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    RESULT = parser.exprFactory.createFctAppl(op, new Expr[] { e1, e2 }); 
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 11:
              {
                Expr RESULT =null;
		Expr e1 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-2)).value;
		Ident op = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		Expr e2 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    RESULT = parser.exprFactory.createFctAppl(op, new Expr[] { e1, e2 }); 
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 12:
              {
                Expr RESULT =null;
		Expr e1 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-2)).value;
		Ident op = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		Expr e2 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    RESULT = parser.exprFactory.createFctAppl(op, new Expr[] { e1, e2 }); 
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 13:
              {
                Expr RESULT =null;
		Expr e1 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-2)).value;
		Ident op = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		Expr e2 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    RESULT = parser.exprFactory.createFctAppl(op, new Expr[] { e1, e2 }); 
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 14:
              {
                Expr RESULT =null;
		Expr e1 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-2)).value;
		Ident op = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		Expr e2 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    RESULT = parser.exprFactory.createFctAppl(op, new Expr[] { e1, e2 }); 
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 15:
              {
                Expr RESULT =null;
		Expr e1 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-2)).value;
		Ident op = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		Expr e2 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    RESULT = parser.exprFactory.createFctAppl(op, new Expr[] { e1, e2 }); 
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 16:
              {
                Expr RESULT =null;
		Expr e1 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-2)).value;
		Ident op = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		Expr e2 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    RESULT = parser.exprFactory.createFctAppl(op, new Expr[] { e1, e2 }); 
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 17:
              {
                Expr RESULT =null;
		Expr e1 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-2)).value;
		Ident op = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		Expr e2 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    RESULT = parser.exprFactory.createFctAppl(op, new Expr[] { e1, e2 }); 
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 18:
              {
                Expr RESULT =null;
		Expr e1 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-2)).value;
		Ident op = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		Expr e2 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    RESULT = parser.exprFactory.createFctAppl(op, new Expr[] { e1, e2 }); 
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 19:
              {
                Expr RESULT =null;
		Expr e1 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-2)).value;
		Ident op = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		Expr e2 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    RESULT = parser.exprFactory.createFctAppl(op, new Expr[] { e1, e2 }); 
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 20:
              {
                Expr RESULT =null;
		Expr e1 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-2)).value;
		Ident op = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		Expr e2 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    RESULT = parser.exprFactory.createFctAppl(op, new Expr[] { e1, e2 }); 
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 21:
              {
                Expr RESULT =null;
		// Prefix unary form: the operator sits at top-1 and the operand at top, applied as a
		// one-argument function call. Case 22 repeats this for another production.
		Ident op = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		Expr e = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    RESULT = parser.exprFactory.createFctAppl(op, new Expr[] { e }); 
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 22:
              {
                Expr RESULT =null;
		Ident op = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		Expr e = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    RESULT = parser.exprFactory.createFctAppl(op, new Expr[] { e }); 
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 23:
              {
                Expr RESULT =null;
		// A lower-level operand passes through unchanged under tag 2, so it can stand wherever a
		// full expression is accepted.
		Expr e = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
	RESULT = e; 
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 24:
              {
                Expr RESULT =null;
		// Grouping keeps only the middle entry. The enclosing symbols add no node, so parentheses
		// leave no trace in the tree.
		Expr e = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		 
	RESULT = e; 
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 25:
              {
                Expr RESULT =null;
		Ident s = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    // A slot identifier alone becomes a slot expression built by the factory.
    RESULT = parser.exprFactory.createXmlSlotExpr(s); 
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 26:
              {
                Expr RESULT =null;
		Expr e = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-2)).value;
		// The separator token at top-1 gives the step its position. The step name is the
		// identifier's name, applied to the expression at top-2.
		Symbol s = (Symbol)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		Ident id = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    RESULT = parser.exprFactory.createXmlExpr(e, id.name, s.left, s.right); 
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 27:
              {
                Expr RESULT =null;
		Expr e = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-2)).value;
		Symbol s = (Symbol)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		Ident id = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    // Prefixing "@" to the name keeps this step distinct from case 26's step on the same
    // identifier in the built expression.
    RESULT = parser.exprFactory.createXmlExpr(e, "@" + id.name, s.left, s.right); 
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 28:
              {
                Expr RESULT =null;
		Symbol s = (Symbol)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		Ident id = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    // With no left operand, the step starts from a slot expression built on an Ident with no
    // source position (-1, -1) instead of a parsed expression.
    Expr e = parser.exprFactory.createXmlSlotExpr(new Ident("", -1, -1)); 
    RESULT = parser.exprFactory.createXmlExpr(e, id.name, s.left, s.right); 
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 29:
              {
                Expr RESULT =null;
		Symbol s = (Symbol)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		Ident id = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    // Same starting slot as case 28, with the step name prefixed by "@" as in case 27.
    Expr e = parser.exprFactory.createXmlSlotExpr(new Ident("", -1, -1)); 
    RESULT = parser.exprFactory.createXmlExpr(e, "@" + id.name, s.left, s.right); 
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 30:
              {
                Expr RESULT =null;
		Expr e = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-2)).value;
		List<SelectCaseExpr.Case> cl = (List<SelectCaseExpr.Case>)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		 
    // Passing null for the default marks a selection with no default branch. Case 31 passes its
    // parsed default instead.
    RESULT = parser.exprFactory.createSelectCaseExpr(e, cl, null); 
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 31:
              {
                Expr RESULT =null;
		// The subject is at top-5 and the case list immediately after it at top-4. The default
		// expression is at top-1, with the symbols between them carrying no value.
		Expr e = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-5)).value;
		List<SelectCaseExpr.Case> cl = (List<SelectCaseExpr.Case>)((java_cup.runtime.Symbol) stack.elementAt(top-4)).value;
		Expr d = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		 
    RESULT = parser.exprFactory.createSelectCaseExpr(e, cl, d); 
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 32:
              {
                Expr RESULT =null;
		// A second conditional form with its three expressions at top-4, top-2 and top and the
		// keyword at top-5. It builds the same node kind as case 5.
		Symbol s = (Symbol)((java_cup.runtime.Symbol) stack.elementAt(top-5)).value;
		Expr e0 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-4)).value;
		Expr e1 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-2)).value;
		Expr e2 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    RESULT = parser.exprFactory.createIfThenElseExpr(e0, e1, e2, s.left, s.right);
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 33:
              {
                Expr RESULT =null;
		Expr e1 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-2)).value;
		Ident op = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		Expr e2 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    // Another binary operator production handled exactly like case 8.
    RESULT = parser.exprFactory.createFctAppl(op, new Expr[] { e1, e2 }); 
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 34:
              {
                Expr RESULT =null;
		// A generator without conditions passes an empty array rather than null. The factory
		// therefore always gets an array, as it does in case 35.
		Symbol s = (Symbol)((java_cup.runtime.Symbol) stack.elementAt(top-6)).value;
		Expr e1 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-5)).value;
		Ident id = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-3)).value;
		Expr e2 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		 
    RESULT = parser.exprFactory.createGenerator(e1, id, e2, new Expr[0], s.left, s.right);
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 35:
              {
                Expr RESULT =null;
		// Same layout as case 34, shifted down two entries to make room for the condition list at
		// top-1.
		Symbol s = (Symbol)((java_cup.runtime.Symbol) stack.elementAt(top-8)).value;
		Expr e1 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-7)).value;
		Ident id = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-5)).value;
		Expr e2 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-3)).value;
		List<Expr> conditions = (List<Expr>)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		 
    RESULT = parser.exprFactory.createGenerator(e1, id, e2, parser.args(conditions), s.left, s.right);
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 36:
              {
                Expr RESULT =null;
		Symbol s = (Symbol)((java_cup.runtime.Symbol) stack.elementAt(top-2)).value;
		// List literal: the element list, empty when it came from case 45, goes through
		// parser.args before createListExpr.
		List<Expr> el = (List<Expr>)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		 
    RESULT = parser.exprFactory.createListExpr(parser.args(el));
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 37:
              {
                Expr RESULT =null;
		Expr e = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		Symbol s = (Symbol)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    // Postfix step named "^": the expression is at top-1 and the token at top supplies the
    // position.
    RESULT = parser.exprFactory.createXmlExpr(e, "^", s.left, s.right); 
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 38:
              {
                Expr RESULT =null;
		// Function literal: the keyword at top-5 gives the position, the parameter list is at
		// top-3 and the body at top. When no parameters are written, the list comes empty from
		// case 63.
		Symbol s = (Symbol)((java_cup.runtime.Symbol) stack.elementAt(top-5)).value;
		List<Ident> il = (List<Ident>)((java_cup.runtime.Symbol) stack.elementAt(top-3)).value;
		Expr body = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    RESULT = parser.exprFactory.createFctExpr(il, body, s.left, s.right); 
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 39:
              {
                Expr RESULT =null;
		Expr fct = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-4)).value;
		Symbol at = (Symbol)((java_cup.runtime.Symbol) stack.elementAt(top-3)).value;
		List<Expr> el = (List<Expr>)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		 
    // The callee is inserted at index 0, so the "apply" call receives it as its first argument.
    // For example, callee f with arguments [a, b] becomes apply(f, a, b). The argument list object
    // itself is modified.
    el.add(0, fct);
    // The "apply" identifier takes its position from the token at top-3, not from the callee
    // expression.
    RESULT = parser.exprFactory.createFctAppl(new Ident("apply", at.left, at.right), parser.args(el)); 
              CUP$Parser$result = new Symbol(2, RESULT);
                }
              return CUP$Parser$result;

            case 40:
              {
                Expr RESULT =null;
		// Literal constants: cases 40 to 44 each unwrap the token's value for createConstExpr, and
		// the constant's line and column are not passed on.
		Constant c = (Constant)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    RESULT = parser.exprFactory.createConstExpr(c.value); 
              CUP$Parser$result = new Symbol(3, RESULT);
                }
              return CUP$Parser$result;

            case 41:
              {
                Expr RESULT =null;
		Constant c = (Constant)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    RESULT = parser.exprFactory.createConstExpr(c.value); 
              CUP$Parser$result = new Symbol(3, RESULT);
                }
              return CUP$Parser$result;

            case 42:
              {
                Expr RESULT =null;
		Constant c = (Constant)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    RESULT = parser.exprFactory.createConstExpr(c.value); 
              CUP$Parser$result = new Symbol(3, RESULT);
                }
              return CUP$Parser$result;

            case 43:
              {
                Expr RESULT =null;
		Constant c = (Constant)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    RESULT = parser.exprFactory.createConstExpr(c.value); 
              CUP$Parser$result = new Symbol(3, RESULT);
                }
              return CUP$Parser$result;

            case 44:
              {
                Expr RESULT =null;
		Constant c = (Constant)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    RESULT = parser.exprFactory.createConstExpr(c.value); 
              CUP$Parser$result = new Symbol(3, RESULT);
                }
              return CUP$Parser$result;

            case 45:
              {
                List<Expr> RESULT =null;
		 
    // An empty argument list is a fresh mutable ArrayList, so later in-place additions such as
    // case 39's insert work on it too.
    RESULT = new ArrayList<Expr>(); 
              CUP$Parser$result = new Symbol(4, RESULT);
                }
              return CUP$Parser$result;

            case 46:
              {
                List<Expr> RESULT =null;
		// A non-empty argument list passes through under the same tag 4 as the empty one.
		List<Expr> el = (List<Expr>)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    RESULT = el;
              CUP$Parser$result = new Symbol(4, RESULT);
                }
              return CUP$Parser$result;

            case 47:
              {
                List<Expr> RESULT =null;
		Expr e = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    // The first element starts a new list that case 48 then extends.
    RESULT = new ArrayList<Expr>();
    RESULT.add(e);
              CUP$Parser$result = new Symbol(5, RESULT);
                }
              return CUP$Parser$result;

            case 48:
              {
                List<Expr> RESULT =null;
		// Left recursion: the existing list is at top-2, a separator at top-1 and the new element
		// at top. Appending keeps source order, so a, b, c yields [a, b, c].
		List<Expr> el = (List<Expr>)((java_cup.runtime.Symbol) stack.elementAt(top-2)).value;
		Expr e = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    el.add(e);
    RESULT = el;
              CUP$Parser$result = new Symbol(5, RESULT);
                }
              return CUP$Parser$result;

            case 49:
              {
                Ident RESULT =null;
		// Cases 49 and 50 both pass an identifier through unchanged under tag 6.
		Ident id = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    RESULT = id;
              CUP$Parser$result = new Symbol(6, RESULT);
                }
              return CUP$Parser$result;

            case 50:
              {
                Ident RESULT =null;
		Ident id = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    RESULT = id;
              CUP$Parser$result = new Symbol(6, RESULT);
                }
              return CUP$Parser$result;

            case 51:
              {
                List<Assignment> RESULT =null;
		Assignment a = (Assignment)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
	// The first binding starts the list that case 2 later folds into nested lets.
	RESULT = new ArrayList<Assignment>();
	RESULT.add(a);
	
              CUP$Parser$result = new Symbol(8, RESULT);
                }
              return CUP$Parser$result;

            case 52:
              {
                List<Assignment> RESULT =null;
		List<Assignment> al = (List<Assignment>)((java_cup.runtime.Symbol) stack.elementAt(top-2)).value;
		Assignment a = (Assignment)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
	// Bindings are appended in source order, which case 2 relies on to make the first binding
	// outermost.
	al.add(a);
	RESULT = al;
	
              CUP$Parser$result = new Symbol(8, RESULT);
                }
              return CUP$Parser$result;

            case 53:
              {
                Assignment RESULT =null;
		Ident id = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-2)).value;
		Expr e = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    // One binding pairs the identifier at top-2 with the expression at top; the symbol between
    // them carries no value.
    RESULT = new Assignment(id, e); 
              CUP$Parser$result = new Symbol(7, RESULT);
                }
              return CUP$Parser$result;

            case 54:
              {
                List<SelectCaseExpr.Case> RESULT =null;
		Expr e1 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-2)).value;
		Expr e2 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    // The first pair starts the case list; its two expressions sit at top-2 and top.
    RESULT = new ArrayList<SelectCaseExpr.Case>(); 
    RESULT.add(new SelectCaseExpr.Case(e1, e2));
              CUP$Parser$result = new Symbol(9, RESULT);
                }
              return CUP$Parser$result;

            case 55:
              {
                List<SelectCaseExpr.Case> RESULT =null;
		List<SelectCaseExpr.Case> cl = (List<SelectCaseExpr.Case>)((java_cup.runtime.Symbol) stack.elementAt(top-4)).value;
		Expr e1 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-2)).value;
		Expr e2 = (Expr)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    // Each further pair is appended after the list at top-4, so the cases keep their written order
    // when handed to createSelectCaseExpr.
    cl.add(new SelectCaseExpr.Case(e1, e2));
    RESULT = cl; 
              CUP$Parser$result = new Symbol(9, RESULT);
                }
              return CUP$Parser$result;

            case 56:
              {
                Ident RESULT =null;
		Ident op = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 // Cases 56 to 59 each pass an operator identifier through unchanged under tag 10.
		 RESULT = op; 
              CUP$Parser$result = new Symbol(10, RESULT);
                }
              return CUP$Parser$result;

            case 57:
              {
                Ident RESULT =null;
		Ident op = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 RESULT = op; 
              CUP$Parser$result = new Symbol(10, RESULT);
                }
              return CUP$Parser$result;

            case 58:
              {
                Ident RESULT =null;
		Ident op = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 RESULT = op; 
              CUP$Parser$result = new Symbol(10, RESULT);
                }
              return CUP$Parser$result;

            case 59:
              {
                Ident RESULT =null;
		Ident op = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 RESULT = op; 
              CUP$Parser$result = new Symbol(10, RESULT);
                }
              return CUP$Parser$result;

            case 60:
              {
                Ident RESULT =null;
		Ident id = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 // Cases 60 and 61 pass an identifier through unchanged under tag 11.
		 RESULT = id; 
              CUP$Parser$result = new Symbol(11, RESULT);
                }
              return CUP$Parser$result;

            case 61:
              {
                Ident RESULT =null;
		Ident id = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 RESULT = id;
              CUP$Parser$result = new Symbol(11, RESULT);
                }
              return CUP$Parser$result;

            case 62:
              {
                Ident RESULT =null;
		Constant c = (Constant)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    // The constant's value must be a String, or this cast throws ClassCastException. Its line and
    // column become the new Ident's position, so errors can still point at the source.
    String name = (String)c.value; 
  	int line = c.line; 
  	int col = c.column; 
  	Ident id = new Ident(name, line, col); 
    RESULT = id;
              CUP$Parser$result = new Symbol(11, RESULT);
                }
              return CUP$Parser$result;

            case 63:
              {
                List<Ident> RESULT =null;
		 // An empty parameter list is a fresh mutable list, matching what case 65 produces for
		 // non-empty ones.
		 RESULT = new ArrayList<Ident>(); 
              CUP$Parser$result = new Symbol(12, RESULT);
                }
              return CUP$Parser$result;

            case 64:
              {
                List<Ident> RESULT =null;
		List<Ident> il = (List<Ident>)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 // A non-empty parameter list passes through under the same tag 12 as the empty one.
		 RESULT = il; 
              CUP$Parser$result = new Symbol(12, RESULT);
                }
              return CUP$Parser$result;

            case 65:
              {
                List<Ident> RESULT =null;
		Ident i = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    // The first parameter starts a new list that case 66 extends.
    RESULT = new ArrayList<Ident>(); 
    RESULT.add(i);
              CUP$Parser$result = new Symbol(13, RESULT);
                }
              return CUP$Parser$result;

            case 66:
              {
                List<Ident> RESULT =null;
		List<Ident> il = (List<Ident>)((java_cup.runtime.Symbol) stack.elementAt(top-2)).value;
		Ident i = (Ident)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		 
    // Each further parameter is appended after the list at top-2, keeping the written order.
    il.add(i); 
    RESULT = il; 
              CUP$Parser$result = new Symbol(13, RESULT);
                }
              return CUP$Parser$result;

            default:
              // An act_num outside 0 to 66 means the parse tables and this switch disagree;
              // throwing aborts the parse instead of returning a wrong tree.
              throw new Exception(
                 "Invalid action number found in internal parse table");

          }
	}

}
