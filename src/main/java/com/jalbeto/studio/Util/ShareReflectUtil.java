/*
 * Reflection lookups that search a declared field or method by name, starting at the instance's
 * runtime class and walking up through superclasses, stopping before Object. The first match is
 * made accessible and returned; each class that lacks it only logs a stack trace, and a
 * RuntimeException is thrown if none matches.
 */
package com.jalbeto.studio.Util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ShareReflectUtil {

    public static Field findField(Object instance, String name){
        for (Class<?> clazz = instance.getClass();clazz != Object.class; clazz = clazz.getSuperclass()){
            try {
                Field f = clazz.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
        // Reached only when no class in the chain declares the field.
        throw new RuntimeException(name +"找不到成员变量 ");
    }
    public static Method findMethod(Object instance, String name, Class<?>... paramClasses){
        for (Class<?> clazz = instance.getClass();clazz != Object.class; clazz = clazz.getSuperclass()){
            try {
                // Parameter types must match exactly; a method with the same name but other
                // parameters counts as a miss.
                Method f = clazz.getDeclaredMethod(name,paramClasses);
                f.setAccessible(true);
                return f;
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        throw new RuntimeException(name +"找不到方法 ");
    }
}
