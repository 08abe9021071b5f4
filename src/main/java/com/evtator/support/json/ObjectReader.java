/*
 * Walks an object using ClassInfo and KeyInfo from ClassAnalyzer and turns it into calls on an
 * ObjectEventReader, then returns that reader's result. Each non-null object yields startObject,
 * its contents, then endObject. Within an object, keys that isAttribute reports as attributes are
 * emitted first as properties, and the remaining keys follow as nested objects or arrays. Values
 * whose class has no annotations are wrapped as an object holding a single "text()" property.
 */
package com.evtator.support.json;

import com.evtator.support.json.ClassAnalyzer.ClassInfo;
import com.evtator.support.json.ClassAnalyzer.KeyInfo;

import java.util.List;

/**
 * This class reads objects in general and uses an ObjectEventReader for consuming.
 *
 * @deprecated use {@link ObjectMapper} instead
 */
@Deprecated
public class ObjectReader<T> {
    /**
     * Receives every event; the same reader is reused across read calls, so its state carries over
     * between them.
     */
    ObjectEventReader<T> eventReader;

    private ObjectReader(ObjectEventReader<T> eventReader) {
        this.eventReader = eventReader;
    }

    public static <T> ObjectReader<T> to(ObjectEventReader<T> eventReader) {
        return new ObjectReader<T>(eventReader);
    }

    public T read(Object o) {
        // A null argument fails at getClass with a NullPointerException.
        return read(o.getClass(), o);
    }

    /**
     * Runtime exceptions pass through unchanged; checked ones, such as IOException from the event
     * reader, are wrapped in IllegalArgumentException.
     */
    public T read(Class<?> c, Object o) {
        try {
            ClassInfo classInfo = ClassAnalyzer.getClassInfo(c);
            read(classInfo.getName(), classInfo, o);

            return eventReader.get();
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void read(String name, ClassInfo classInfo, Object o) throws Exception {
        // A null object emits nothing at all, not even an empty object.
        if (o != null) {
            eventReader.startObject(name);
            readFields(classInfo, o);
            eventReader.endObject(name);
        }
    }

    private void readFields(ClassInfo classInfo, Object o) throws Exception {
        // Classes without annotations contribute no fields, so their object is emitted empty.
        if (o == null || classInfo == null || !classInfo.hasAnnotations()) {
            return;
        }

        Iterable<KeyInfo> keyInfos = classInfo.getKeyInfos();

        // First handle attributes to create a consecutive list of attributes.
        for (KeyInfo keyInfo : keyInfos) {
            // isAttribute receives the instance, so the split between attributes and children is
            // decided per object.
            if (keyInfo.isAttribute(o)) {
                eventReader.property(keyInfo.name, keyInfo.getValue(o));
            }
        }

        for (KeyInfo keyInfo : keyInfos) {
            if (!keyInfo.isAttribute(o)) {
                ClassInfo keyClassInfo = keyInfo.getClassInfo(o);
                if (keyInfo.isArray()) {
                    // Array start and end are always emitted, so a null list still yields an empty
                    // array.
                    eventReader.startArray(keyInfo.name);

                    // The value must be a List; any other type fails with a ClassCastException.
                    List<?> list = (List<?>) keyInfo.getValue(o);
                    if (list != null) {
                        // null entries are skipped
                        for (Object entry : list) {
                            if (entry != null) {
                                if (keyClassInfo.hasAnnotations()) {
                                    read(keyInfo.name, keyClassInfo, entry);
                                } else {
                                    eventReader.startObject(keyInfo.name);
                                    eventReader.property("text()", entry);
                                    eventReader.endObject(keyInfo.name);
                                }
                            }
                        }
                    }
                    eventReader.endArray(keyInfo.name);
                } else {
                    if (keyClassInfo.hasAnnotations()) {
                        read(keyInfo.name, keyClassInfo, keyInfo.getValue(o));
                    } else if ("text()".equals(keyInfo.name)) {
                        eventReader.property("text()", keyInfo.getValue(o));
                    } else {
                        Object value = keyInfo.getValue(o);
                        // A null plain value emits nothing, matching how read treats null objects.
                        if (value != null) {
                            eventReader.startObject(keyInfo.name);
                            eventReader.property("text()", value);
                            eventReader.endObject(keyInfo.name);
                        }
                    }
                }
            }
        }
    }
}
