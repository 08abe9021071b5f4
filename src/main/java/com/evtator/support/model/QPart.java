package com.evtator.support.model;

import java.io.Serializable;

/**
 * Interface for the parts of the query model tree.
 */
public interface QPart extends Serializable {

  /**
   * Operator enums for {@link QOp}
   */
  public static enum OP {
    /** AND of the arguments */
    AND,

    /** OR of the arguments */
    OR,

    /** NOT of the arguments */
    NOT,

    MAYBE, 

    /** exists() query */
    EXISTS,

    /** not exists() query */
    NOT_EXISTS,

    /**
     * Join kinds; QSelect.join wraps each join condition in a QOp of one of these operators.
     */
    JOIN_INNER, JOIN_LEFT_OUTER, JOIN_RIGHT_OUTER, JOIN_FULL_OUTER,

    /** join used by {@link QSelect#joinSelect(QPart, QPart)} */
    JOIN_SELECT,

    /** IN operator */
    IN,

    /** table minus */
    MINUS,

    /** "and not empty" */
    AND_NOT_EMPTY

  }

}
