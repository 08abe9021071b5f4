package com.evtator.support.translation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helpers for the translation constants and builders.
 */
public class TranslationUtil {

  /**
   * Joins the lists, in the given order, into one unmodifiable list.
   */
  @SafeVarargs
  public static <T> List<T> joinLists(List<T>... lists) {
    List<T> result = new ArrayList<T>();
    for (List<T> list : lists) {
      result.addAll(list);
    }
    return Collections.unmodifiableList(result);
  }

}
