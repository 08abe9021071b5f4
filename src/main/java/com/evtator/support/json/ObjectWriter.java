/*
 * Builds a Java object from the events of ObjectEventReader. It keeps a current object and class
 * info and pushes them on parallel stacks indexed by level at startObject, popping them at
 * endObject. A named start creates an annotated child instance (appended to a list for array
 * keys), or remembers the key so the following "text()" property sets a plain value. A key whose
 * type accepts CXml switches to XML mode, where starts, ends and properties build a CXml tree
 * instead. Unknown names make the current object null, so their whole subtree is ignored; array
 * events do nothing, as arrays are recognised from the key info.
 */
package com.evtator.support.json;

import com.evtator.support.json.ClassAnalyzer.ClassInfo;
import com.evtator.support.json.ClassAnalyzer.KeyInfo;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.CXml;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * This class writes objects.
 *
 * @deprecated use {@link ObjectMapper} instead
 */
@Deprecated
public class ObjectWriter<T> implements ObjectEventReader<T> {
    /**
     * Class instantiated for the root when no root instance was passed in.
     */
    private Class<T> c;
    private T root;
    private Object currObject;
    private ClassInfo currClassInfo;
    private KeyInfo currKeyInfo;
    /**
     * Nesting depth; objects[level] and classInfos[level] hold the state that is current inside
     * the element started at that depth.
     */
    private int level;
    private Object[] objects = new Object[20];
    private ClassInfo[] classInfos = new ClassInfo[20];
    /**
     * Non-null while inside XML content; level is left unchanged in this mode.
     */
    private CXml currentXmlNode;

    private ObjectWriter(Class<T> c) {
        this.c = c;
    }

    private ObjectWriter(T root) {
        this.root = root;
    }

    public static <T> ObjectWriter<T> write(Class<T> c) {
        return new ObjectWriter<T>(c);
    }

    public static <T> ObjectWriter<T> write(T root) {
        return new ObjectWriter<T>(root);
    }

    @Override
    public T get() {
        // With write(Class), the result stays null until the first startObject creates it.
        return root;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public void startObject(String name) throws IOException {
        try {
            // The first start sets up the root and its name is ignored; a root passed to write(T)
            // is filled instead of created, and newInstance needs an accessible no-argument
            // constructor.
            if (level == 0) {
                if (root == null) {
                    root = c.newInstance();
                }
                currObject = root;
                currClassInfo = ClassAnalyzer.getClassInfo(currObject.getClass());
            } else if (currentXmlNode != null) {
                currentXmlNode = (CXml) currentXmlNode.appendNewChild(name);
            } else if (currObject != null) {
				Object value = null;

				KeyInfo keyInfo = currClassInfo.getKeyInfo(name);
                if (keyInfo != null) {
					ClassInfo keyClassInfo = keyInfo.getClassInfo();
                    if (keyClassInfo.hasAnnotations()) {
                        value = keyClassInfo.getType().newInstance();
                        // When in an array, the current class info must be of the collection element
                        // (and _not_ of the collection).
                        if (keyInfo.isArray()) {
                            @SuppressWarnings("unchecked")
							List<Object> list = (List<Object>) keyInfo.getValue(currObject);
							// The list is created lazily from containerType the first time an
							// element arrives.
							if (list == null) {
                                list = (List<Object>) keyInfo.containerType.newInstance();
                                keyInfo.setValue(currObject, list);
                            }
                            list.add(value);
                        } else {
                            keyInfo.setValue(currObject, value);
                        }
                        // the current object and class info has changed
                        currObject = value;
						// Descends, so the following properties land on the new child.
						currClassInfo = keyClassInfo;
						// current key info is ignored when the new instance has annotations
						currKeyInfo = null;
                    } else if (keyClassInfo.getType().isAssignableFrom(CXml.class)) {
                        // The nested content is collected as XML
                        currKeyInfo = keyInfo;
                        // The node is stored in the field at once, and the following events fill
                        // it in place.
                        currentXmlNode = new CXml(name);
                        currKeyInfo.setValue(currObject, currentXmlNode);
                    } else {
						// Plain key: the object stays current, and the key is remembered so the
						// "text()" property that follows stores the value.
						currKeyInfo = keyInfo;
					}
                } else {
                    // Unknown name: clearing all three makes the whole subtree ignored until its
                    // endObject restores the parent.
                    currObject = null;
                    currClassInfo = null;
					currKeyInfo = null;
                }
            }
            // Starts inside XML mode skip the stacks, and the matching endObject calls skip
            // decreaseLevel, so the pushes and pops stay balanced.
            if (currentXmlNode == null) {
                increaseLevel();
            }
        } catch (Exception ex) {
            throw new IOException("Could not create object " + name, ex);
        }
    }

    @Override
    public void endObject(String name) throws IOException {
        if (currentXmlNode != null) {
            currentXmlNode = currentXmlNode.getParentNode();
            if (currentXmlNode == null) {
				currKeyInfo = null;
            }
        } else {
			// Clearing the key stops a later stray "text()" from writing into the previous field.
			currKeyInfo = null;
            decreaseLevel();
        }
    }

    @Override
    public void startArray(String name) throws IOException {
    }

    @Override
    public void endArray(String name) throws IOException {
    }

    @Override
    public void property(String name, Object value) throws IOException {
        if (currentXmlNode != null) {
            currentXmlNode.setAttr(name, value);
        } else {
			// Properties of unknown objects (no class info) are ignored
			KeyInfo keyInfo = name.equals("text()") ? currKeyInfo
					: (currClassInfo != null ? currClassInfo.getKeyInfo(name) : null);
			// Covers unknown names and a "text()" with no remembered key; both are dropped
			// silently.
			if (keyInfo == null) {
				return;
			}

			// Now try to convert value based on type
			value = TypeConversion.toType(keyInfo.getClassInfo().getType(), value);

			// The value has already been converted by TypeConversion.toType to the key's type; for
			// array keys each property appends one element, so repeated values accumulate.
			try {
				if (keyInfo.isArray()) {
					List<Object>list = (List<Object>) keyInfo.getValue(currObject);
					if (list == null) {
						list = (List<Object>) keyInfo.containerType.newInstance();
						keyInfo.setValue(currObject, list);
					}
					list.add(value);
				} else {
					keyInfo.setValue(currObject, value);
				}
			} catch (Exception ex) {
				throw new IOException("Could not write property " + name, ex);
			}
        }
    }

    /**
     * Increments before storing, so slot 0 is never written: the root lands in objects[1], and
     * closing the root restores the null in objects[0].
     */
    private void increaseLevel() {
        level++;
        if (level >= objects.length) {
            objects = Arrays.copyOf(objects, objects.length + 20);
            classInfos = Arrays.copyOf(classInfos, classInfos.length + 20);
        }
        objects[level] = currObject;
        classInfos[level] = currClassInfo;
    }

    /**
     * More ends than starts throw here.
     */
    private void decreaseLevel() {
        level--;
        if (level < 0) {
            throw new IllegalArgumentException("level < 0");
        }
        currObject = objects[level];
        currClassInfo = classInfos[level];
    }
}
