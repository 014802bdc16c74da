/*
 * Plain JUnit tests for the Reflect helper. They read instance and static fields, including a
 * private field declared on a superclass, and call private instance and static methods by name,
 * with or without explicit parameter types. They also check that unknown names, mismatched
 * parameter types and unknown classes raise the matching reflection exception rather than
 * returning null.
 */
package com.ishumei.smantifraud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ReflectTest {
    static class Base {
        /**
         * Declared on the parent, so reading it through a Child shows that the field lookup
         * reaches superclasses.
         */
        private final int secret = 7;
    }

    static class Child extends Base {
        private static String label = "static-label";
        private String tag = "child";

        private String greet(String name) {
            return "hello " + name;
        }

        private String wave() {
            return "wave";
        }

        private static String shout() {
            return "HEY";
        }

        /**
         * Takes a boxed Integer, so callers must pass Integer.class as its parameter type.
         */
        private static int twice(Integer value) {
            return value * 2;
        }
    }

    private static final String CHILD = Child.class.getName();

    @Test
    public void readsAndRunsPrivateMembers() throws Exception {
        Child child = new Child();
        // Private fields can be read: secret comes from Base, and 7 comes back boxed as an
        // Integer.
        assertEquals(7, Reflect.getFieldValue(child, "secret"));
        assertEquals("hello ann", Reflect.invokeMethod(child, "greet", new Class[]{String.class}, new Object[]{"ann"}));
        assertEquals("wave", Reflect.callMethod(child, "wave"));
        assertEquals("static-label", Reflect.getStaticFieldValue(CHILD, "label"));
        assertEquals(8, Reflect.invokeStaticMethod(CHILD, "twice", new Class[]{Integer.class}, new Object[]{4}));
        assertEquals("HEY", Reflect.callStaticMethod(CHILD, "shout"));
        // Child declares label and tag, and Base's secret is not counted, so the two field listers
        // return only the class's own declared fields.
        assertEquals(2, Reflect.getFields(child).length);
        assertEquals(2, Reflect.getFieldsByClassName(CHILD).length);
    }

    @Test
    public void unknownNamesThrow() {
        Child child = new Child();
        assertThrows(NoSuchFieldException.class, () -> Reflect.getFieldValue(child, "missing"));
        assertThrows(NoSuchFieldException.class, () -> Reflect.getStaticFieldValue(CHILD, "missing"));
        assertThrows(NoSuchMethodException.class, () -> Reflect.callMethod(child, "missing"));
        // twice takes an Integer, so a lookup with a String parameter type finds no method.
        assertThrows(NoSuchMethodException.class, () -> Reflect.invokeStaticMethod(CHILD, "twice", new Class[]{String.class}, new Object[]{"4"}));
        assertThrows(ClassNotFoundException.class, () -> Reflect.getFieldsByClassName("no.such.Type"));
    }
}
