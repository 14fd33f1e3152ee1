/*
 * Wraps Java reflection to look up classes by name, create instances and call methods. Public
 * members are found with getMethod and getConstructor, which need exact parameter types in cArgs,
 * while the private variant uses getDeclaredMethod and setAccessible. Some wrappers print the
 * exception and return false or null on failure; the others pass checked exceptions to the caller.
 */
package com.obterex.sdk.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectionUtils {

    public static Class forName(String className) throws ClassNotFoundException {
        return Class.forName(className);
    }

    public static boolean classExists(String className) {
        try {
            // Class.forName initializes the class and never returns null, so false comes only from
            // ClassNotFoundException; errors such as ExceptionInInitializerError still propagate.
            Class cls = Class.forName(className);
            return cls != null;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean methodExists(String className, String methodName) {

        try {
            Class cls = Class.forName(className);
            // With no parameter types this finds only a public no-argument method, inherited ones
            // included; a method that exists only as an overload taking arguments yields false.
            cls.getMethod(methodName);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static Object createInstance(String className, Class[] cArgs, Object ... args) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {

        Class classObject = Class.forName(className);
        Constructor constructor = classObject.getConstructor(cArgs);
        return constructor.newInstance(args);
    }

    public static Object createDefaultInstance(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        return createDefaultInstance(forName(className));
    }

    public static Object createDefaultInstance(Class classObject) throws InstantiationException, IllegalAccessException {
        // Needs an accessible no-argument constructor.
        return classObject.newInstance();
    }

    public static Object invokeStaticMethod(String className, String methodName, Class[] cArgs, Object ... args) {
        try {
            Class classObject = Class.forName(className);
            // A null instance is passed because the target is static; every failure returns null,
            // which cannot be told apart from a method that returns null or is void.
            return invokeMethod(classObject, methodName, null, cArgs, args);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Object invokePrivateStaticMethod(String className, String methodName, Class[] cArgs, Object ... args)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Class classObject = Class.forName(className);
        return invokePrivateMethod(classObject, methodName, null, cArgs, args);
    }

    public static Object invokeInstanceMethod(String className, String methodName, Class[] cArgs, Object ... args) {
        try {
            // A fresh instance is built through the no-argument constructor on each call, so no
            // state carries over between calls.
            return invokeMethod( Class.forName(className), methodName, createDefaultInstance(className), cArgs, args );

        } catch (Exception e) {
            e.printStackTrace();

        }
        return null;
    }

    public static Object invokeInstanceMethod(Object instance, String methodName, Class[] cArgs, Object ... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Class classObject = instance.getClass();
        return invokeMethod(classObject, methodName, instance, cArgs, args);
    }

    private static Object invokeMethod(Class classObject, String methodName, Object instance, Class[] cArgs, Object ... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // getMethod searches public methods, inherited ones included, matching cArgs exactly; for
        // example an int parameter needs Integer.TYPE, not Integer.class.
        Method methodObject = classObject.getMethod(methodName, cArgs);
        return methodObject.invoke(instance, args);
    }

    private static Object invokePrivateMethod(Class classObject, String methodName, Object instance, Class[] cArgs, Object ... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // getDeclaredMethod sees only methods declared on this class, of any visibility, not
        // inherited ones; setAccessible lifts the access check.
        Method methodObject = classObject.getDeclaredMethod(methodName, cArgs);
        methodObject.setAccessible(true);
        return methodObject.invoke(instance, args);
    }
}
