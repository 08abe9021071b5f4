/*
 * Immutable Context whose user id and locale are fixed at construction.
 */
package com.evtator.support.util.tdd.container.impl;

import com.evtator.support.util.tdd.container.Context;

import java.util.Locale;

public class SimpleContext implements Context {
    private final int id;

    private final Locale locale;
    /**
     * No checks are made, so a null locale is stored and returned as given.
     */
    public SimpleContext(int id, Locale locale) {
        this.id = id;
        this.locale = locale;
    }

    @Override
    public int getUserId() {
        return this.id;
    }

    @Override
    public Locale getLocale() {
        return this.locale;
    }
}
