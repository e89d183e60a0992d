package com.ixlevan.android.utils;

import java.lang.reflect.Method;

/**
 * Looks up methods that older or newer platforms may lack: getMethod throws when there is none,
 * getDeclaredMethod (which also searches the super classes) gives null.
 */
public class ReflectionHelper {

    public static Method getMethod(Class<?> clazz, String name, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        return clazz.getMethod(name, parameterTypes);
    }

    public static Method getDeclaredMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, parameterTypes);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                // look in the super class
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }
}
