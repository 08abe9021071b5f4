/*
 * Binds an XPath extension call to a Java constructor or public method found by reflection, then
 * invokes the candidate that best fits the runtime argument types. The constructor loads the named
 * class and wraps each candidate whose parameter count fits the XPath argument count in an
 * InvokerEntry. Each entry exposes its parameter types as the XPath caller sees them and maps the
 * argument array onto the reflective call. A leading XPathContext parameter is hidden from the
 * caller and supplied at call time, and an instance method takes its receiver as the first XPath
 * argument. At call time, invoke scores every candidate, rejects a tie for the best score, narrows
 * Long and Double arguments where the chosen parameter needs it, and runs the call.
 */
package com.evtator.support.xml.xpath;

import com.evtator.support.util.TypeConversion;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;

public class XPathJavaInvoker {

    /**
     * Base for the candidate call forms. invoke receives arguments in effective-type order, and
     * effectiveParameterTypes must have one entry per XPath argument because matchDistance throws
     * on a length mismatch.
     */
    public abstract class InvokerEntry {
        Class<?>[] effectiveParameterTypes;

        public Class<?>[] getEffectiveParameterTypes() {
            return effectiveParameterTypes;
        }

        abstract public Object invoke(XPathContext context, Object[] args);
    }

    /**
     * Constructor whose parameters map one to one onto the XPath arguments; the context is not
     * used.
     */
    public class InvokerConstructor extends InvokerEntry {
        Constructor<?> constructor;

        public InvokerConstructor(Constructor<?> constructor, Class<?>[] parameterTypes) {
            this.constructor = constructor;
            effectiveParameterTypes = parameterTypes;
        }

        public Object invoke(XPathContext context, Object[] args) {
            try {
                return constructor.newInstance(args);
            } catch (Exception e) {
                throw resolveException(e);
            }
        }
    }

    public class InvokerConstructorContext extends InvokerEntry {
        Constructor<?> constructor;

        public InvokerConstructorContext(Constructor<?> constructor, Class<?>[] parameterTypes) {
            this.constructor = constructor;
            // The effective types drop the leading XPathContext, so a constructor (XPathContext,
            // String) is offered to XPath as taking one String.
            effectiveParameterTypes = new Class[parameterTypes.length - 1]; // skip context
            for (int i = 1; i < parameterTypes.length; i++) {
                effectiveParameterTypes[i - 1] = parameterTypes[i];
            }
        }

        public Object invoke(XPathContext context, Object[] args) {
            try {
                // Rebuilds the full argument array with the context in slot 0 and the XPath
                // arguments shifted right by one.
                Object[] args2 = new Object[args.length + 1]; // add context
                args2[0] = context;
                for (int i = 0; i < args.length; i++) {
                    args2[i + 1] = args[i];
                }
                return constructor.newInstance(args2);
            } catch (Exception e) {
                throw resolveException(e);
            }
        }
    }

    public class InvokerStaticMethod extends InvokerEntry {
        Method method;

        public InvokerStaticMethod(Method method, Class<?>[] parameterTypes) {
            this.method = method;
            effectiveParameterTypes = parameterTypes;
        }

        public Object invoke(XPathContext context, Object[] args) {
            try {
                // A null receiver is passed because the method is static.
                return method.invoke(null, args);
            } catch (Exception e) {
                throw resolveException(e);
            }
        }
    }

    public class InvokerStaticMethodContext extends InvokerEntry {
        Method method;

        public InvokerStaticMethodContext(Method method, Class<?>[] parameterTypes) {
            this.method = method;
            effectiveParameterTypes = new Class[parameterTypes.length - 1]; // skip context
            for (int i = 1; i < parameterTypes.length; i++) {
                effectiveParameterTypes[i - 1] = parameterTypes[i];
            }
        }

        public Object invoke(XPathContext context, Object[] args) {
            try {
                // Same shift as the context constructor: the XPath arguments move one slot right,
                // behind the context.
                Object[] args2 = new Object[args.length + 1]; // add context
                args2[0] = context;
                for (int i = 0; i < args.length; i++) {
                    args2[i + 1] = args[i];
                }
                return method.invoke(null, args2);
            } catch (Exception e) {
                throw resolveException(e);
            }
        }
    }

    public class InvokerMethod extends InvokerEntry {
        Method method;

        /**
         * The receiver becomes effective parameter 0, typed as the declaring class, so a method
         * name() on class C is matched against XPath arguments (C).
         */
        public InvokerMethod(Method method, Class<?>[] parameterTypes) {
            this.method = method;
            effectiveParameterTypes = new Class[parameterTypes.length + 1]; // add instance
            effectiveParameterTypes[0] = method.getDeclaringClass();
            for (int i = 0; i < parameterTypes.length; i++) {
                effectiveParameterTypes[i + 1] = parameterTypes[i];
            }
        }

        public Object invoke(XPathContext context, Object[] args) {
            try {
                // args[0] is the receiver; the remaining arguments shift left by one slot.
                Object[] args2 = new Object[args.length - 1]; // skip instance
                Object instance = args[0];
                for (int i = 1; i < args.length; i++) {
                    args2[i - 1] = args[i];
                }
                return method.invoke(instance, args2);
            } catch (Exception e) {
                throw resolveException(e);
            }
        }
    }

    public class InvokerMethodContext extends InvokerEntry {
        Method method;

        public InvokerMethodContext(Method method, Class<?>[] parameterTypes) {
            this.method = method;
            // Slot 0 of the declared parameters is the context, so the effective list keeps the
            // same length with that slot replaced by the declaring class: foo(XPathContext,
            // String) on C gives effective types (C, String).
            effectiveParameterTypes = new Class[parameterTypes.length]; // instance and context
            effectiveParameterTypes[0] = method.getDeclaringClass();
            for (int i = 1; i < parameterTypes.length; i++) {
                effectiveParameterTypes[i] = parameterTypes[i];
            }
        }

        public Object invoke(XPathContext context, Object[] args) {
            try {
                Object[] args2 = new Object[args.length]; // instance and context
                Object instance = args[0];
                // The receiver in args[0] is swapped for the context in the same slot, so XPath
                // arguments (c, "x") become the call c.foo(context, "x").
                args2[0] = context;
                for (int i = 1; i < args.length; i++) {
                    args2[i] = args[i];
                }
                return method.invoke(instance, args2);
            } catch (Exception e) {
                throw resolveException(e);
            }
        }
    }

    String className;
    String methodName;
    /**
     * Candidates found by the constructor; never empty once construction succeeds, since an empty
     * list throws.
     */
    ArrayList<InvokerEntry> invokers;

    /**
     * argCount is the number of XPath arguments, with the receiver counted for instance methods.
     * Class.forName is asked to initialize the class, so its static initializers run here; a
     * missing class surfaces as an XPathException.
     */
    public XPathJavaInvoker(String className, String methodName, int argCount) {
        this.className = className;
        this.methodName = methodName;
        this.invokers = new ArrayList<>();

        Class<?> c;
        try {
            c = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw resolveException(e);
        }

        // search for constructors
        if (methodName.equals("new")) {
            // The name "new" selects public constructors instead of methods. A constructor whose
            // first parameter is XPathContext counts as the context form only when its remaining
            // parameters number argCount; otherwise it can still qualify as a plain constructor,
            // with the context treated as an ordinary argument.
            for (Constructor<?> constructor : c.getConstructors()) {
                Class<?>[] parameterTypes = constructor.getParameterTypes();
                if (parameterTypes.length > 0 && parameterTypes[0] == XPathContext.class
                        && parameterTypes.length - 1 == argCount) {
                    invokers.add(new InvokerConstructorContext(constructor, parameterTypes));
                } else if (parameterTypes.length == argCount) {
                    invokers.add(new InvokerConstructor(constructor, parameterTypes));
                }
            }
            if (invokers.size() == 0) {
                throw new XPathException(className + " has no constructor with " + argCount + " arguments");
            }
            return;
        }

        // search for methods
        for (Method method : c.getMethods()) {
            // Only public methods, inherited ones included, are scanned. For instance methods
            // argCount includes the receiver, so a plain candidate needs argCount - 1 parameters
            // and a context candidate needs argCount, the extra one being the context.
            if (method.getName().equals(methodName)) {
                boolean isStatic = (method.getModifiers() & Modifier.STATIC) != 0;
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (isStatic) {
                    if (parameterTypes.length > 0 && parameterTypes[0] == XPathContext.class
                            && parameterTypes.length - 1 == argCount) {
                        invokers.add(new InvokerStaticMethodContext(method, parameterTypes));
                    } else if (parameterTypes.length == argCount) {
                        invokers.add(new InvokerStaticMethod(method, parameterTypes));
                    }
                } else {
                    if (parameterTypes.length > 0 && parameterTypes[0] == XPathContext.class
                            && parameterTypes.length - 1 == argCount - 1) {
                        invokers.add(new InvokerMethodContext(method, parameterTypes));
                    } else if (parameterTypes.length == argCount - 1) {
                        invokers.add(new InvokerMethod(method, parameterTypes));
                    }
                }
            }
        }
        if (invokers.size() == 0) {
            throw new XPathException(className + " has no method " + methodName + " with " + argCount + " arguments");
        }
    }

    /**
     * args must hold exactly argCount values in effective order, since matchDistance rejects any
     * other length with IllegalArgumentException. A null argument leaves a null type, which any
     * non-primitive parameter accepts at no cost.
     */
    public Object invoke(XPathContext context, Object[] args) {
        Class<?>[] argTypes = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            if (args[i] != null) {
                argTypes[i] = args[i].getClass();
            }
        }

        int distance = Integer.MAX_VALUE;
        InvokerEntry bestInvoker = null;
        boolean ambiguous = false;
        // Keeps the lowest finite distance. A later candidate with the same distance marks the
        // choice ambiguous, and a strictly better one clears that flag. Example: for arguments
        // (Long, String), (int, String) scores 2 and (long, Object) scores 1 + 1 = 2, so the call
        // is rejected as ambiguous.
        for (InvokerEntry invoker : invokers) {
            int d = matchDistance(invoker.effectiveParameterTypes, argTypes);
            if (d == Integer.MAX_VALUE) {
                continue;
            } else if (d == distance) {
                ambiguous = true;
            } else if (d < distance) {
                ambiguous = false;
                distance = d;
                bestInvoker = invoker;
            }
        }
        if (bestInvoker == null) {
            throw new XPathException(className + " has no method " + methodName + " matching " + Arrays.toString(argTypes));
        }
        if (ambiguous) {
            throw new XPathException(className + " has ambiguous method " + methodName + " matching " + Arrays.toString(argTypes));
        }

        // Narrowing is done in place on the caller's args array before the call.
        typeConversion(bestInvoker.effectiveParameterTypes, argTypes, args);
        return bestInvoker.invoke(context, args);
    }

    /**
     * Sums a per-argument cost. An exact class, or a null into a reference type, costs 0. A
     * subtype, or a boxed value into its primitive (boolean, long, int, short, double or float),
     * costs 1. Long into int or Integer, and Double into float or Float, cost 2. Any other
     * pairing, or a null into a primitive, makes the candidate unusable (Integer.MAX_VALUE).
     */
    private int matchDistance(Class<?>[] parameterTypes, Class<?>[] argTypes) {
        if (parameterTypes.length != argTypes.length) {
            throw new IllegalArgumentException();
        }
        int distance = 0;
        for (int i = 0; i < parameterTypes.length; i++) {
            Class<?> parameterType = parameterTypes[i];
            Class<?> argType = argTypes[i];
            if (argType == null) {
                if (parameterType.isPrimitive()) {
                    return Integer.MAX_VALUE;
                } else {
                    continue; // ok for non-primitive types
                }
            }
            if (parameterType == argType) {
                continue;
            } else if (parameterType.isAssignableFrom(argType)) {
                distance += 1;
            } else if (parameterType == boolean.class && argType == Boolean.class) {
                distance += 1;
            } else if (parameterType == long.class && argType == Long.class) {
                distance += 1;
            } else if (parameterType == int.class && argType == Integer.class) {
                distance += 1;
            } else if (parameterType == short.class && argType == Short.class) {
                distance += 1;
            } else if (parameterType == double.class && argType == Double.class) {
                distance += 1;
            } else if (parameterType == float.class && argType == Float.class) {
                distance += 1;
            } else if ((parameterType == Integer.class || parameterType == int.class) && argType == Long.class) {
                distance += 2; // lower priority for type conversion
            } else if ((parameterType == Float.class || parameterType == float.class) && argType == Double.class) {
                distance += 2; // lower priority for type conversion
            } else {
                return Integer.MAX_VALUE;
            }
        }
        return distance;
    }

    /**
     * Applies only the two narrowing conversions that matchDistance scores as 2.
     * Wrapper-to-primitive cases need no work here because reflection unboxes them itself.
     */
    private void typeConversion(Class<?>[] parameterTypes, Class<?>[] argTypes, Object[] args) {
        for (int i = 0; i < parameterTypes.length; i++) {
            Class<?> parameterType = parameterTypes[i];
            Class<?> argType = argTypes[i];
            if ((parameterType == Integer.class || parameterType == int.class) && argType == Long.class) {
                args[i] = TypeConversion.toInteger(args[i]);
            } else if ((parameterType == Float.class || parameterType == float.class) && argType == Double.class) {
                args[i] = TypeConversion.toFloat(args[i]);
            }
        }
    }

    /**
     * Unwraps an InvocationTargetException to the exception the called code threw. Runtime
     * exceptions are returned as they are, and anything else, such as a checked exception or an
     * Error, is wrapped in XPathException, so callers can throw the result without declaring it.
     */
    public static RuntimeException resolveException(Throwable e) {
        if (e instanceof InvocationTargetException) {
            e = ((InvocationTargetException)e).getCause();
        }
        if (e instanceof RuntimeException) {
            return (RuntimeException)e;
        } else {
            return new XPathException(e);
        }
    }
}
