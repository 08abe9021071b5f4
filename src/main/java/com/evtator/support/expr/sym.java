/*
 * Holds the integer codes of the expression language's terminal token kinds. The 48 constants use
 * every value from 0 to 47 exactly once, so each code identifies one token kind. Code that
 * compares token kinds depends on these exact values, so renumbering one changes what it matches.
 * The declaration order does not follow the numeric order.
 */
package com.evtator.support.expr;

public interface sym {
  /* terminals */
  public static final int MINUS = 13;
  public static final int COMMA = 2;
  public static final int LBRACKET = 10;
  public static final int DIV = 16;
  public static final int IF = 33;
  public static final int IDENT = 41;
  /**
   * EOF has the lowest code and error the next; the other tokens take the codes 2 through 47.
   */
  public static final int EOF = 0;
  public static final int ELSE = 35;
  public static final int DOT = 3;
  public static final int RBRACKET = 11;
  public static final int EQUEQU = 22;
  public static final int BAR = 36;
  public static final int IN = 37;
  public static final int error = 1;
  public static final int NULL_CONST = 47;
  public static final int END = 32;
  public static final int DOUBLE_CONST = 44;
  public static final int COLON = 5;
  public static final int RBRACE = 9;
  public static final int GT = 19;
  public static final int WHERE = 28;
  public static final int PLUS = 12;
  public static final int STRING_CONST = 45;
  public static final int UMINUS = 14;
  public static final int OR = 25;
  public static final int LT = 18;
  public static final int AT = 6;
  public static final int DEFAULT = 31;
  public static final int DFLT = 27;
  public static final int BOOL_CONST = 46;
  public static final int CASE = 30;
  public static final int FCT = 39;
  public static final int AND = 24;
  public static final int SELECT = 29;
  public static final int IDENT2 = 42;
  public static final int IS = 40;
  public static final int LBRACE = 8;
  public static final int TIMES = 15;
  public static final int UP = 38;
  public static final int NOT = 26;
  public static final int MOD = 17;
  public static final int INTEGER_CONST = 43;
  public static final int LE = 20;
  public static final int NOTEQU = 23;
  public static final int GE = 21;
  public static final int THEN = 34;
  public static final int DOLLAR_DOLLAR = 7;
  public static final int DOLLAR = 4;
}
