/*
 * Serializable caller context of user id and locale, held per thread by SimpleContainerBase.
 */
package com.evtator.support.util.tdd.container;

import java.io.Serializable;
import java.util.Locale;

/**
 * Context container.
 */
public interface Context extends Serializable {
    int getUserId();
    Locale getLocale();
}
