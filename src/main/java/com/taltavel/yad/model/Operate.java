/*
 * Five float values, filled positionally by the constructor. Because they are primitives, all five
 * are always present in the serialised event.
 */
package com.taltavel.yad.model;

/**
 * Operate values attached to every event.
 */
public class Operate {
    public float value_1;
    public float value_2;
    public float value_3;
    public float value_4;
    public float value_5;

    public Operate(float value_1, float value_2, float value_3, float value_4, float value_5) {
        this.value_1 = value_1;
        this.value_2 = value_2;
        this.value_3 = value_3;
        this.value_4 = value_4;
        this.value_5 = value_5;
    }
}
