package com.evtator.support.profiler;

import java.lang.reflect.Field;

/**
 * Naming helpers of the object profiler, used by the profile nodes and links to label types and
 * fields.
 */
public final class ObjectProfiler {

    private ObjectProfiler() {
    }

    /**
     * Returns the name of a type as written in Java source, e.g. "java.lang.String" or "int[][]".
     *
     * @param cls the type
     * @param shortClassNames whether to leave out the package name
     * @return the type name
     */
    public static String typeName(Class<?> cls, boolean shortClassNames) {
        int dims = 0;
        for (; cls.isArray(); cls = cls.getComponentType()) {
            dims++;
        }
        String name = cls.getName();
        if (shortClassNames) {
            name = name.substring(name.lastIndexOf('.') + 1);
        }
        StringBuilder s = new StringBuilder(name);
        for (int i = 0; i < dims; i++) {
            s.append("[]");
        }
        return s.toString();
    }

    /**
     * Returns the name of a field qualified by its declaring type, e.g. "java.lang.String#value".
     *
     * @param field the field
     * @param shortClassNames whether to leave out the package name of the declaring type
     * @return the field name
     */
    public static String fieldName(Field field, boolean shortClassNames) {
        return typeName(field.getDeclaringClass(), shortClassNames) + "#" + field.getName();
    }
}
