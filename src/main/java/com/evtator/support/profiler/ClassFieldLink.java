/*
 * Names a reference held in a class field, using ObjectProfiler.fieldName to format the field.
 */
package com.evtator.support.profiler;

import java.lang.reflect.Field;

final class ClassFieldLink implements Link {

    private final Field m_field;

    /**
     * {@inheritDoc}
     */
    @Override
    public String name() {
        return ObjectProfiler.fieldName(m_field, false);
    }

    ClassFieldLink(Field field) {
        super();

        m_field = field;
    }

}
