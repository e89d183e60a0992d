/*
 * Two static lookups that return a Method or throw NoSuchMethodException.
 */
package com.ixlevan.android.utils;

import java.lang.reflect.Method;

/**
 * Looks up methods that older or newer platforms may lack; callers catch NoSuchMethodException.
 */
public class ReflectionHelper {

    /** A public method of the class or its super classes. */
    public static Method getMethod(Class<?> clazz, String name, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        // Finds public methods, declared or inherited, but never private or protected ones.
        return clazz.getMethod(name, parameterTypes);
    }

    /** A method that the class or one of its super classes declares, made accessible. */
    public static Method getDeclaredMethod(Class<?> clazz, String name, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        // Walks the chain of super classes up to Object; interfaces are not searched, since
        // getSuperclass never returns them.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, parameterTypes);
                // Lets the caller invoke a private or protected method found this way.
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                // look in the super class
            }
        }
        // The message names the class the search started from, not the class where it ended.
        throw new NoSuchMethodException(clazz.getName() + "." + name);
    }
}
