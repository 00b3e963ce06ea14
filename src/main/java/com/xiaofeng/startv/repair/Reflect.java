/*
 * Thin reflection helpers that read, write and invoke members by name, including private ones, and
 * wrap every failure in an IllegalStateException whose message is the member name.
 */
package com.xiaofeng.startv.repair;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class Reflect {
    public static Object get(Object target, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, not its superclasses.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    /**
     * Looks up the field on the given class rather than on an instance's class, and passes null as
     * the target, as static fields require.
     */
    public static void setStatic(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    public static Object call(Object target, String name, Class<?>[] types, Object... args) {
        try {
            // Parameter types must match the declaration exactly. An exception thrown by the
            // method arrives wrapped twice, first in InvocationTargetException.
            Method method = target.getClass().getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }
}
