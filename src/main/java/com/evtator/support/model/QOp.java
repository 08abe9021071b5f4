/*
 * Represents an operator node of the query tree: one OP value plus an ordered list of child QPart
 * arguments, built through the chainable add. The argument list stays null until the first
 * non-null part is added, so any reader of args has to handle null.
 */
package com.evtator.support.model;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QOp implements QPart {

  public QOp() {
    super();
    this.op = null;
  }

  public QOp(OP op) {
    super();
    this.op = op;
  }

  /**
   * Copies the argument list into a new list, so later adds on either node don't change the other;
   * the parts themselves are shared.
   */
  public QOp(QOp from) {
    super();
    if (from.args != null) {
      this.args = new ArrayList<QPart>(from.args);
    }
    this.op = from.op;
    this.pruneAltResults = from.pruneAltResults;
  }

  public QOp newEmpty() {
    QOp result = new QOp(this.op);
    result.pruneAltResults = this.pruneAltResults;
    return result;
  }
  
  /**
   * When a debug logger is attached, each call logs a stack trace at INFO, and the part is still
   * added afterwards. Null parts are dropped, and args is created on first use.
   */
  public QOp add(QPart part) {
    if (debug_refIDMappingIterLogger != null) {
      Throwable t = new Throwable();
      t.fillInStackTrace();
      debug_refIDMappingIterLogger.log(Level.INFO, "LiveQuery-refIDMapping is iterating the QOp.args while some code is modifying those args", t);
    }
    if (part != null) {
      if (args == null) {
        args = new ArrayList<QPart>();
      }
      args.add(part);
    }
    return this;
  }

  final public OP op;
  public List<QPart> args;
  public boolean pruneAltResults;
  public Logger debug_refIDMappingIterLogger = null;

  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();
    if (op != null) {
      buf.append(op);
    }
    buf.append("(");
    // The null check in the loop condition lets a node without arguments print as empty brackets;
    // e.g. AND with args a and b gives "AND(a, b)", and with none gives "AND()".
    for (int i = 0; args != null && i < args.size(); i++) {
      if (i > 0) {
        buf.append(", ");
      }
      buf.append(args.get(i));
    }
    buf.append(")");
    return buf.toString();
  }


}
