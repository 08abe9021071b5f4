package com.evtator.support.json;

import com.evtator.support.util.WeakValueHashtable;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Analyze of classes to search for json keys. Annotated classes/methods/fields will be detected and all information are collect and 
 * held in instances of {@link ClassInfo}.
 */
public class ClassAnalyzer
{
	private static Logger logger = Logger.getLogger(ClassAnalyzer.class.getName());
	  
	@Documented
	@Target(value={ElementType.FIELD, ElementType.METHOD, ElementType.TYPE})
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Key
	{
		String value() default "";
		Class<? extends ClassDetector> detector() default ClassDetector.class;
	}
	
	/**
	 * This class holds the collected information of the class...
	 *
	 * @param <T>
	 */
	public static class ClassInfo<T>
	{
		private String name;
		private Class<T> type;
		private Constructor<T> constructor;
		/**
		 * Stays null until the first key annotation is found. hasAnnotations() and getKeyInfo()
		 * depend on that.
		 */
		private Map<String, KeyInfo> keyInfoMap;
		
		/**
		 * copy constructor
		 * 
		 * @param other
		 */
		public ClassInfo(ClassInfo<T> other)
		{
			this.name = other.name;
			this.type = other.type;
			// Only the map is new. The KeyInfo entries are the same objects as in other. The
			// constructor is not copied and is looked up again on first use. other must have key
			// infos.
			this.keyInfoMap = new LinkedHashMap<String, KeyInfo>(other.keyInfoMap.size());
			for (Map.Entry<String, KeyInfo> el : other.keyInfoMap.entrySet())
			{
				this.keyInfoMap.put(el.getKey(), el.getValue());
			}
		}
		
		/**
		 * copy constructor that adds the given key infos
		 * 
		 * @param other
		 * @param additionalKeyInfos
		 */
		public ClassInfo(ClassInfo<T> other, KeyInfo ... additionalKeyInfos)
		{
			this.name = other.name;
			this.type = other.type;
			this.keyInfoMap = new LinkedHashMap<String, KeyInfo>(other.keyInfoMap.size());
			for (Map.Entry<String, KeyInfo> el : other.keyInfoMap.entrySet())
			{
				this.keyInfoMap.put(el.getKey(), el.getValue());
			}
			
			// An added key replaces an existing one with the same name in its old position. New
			// names are appended.
			for (KeyInfo keyInfo : additionalKeyInfos)
			{
				this.keyInfoMap.put(keyInfo.getName(), keyInfo);
			}
		}
		
		/**
		 * Construct class info for key type
		 * 
		 * @param name String of the real json name of the...
		 * @param type Type of the json instance class
		 */
		public ClassInfo(String name, Class<T> type)
		{
			this.name = name;
			this.type = type;
		}
		
		/**
		 * Create a new instance of this class that is described by...
		 * @return new instance
		 * 
		 * @throws InstantiationException
		 * @throws IllegalAccessException
		 * @throws InvocationTargetException
		 * @throws NoSuchMethodException
		 */
		@SuppressWarnings("unchecked")
		public T newInstance() throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException
		{
			this.constructor = getConstructor();
			try
			{
				return constructor.newInstance();
			}
			catch(InstantiationException e)
			{
				// Retries with the accessibility flag set.
				return newInstanceIfNotAccessible(constructor);
			}
			catch(IllegalAccessException e)
			{
				return newInstanceIfNotAccessible(constructor);
			}
			catch(InvocationTargetException e)
			{
				throw e;
			}		
		}
		
		@SuppressWarnings("unchecked")
		private Constructor<T> getConstructor() throws NoSuchMethodException
		{
			if (null == constructor)
			{
				// Needs a no-arg constructor (any visibility), otherwise NoSuchMethodException.
				// The result is kept for later calls.
				constructor = getType().getDeclaredConstructor();
			}
			return constructor;
		}
		
		private <S> S newInstanceIfNotAccessible(Constructor<S> constructor) throws InstantiationException, IllegalAccessException, InvocationTargetException
		{ // try again with accessible set
			synchronized (constructor)
			{
				boolean isAccessible = constructor.isAccessible();
				try
				{ // restore to original at exit
					constructor.setAccessible(true);
					return constructor.newInstance();
				}
				finally
				{ // restore
					// The flag is restored in finally, even when construction throws.
					constructor.setAccessible(isAccessible);
				}
			}
		}
		
		/**
		 * Returns the key description for a json key
		 * 
		 * @param name of the json key
		 * @return key description object
		 */
		public KeyInfo getKeyInfo(String name)
		{
			if (keyInfoMap == null)
			{
				return null;
			}
			return keyInfoMap.get(name);
		}
		
		/**
		 * Iterator of all key info objects
		 * @return iterator <code>&lt;KeyInfo&gt;</code>
		 */
		public Iterable<KeyInfo> getKeyInfos()
		{
			return keyInfoMap.values();
		}
		
		/**
		 * type of the json instance class
		 * @return type
		 */
		public Class<T> getType()
		{
			return type;
		}
		
		/**
		 * Returns the real json name of the this class type
		 * @return json name
		 */
		public String getName()
		{
			return name;
		}
		
		/**
		 * @return true when any key annotations were found for this type
		 */
		public boolean hasAnnotations()
		{
			return keyInfoMap != null;
		}
		
		@Override
		public String toString()
		{
			return name + ": " + type.getSimpleName() + ", " + keyInfoMap;
		}
	}
	
	/**
	 * Base key info class
	 *
	 */
	public static abstract class KeyInfo
	{
		protected String name;
		protected Class<?> containerType;
		private ClassInfo classInfo;
		private boolean isAttribute; // any annotation specified while member and no container type
		protected Class<? extends ClassDetector> classDetector;
		
		private KeyInfo(KeyInfo other)
		{
			this.name = other.name;
			this.containerType = other.containerType;
			this.classInfo = other.classInfo;
			this.isAttribute = other.isAttribute;
			this.classDetector = other.classDetector;
		}
		
		private KeyInfo(ClassInfo classInfo, Key key, String objName, Class<?> type, Class containerType)
		{
			this.containerType = containerType;
			this.classInfo = classInfo;
			this.isAttribute = false;
			// ClassDetector.class is the annotation default and means no detector. It is stored as
			// null so isClassDetection() stays false.
			if (key.detector() != ClassDetector.class)
			{
				this.classDetector = key.detector();
			}
			
			this.name = ClassAnalyzer.getName(key, objName);
			// Attribute rules: an empty value marks an attribute only when not a container. An '@'
			// prefix always marks an attribute, and any other value marks a child.
			if (key.value().length() == 0)
			{ // empty value will be an attribute by default
				if (containerType == null)
				{
					this.isAttribute = true;	
				}
			}
			else if (key.value().startsWith("@"))
			{
				this.isAttribute = true;
			}

		}
		
		/**
		 * Returns the desired name of the json key
		 * @return json key name
		 */
		public String getName()
		{
			return name;
		}
		
		
		/**
		 * true when this json key describes an array type
		 * @return true when array
		 */
		public boolean isArray()
		{
			return containerType != null && Collection.class.isAssignableFrom(containerType);
		}
		
		/**
		 * true when this json key describes a map type
		 * @return true when map
		 */
		public boolean isMap()
		{
			return containerType != null && Map.class.isAssignableFrom(containerType);
		}
		
		/**
		 * true in case of object field description represents an attribute rather then a children
		 * 
		 * @param obj the detected instance
		 * @return true when attribute
		 */
		public boolean isAttribute(Object obj)
		{
			// Even a key marked as attribute becomes a child when the resolved type carries key
			// annotations itself.
			if (isAttribute)
			{ // in case of isAttribute we should check if annotations are on the class
				ClassInfo fieldClassInfo = getClassInfo(obj);
				return !fieldClassInfo.hasAnnotations();
			}
			return false;
		}
		
		/**
		 * Returns the json description of the field class...
		 * 
		 * @return description of the json class
		 */
		public ClassInfo getClassInfo()
		{
			return classInfo;
		}
		
		/**
		 * Returns true if the current field requires a detection of the 
		 * field class instance
		 * @return
		 */
		public boolean isClassDetection()
		{
			return classDetector != null;
		}
		
		/**
		 * Returns the class we should use to detect the class info object
		 * @return <code>null</code> when not class detector is defined for this field
		 */
		public Class<? extends ClassDetector> getClassDetector()
		{
			return classDetector;
		}
		
		/**
		 * Detect the class info instance for the given object
		 * @param obj
		 * @return class info instance
		 */
		public ClassInfo getClassInfo(Object obj)
		{
			if (isClassDetection())
			{
				ClassDetector detector = getDetector(classDetector);
				ClassInfo classInfo = detector.getClassInfo(this, obj);
				if (classInfo != null)
				{
					return classInfo;
				}
			}
			// Without a detector, or when it returns null, the declared type is resolved again
			// through the cache.
			return ClassAnalyzer.getClassInfo(this.classInfo.getType());
		}
		
		public ClassInfo getClassInfo(Map<String, Object> attributeMap, DeserializationContext context)
		{
			if (isClassDetection())
			{
				ClassDetector detector = getDetector(classDetector);
				ClassInfo classInfo = detector.getClassInfo(this, attributeMap, context);
				if (classInfo != null)
				{
					return classInfo;
				}
			}
			return ClassAnalyzer.getClassInfo(this.classInfo.getType());
		}
		
		/**
		 * returns the real value of this keyInfo field
		 * @param obj root object
		 * 
		 * @return real value
		 * @throws IllegalAccessException
		 */
		public abstract Object getValue(Object obj)  throws IllegalAccessException;
		
		/**
		 * Set the real value to this keyInfo field
		 * @param obj root object
		 * @param value value to be set
		 * 
		 * @throws IllegalAccessException
		 */
		public abstract void setValue(Object obj, Object value)  throws IllegalAccessException;
		
		/**
		 * create independent copy of this member
		 * @return new copy of this member
		 */
		public abstract KeyInfo copy();
	
		/**
		 * creates an independent copy of the member and set new given type
		 * @param classInfo new type to be set
		 * 
		 * @return copied instance
		 */
		public KeyInfo copy(ClassInfo classInfo)
		{
			// The detector is cleared so the given class info is used as is instead of being
			// detected again.
			KeyInfo keyInfo = copy();
			keyInfo.classInfo = classInfo;
			keyInfo.classDetector = null;
			return keyInfo;
		}
		
		@Override
		public String toString()
		{
			return name + ": " + classInfo.getType().getSimpleName() + " {" + classInfo + "}";
		}
		
	}
	
	/**
	 * In some cases it is necessary to provide context information to 
	 * {@link ClassDetector} instances to identify the object type 
	 * of the current field.
	 *
	 */
	public static class DeserializationContext
	{
		/**
		 * This is a key name for the context map.
		 */
		public static final String commandHandlerName = "commandHandlerName";
		
		
		private Map<String, Object> kvPair = new HashMap<String, Object>();
		
		public DeserializationContext() {
			// empty constructor;
		}
		
		/**
		 * Creates a new context with an given key-value pair
		 * @param key
		 * @param value
		 */
		public DeserializationContext(String key, Object value)
		{
			kvPair.put(key, value);
		}
		
		/**
		 * creates a new context to initialize the key value pairs
		 * @param initialValues
		 */
		public DeserializationContext(Map<String, Object> initialValues)
		{
			kvPair.putAll(initialValues);
		}
		
		/**
		 * puts a new key value pair to the given context
		 * @param key
		 * @param value
		 */
		public void put(String key, Object value) {
			kvPair.put(key, value);
		}
		
		/**
		 * Returns the value for the given key from the
		 * context
		 * @param key
		 * @return value or <code>null</code>
		 */
		@SuppressWarnings("unchecked")
		public <T> T get(String key)
		{
			// Unchecked cast: a wrong target type fails with ClassCastException at the caller.
			return (T) kvPair.get(key);
		}
		
		/**
		 * Returns all keys stored in this deserialization context
		 * @return all keys
		 */
		public Set<String> getKeys()
		{
			// This is the live key set of the context, not a copy.
			return kvPair.keySet();
		}
	}
	
	public static interface ClassDetector
	{
		/**
		 * Returns an assignable ClassInfo object for the given information.
		 * It is possible that it will return null if the class detector can't
		 * identify a type
		 * @param defInfo
		 * @param object
		 * @return classInfo or null
		 */
		public ClassInfo getClassInfo(KeyInfo defInfo, Object object);
		
		
		/**
		 * Returns an assignable ClassInfo object for the given attributes list.
		 * It is possible that it will return null if the class detector can't
		 * identify a type
		 * @param defInfo
		 * @param attributes
		 * @return classInfo or null
		 */
		public ClassInfo getClassInfo(KeyInfo defInfo, Map<String, Object> attributes, DeserializationContext context);
	}
	
	public static class InstanceDetector implements ClassDetector
	{
		@Override
		public ClassInfo getClassInfo(KeyInfo keyInfo, Object object)
		{
			Exception cause = null;
			
			Object value = null;
			// When reading the member fails, the object itself is used to find the type.
			try
			{
				value = keyInfo.getValue(object);
			}
			catch(Exception e)
			{
				cause = e;
				
				value = object;
			}
			// A null value gives no runtime type, so the declared class info is used.
			if (value == null)
			{
				return keyInfo.getClassInfo();
			}
			ClassInfo classInfo = ClassAnalyzer.getClassInfo(value.getClass());
			if (classInfo == null)
			{
				throw new RuntimeException("Unable to detect class info for object: " + object, cause);
			}
			return classInfo;
		}

		@Override
		public ClassInfo getClassInfo(KeyInfo defInfo, Map<String, Object> attributes, DeserializationContext context)
		{
			// While deserializing there is no instance to inspect, so the declared type is used.
			return defInfo.getClassInfo();
		}
		
	}
	
	private static String getName(Key key, String objName)
	{
		String name = key.value();
		if (name.length()==0)
		{
			name = objName;
			name = name.replace('$', ':');
		}
		else if (name.startsWith("@"))
		{
			name = name.substring(1);
		}
		return name;
	}
	
	private static class FieldInfo extends KeyInfo
	{
		private Field field;
		private final boolean accessible;

		private FieldInfo(FieldInfo other)
		{
			super(other);
			this.field = other.field;
			this.accessible = field.isAccessible();
		}
		
		private FieldInfo(ClassInfo classInfo, Field field, Key key, Class<?> type, Class containerType)
		{
			super(classInfo, key, field.getName(), type, containerType);
			this.field = field;
			this.accessible = field.isAccessible();
		}

		@Override
		public Object getValue(Object obj) throws IllegalAccessException
		{
			Object value;
			if (isAccessible())
			{
				value = field.get(obj);
			}
			else
			{
				synchronized (field)
				{
					field.setAccessible(true);
					value = field.get(obj);
					field.setAccessible(accessible);
				}
			}
			// For a single value whose declared type is assignable to JsonString, a new BJson is
			// built from the value's string form on every read.
			if (!isMap() && !isArray() && value != null && JsonString.class.isAssignableFrom(getClassInfo().getType()))
			{ // return a new instance of Bjson type
				return new BJson(value.toString());
			}
			return value;
		}
		
		@Override
		public void setValue(Object obj, Object value) throws IllegalAccessException
		{
			// A null cannot be stored in a primitive field, so the field keeps its current value.
			if (value == null && field.getType().isPrimitive())
			{ // skip primitive types
				return;
			}
			if (isAccessible())
			{
				field.set(obj, value);
			}
			else
			{
				// The field is made accessible only for the write, then set back to the flag
				// captured at construction.
				synchronized (field)
				{
					field.setAccessible(true);
					field.set(obj, value);
					field.setAccessible(accessible);
				}
			}
		}
		
		public KeyInfo copy()
		{
			return new FieldInfo(this);
		}
		
		public boolean isAccessible()
		{
			return accessible;
		}
	}
	
	private static class MethodInfo extends KeyInfo
	{
		private Method getter;
		private Method setter;
		
		private MethodInfo(MethodInfo other)
		{
			super(other);
			this.getter = other.getter;
			this.setter = other.setter;
		}
		
		private MethodInfo(ClassInfo classInfo, Method getter, Method setter, Key key, Class<?> type, Class containerType)
		{
			// The name comes from the getter when present, otherwise from the setter, so both must
			// not be null.
			super(classInfo, key, ClassAnalyzer.getName(getter != null? getter.getName() :setter.getName(), getter != null), type, containerType);
			this.getter = getter;
			this.setter = setter;
		}

		@Override
		public Object getValue(Object obj) throws IllegalAccessException
		{
			if (getter != null)
			{
				try
				{
					return getter.invoke(obj);
				}
				catch(InvocationTargetException e)
				{
					throw new IllegalAccessException("Unable to call getter for key " + name);
				}
			}
			throw new IllegalAccessException("Undefined getter for key " + name);
		}

		@Override
		public void setValue(Object obj, Object value)  throws IllegalAccessException
		{
			if (setter != null)
			{
				try
				{
					setter.invoke(obj, value);
				}
				catch(InvocationTargetException e)
				{
					throw new IllegalAccessException("Unable to call setter for key " + name);
				}
			}
			else
			{
				throw new IllegalAccessException("Undefined setter for key " + name);
			}
		}
		
		public KeyInfo copy()
		{
			return new MethodInfo(this);
		}
	}
	
	/**
	 * Derives the property name from an accessor name. For example "getFooBar" becomes "fooBar"
	 * and "isValid" becomes "valid". "get" alone or "getfoo" stays unchanged, and so does a getter
	 * not starting with get or is.
	 */
	private static String getName(String methodName, boolean isGetter)
	{
		int idx = -1;
		if (isGetter)
		{
			if (methodName.startsWith("get"))
			{
				idx = 3;
			}
			else if (methodName.startsWith("is"))
			{
				idx = 2;
			}
		}
		else
		{
			if (methodName.startsWith("set"))
			{
				idx = 3;
			}
		}
		if (idx != -1 && idx < methodName.length())
		{
			// Only a lowercase letter after the prefix blocks stripping, so digits also pass:
			// "get1x" becomes "1x". toLowerCase uses the root locale.
			if (!Character.isLowerCase(methodName.charAt(idx)))
			{
				return methodName.substring(idx, idx+1).toLowerCase(Locale.ROOT) + methodName.substring(idx+1);
			}
		}
		return methodName;
	}
	
	private static WeakValueHashtable<String, ClassInfo> classInfoMap = new WeakValueHashtable<String, ClassInfo>();
	
	/**
	 * removes all collected class information
	 */
	public static void clearCache()
	{
		classInfoMap.clear();
	}
	
	/**
	 * Returns the collected class information for the given class
	 * @param c class to be used
	 * @return class info object
	 */
	public static <S> ClassInfo<S> getClassInfo(Class<S> c)
	{
		return getClassInfo(c, null);
	}
	
	@SuppressWarnings({ "rawtypes" })
	private static ClassInfo getClassInfo(Class c, HashMap<String, ClassInfo> tempClassInfoMap)
	{
		ClassInfo classInfo = null;
		if (tempClassInfoMap != null)
		{ // return from temp map, we will put this class in the global map at the end of the processing loop
			classInfo = tempClassInfoMap.get(c.getName());	
			if (classInfo != null)
			{
				return classInfo;
			}
		}
		classInfo = classInfoMap.get(c.getName());
		// The cache is keyed by class name, so two classes with the same name from different class
		// loaders share a slot. The type identity check rebuilds the entry when the cached one
		// describes the other class.
		if (classInfo == null || classInfo.type != c)
		{ // not found or not real class
			classInfo = createClassInfo(c);
			if(tempClassInfoMap == null)
			{
				tempClassInfoMap = new HashMap<String, ClassInfo>();
				// The class is registered before its keys are analysed, so a field of its own
				// type, or a cycle such as A to B to A, gets this in-progress instance instead of
				// recursing forever.
				tempClassInfoMap.put(c.getName(), classInfo); // put this class in temp map for recursive processing
				
				initClassInfo(classInfo.type, classInfo, tempClassInfoMap);
				
				// The global cache is filled only here, once the whole graph reached from the
				// first class is built. Nested calls only add to the temporary map.
				classInfoMap.putAll(tempClassInfoMap);
			}
			else
			{
				tempClassInfoMap.put(c.getName(), classInfo); // put this class in temp map for recursive processing
				initClassInfo(classInfo.type, classInfo, tempClassInfoMap);
			}
		}
		return classInfo;
	}
	
	private static ClassInfo createClassInfo(Class<?> c)
	{
		Class<?> current = c;
		String name = c.getSimpleName();
		while(current != null)
		{
			// The name comes from the nearest annotated class in the hierarchy. An annotated class
			// with an empty value ends the search and keeps the simple name of c.
			Key key = current.getAnnotation(ClassAnalyzer.Key.class);
			if (key == null)
			{
				current = current.getSuperclass();
			}
			else
			{
				// For example, Foo extends Bar, and Bar is annotated with "bar": the name of Foo
				// becomes "bar".
				if (key.value().length() > 0)
				{ // set a dedicated name if the value of the key is not empty
					name = key.value();
				}
				break;
			}
		}
		return new ClassInfo(name, c);
	}
	
	private static Class<?> getParameterizedType(Type gType, int index)
	{
		if (!(gType instanceof ParameterizedType))
		{
			return null;
		}
		Type[] gTypes = ((ParameterizedType) gType).getActualTypeArguments();
		if (gTypes.length <= index)
		{
			return null;
		}
		// The type argument must be a plain class. List<? extends X> or List<List<X>> makes this
		// cast throw ClassCastException.
		return (Class<?>) gTypes[index];
	}
	
	@SuppressWarnings({ "rawtypes" })
	private static void initClassInfo(Class<?> c, ClassInfo classInfo, HashMap<String, ClassInfo> tempClassInfoMap)
	{
		Class<?> superClass = c.getSuperclass();
		if (superClass != null)
		{
			// The superclass is analysed first, so its keys come first in the map. A subclass key
			// with the same name replaces the value but keeps the superclass position in the
			// LinkedHashMap.
			initClassInfo(superClass, classInfo, tempClassInfoMap);
		}
		for (Field field : c.getDeclaredFields())
		{
			Key key = field.getAnnotation(ClassAnalyzer.Key.class);
			if (key != null)
			{
				Class<?> type = field.getType();
				Class<?> containerType = null;
				// For collections the element type is used, and for maps the value type (map keys
				// are not described). A raw container yields null and the field is skipped.
				if (Collection.class.isAssignableFrom(type))
				{
					containerType = type;
					type = getParameterizedType(field.getGenericType(), 0);
				}
				else if (Map.class.isAssignableFrom(type))
				{
					containerType = type;
					type = getParameterizedType(field.getGenericType(), 1);
				}
				if (type != null)
				{
					ClassInfo fieldClassInfo = getClassInfo(type, tempClassInfoMap);
					KeyInfo keyInfo = new FieldInfo(fieldClassInfo, field, key, type, containerType);
					if (classInfo.keyInfoMap == null)
					{
						classInfo.keyInfoMap = new LinkedHashMap<String, KeyInfo>();
					}
					classInfo.keyInfoMap.put(keyInfo.name, keyInfo);
				}
			}
		}
		
		for (Method method : c.getDeclaredMethods())
		{
			Key key = method.getAnnotation(ClassAnalyzer.Key.class);
			if (key != null)
			{
				Class<?> type = null;
				Type gType = null;
				Class<?>[] paramTypes = method.getParameterTypes();
				// One parameter marks a setter and no parameter marks a getter, and the key type
				// comes from the parameter or the return type.
				if (paramTypes.length == 1)
				{
					type = paramTypes[0];
					gType = method.getGenericParameterTypes()[0];
				}
				else if (paramTypes.length == 0)
				{
					type = method.getReturnType();
					gType = method.getGenericReturnType();
				}
				else
				{
					// Only getters and setters may carry the key.
					throw new IllegalArgumentException("Annotation key found at method " + method + ", mark only getter and setter with key");
				}
				Class<?> containerType = null;
				if (Collection.class.isAssignableFrom(type))
				{
					containerType = type;
					type = getParameterizedType(gType, 0);
				}
				else if (Map.class.isAssignableFrom(type))
				{
					containerType = type;
					type = getParameterizedType(gType, 1);
				}
				if (type != null)
				{
					ClassInfo fieldClassInfo = getClassInfo(type, tempClassInfoMap);
					
					KeyInfo keyInfo = null;
					if (classInfo.keyInfoMap != null)
					{
						// A getter and a setter with the same derived name share one MethodInfo.
						// The second method found fills the missing side, while a field with that
						// name is rejected.
						String objName = getName(method.getName(), paramTypes.length == 0);
						String name = getName(key, objName);
						Map<String, KeyInfo> keyInfoMap = classInfo.keyInfoMap;
						keyInfo = keyInfoMap.get(name);
						if (keyInfo != null)
						{ // check if the key is a method info class and get or set was null...
							if (keyInfo instanceof MethodInfo)
							{ // add the remaining method type
								MethodInfo methodInfo = (MethodInfo) keyInfo;
								if (paramTypes.length == 0)
								{
									methodInfo.getter = method;
								}
								else
								{
									methodInfo.setter = method;
								}
								continue;
							}
							// The same key name on a field and on a method is not allowed.
							throw new IllegalArgumentException("Annotation key found on method " + method + " and on field " + keyInfo.name);
						}
					}
					if (paramTypes.length == 0)
					{ // getter
						keyInfo = new MethodInfo(fieldClassInfo, method, null, key, type, containerType);
					}
					else
					{ // setter
						keyInfo = new MethodInfo(fieldClassInfo, null, method, key, type, containerType);
					}
					if (classInfo.keyInfoMap == null)
					{
						classInfo.keyInfoMap = new LinkedHashMap<String, KeyInfo>();
					}
					classInfo.keyInfoMap.put(keyInfo.name, keyInfo);
				}
			}
		}
	}
	
	private static WeakValueHashtable<Class<? extends ClassDetector>, ClassDetector> classDetectorMap = new WeakValueHashtable<Class<? extends ClassDetector>, ClassDetector>();
	
	/**
	 * Returns the requested class detector instance
	 * @param <D>
	 * @param classDector
	 * @return class detector instance
	 */
	public static <D extends ClassDetector> D getDetector(Class<D> classDector)
	{
		@SuppressWarnings("unchecked")
		D detector = (D) classDetectorMap.get(classDector);
		// One detector instance per class is cached. When instantiation fails, the failure is
		// logged and null is returned.
		if (detector == null)
		{
			try
			{
				detector = classDector.newInstance();
				classDetectorMap.put(classDector, detector);
			}
			catch(Exception e)
			{
				logger.log(Level.INFO, "Unable to load class detector", e);
			}
		}
		return detector;
	}
}
