/*
 * Holds one int, set by the constructor, in a private field.
 */
package com.cydavel.ccreading.reader.utils;

public class ValueHolder{
    private int value ;

    public ValueHolder(int value){
        this.value = value;
    }
}
