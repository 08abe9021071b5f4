package com.evtator.support.expr;

import java.io.StringReader;
import java.util.List;
import java.util.Stack;
import java.util.logging.Logger;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

public class Parser extends lr_parser {

  public Parser() {
  }

  public Parser(Scanner scanner) {
    super(scanner);
  }

  protected final static short _production_table[][] = unpackFromStrings(new String[] {
      "", });

  public short[][] production_table() {
    return _production_table;
  }

  protected final static short _action_table[][] = unpackFromStrings(new String[] {
      "", });

  public short[][] action_table() {
    return _action_table;
  }

  protected final static short _reduce_table[][] = unpackFromStrings(new String[] {
      "", });

  public short[][] reduce_table() {
    return _reduce_table;
  }

  protected CUP$Parser$actions action_obj;

  protected void init_actions()
  {
    action_obj = new CUP$Parser$actions(this);
  }

  public Symbol do_action(
    int act_num,
    lr_parser parser,
    Stack stack,
    int top)
    throws java.lang.Exception
  {
    return action_obj.CUP$Parser$do_action(act_num, parser, stack, top);
  }

  public int start_state() {
    return 0;
  }

  public int start_production() {
    return 0;
  }

  public int EOF_sym() {
    return 0;
  }

  public int error_sym() {
    return 1;
  }

  private static Logger logger = Logger.getLogger(Parser.class.getName());

  public ExprFactory exprFactory;
  public boolean syntaxErrors;


  public Parser(String expr, ExprFactory exprFactory) {
    this(new Lexer(new StringReader(expr)));
    this.exprFactory = exprFactory;
  }

  public void report_error(String message, Object info) {
    syntaxErrors = true;
    logger.warning("Expr parser error: " + message);
    if (!(info instanceof Symbol)) {
      logger.warning("info object: " + info);
      return;
    }
    Symbol symbol = (Symbol)info;
    String symbolStr = "?";
    if (symbol instanceof Lexer.LexerSymbol) {
      symbolStr = "" + symbol;
    }
    else {
      if (symbol.sym == sym.EOF)
        symbolStr = "EOF";
      else
        symbolStr = "Symbol #" + symbol.sym;
    }
    if (symbol.left >= 0 && symbol.right >= 0)
      logger.warning("Symbol " + symbolStr + "(" + symbol.left + "/" + symbol.right + ")");
    else
      logger.warning("Symbol " + symbolStr);
  }

  public void report_fatal_error(String message, Object info) throws Error {
    String infoText = null;
    if (info instanceof Symbol && ((Symbol)info).sym == sym.EOF)
      infoText = "Unexpected end of text. Maybe a closing brace is missing.";
    else
      infoText = "" + info;
    throw new RuntimeException("Syntax error(s): " + infoText);
  }

  /* Converts List<Expr> to Expr[] */
  public Expr[] args(List<Expr> arglist) {
    Expr[] args = new Expr[arglist.size()];
    for (int i = 0; i < args.length; i++)
      args[i] = arglist.get(i);
    return args;
  }
}
