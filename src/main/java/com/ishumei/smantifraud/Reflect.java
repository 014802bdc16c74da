/*
 * Wraps Java reflection so callers can read fields and invoke methods by name, including private
 * members and members inherited from superclasses. Lookups go through findField and findMethod.
 * Each tries public members first, then members declared on the class itself, then recurses up the
 * superclass chain. readField and invokeWithArgs then lift access checks before reading or
 * invoking. Static variants load the class by name and pass a null target.
 */
package com.ishumei.smantifraud;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 反射工具类
 */
public class Reflect {

    /**
     * 返回对象的所有声明字段
     */
    public static Field[] getFields(Object object){

        // Only fields declared on the runtime class itself are returned, of any access level;
        // inherited fields are not included.
        return object.getClass().getDeclaredFields();
    }

    /**
     * 返回类的所有声明字段
     *
     * @throws ClassNotFoundException
     */
    public static Field[] getFieldsByClassName(String className) throws ClassNotFoundException{

        // Class.forName loads and initializes the named class if needed, so its static
        // initializers may run here; an unknown name raises ClassNotFoundException.
        return Class.forName(className).getDeclaredFields();
    }

    /**
     * 返回对象字段值
     *
     * @throws NoSuchFieldException
     * @throws IllegalAccessException
     */
    public static Object getFieldValue(Object object, String fieldName) throws NoSuchFieldException,IllegalAccessException{
        // The search starts from the runtime class, so a field declared in a superclass is still
        // found through the recursive lookup.
        return readField(object, findField(object.getClass(), fieldName));
    }

    /**
     * 返回方法返回值
     *
     * @param params     方法参数
     * @param args       方法执行参数
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     */
    public static Object invokeMethod(Object object, String methodName, Class[] params, Object[] args) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException{
        // params selects the overload by exact parameter types, while args holds the values; the
        // array is handed on as the varargs array, so each element becomes one argument.
        return invokeWithArgs(object, findMethod(object.getClass(), methodName, params), args);
    }

    /**
     * 返回类字段值
     *
     * @throws IllegalAccessException
     */
    public static Object readField(Object object, Field field) throws IllegalAccessException{

        // Disabling the access check lets private and protected fields be read; the flag stays set
        // on this Field object.
        field.setAccessible(true);

        // For a static field the object argument is ignored, so null works; for an instance field
        // a null object throws NullPointerException.
        return field.get(object);
    }

    /**
     * 执行方法
     */
    public static Object invokeWithArgs(Object obj,
                                 Method method,
                                 Object... args) throws InvocationTargetException,IllegalAccessException{

        method.setAccessible(true);

        // Exceptions thrown inside the target method arrive wrapped in InvocationTargetException;
        // a null obj is accepted only when the method is static.
        return method.invoke(obj, args);
    }


    /**
     * 返回类静态字段值
     *
     * @throws NoSuchFieldException
     * @throws IllegalAccessException
     * @throws ClassNotFoundException
     */
    public static Object getStaticFieldValue(String className, String fieldName) throws NoSuchFieldException,IllegalAccessException, ClassNotFoundException{

        // A null target is passed because only static fields can be read without an instance.
        return readField(null, findField(Class.forName(className), fieldName));
    }

    /**
     * 执行类静态方法
     *
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     * @throws ClassNotFoundException
     */
    public static Object invokeStaticMethod(String className, String methodName, Class[] params, Object[] args) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, ClassNotFoundException{

        return invokeWithArgs(null, findMethod(Class.forName(className), methodName, params), args);
    }



    /**
     * 查找对象字段
     *
     * @throws NoSuchFieldException
     */
    public static Field findField(Class<?> cls ,String name) throws NoSuchFieldException {
        Field field = null;

        try {
            // getField covers public fields of this class, its superclasses and its interfaces;
            // any other access level falls through to the catch.
            field = cls.getField(name);
        } catch (NoSuchFieldException nsfe) {

            try {
                // getDeclaredField finds non-public fields, but only those declared directly on
                // this class.
                field = cls.getDeclaredField(name);
            } catch (NoSuchFieldException nsfe2) {
                // Object and interfaces have no superclass, so the search stops there and the
                // exception from the topmost class is rethrown through every recursive level.
                if (cls.getSuperclass() == null) {
                    throw nsfe2;
                } else { // 查找父类
                    field = findField(cls.getSuperclass(),name);
                }
            }

        }

        return field;
    }

    /**
     * 查找方法
     *
     * @throws NoSuchMethodException
     */
    public static Method findMethod(Class<?> cls, String name, Class[] parameterTypes)
            throws NoSuchMethodException {

        Method method = null;

        try {
            // Same three-step search as findField; a null parameterTypes array is treated like an
            // empty one and matches a method with no parameters.
            method = cls.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException nsme) {

            try {
                method = cls.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException nsme2) {
                if (cls.getSuperclass() == null) {
                    throw nsme2;
                } else { // 查找父类
                    method = findMethod(cls.getSuperclass(), name, parameterTypes);
                }
            }

        }

        return method;
    }

    /**
     * 获取类的字段
     */
    public static Field[] getDeclaredFields2(Class cl){
        // Works from a Class object directly, where getFields needs an instance.
        return cl.getDeclaredFields();
    }

    /**
     * 按名称执行对象的无参方法
     *
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     */
    public static Object callMethod(Object obj,String method)
            throws NoSuchMethodException,InvocationTargetException, IllegalAccessException {
        // No argument values are passed, so the varargs array is empty and only a method taking no
        // parameters can succeed.
        return invokeWithArgs(obj,findMethod(obj.getClass(),method,null));
    }


    /**
     * 按名称执行类的无参静态方法
     */
    public static Object callStaticMethod(String className,String method)
            throws NoSuchMethodException,InvocationTargetException,IllegalAccessException, ClassNotFoundException {
        return invokeWithArgs(null,findMethod(Class.forName(className),method,null));
    }
}
