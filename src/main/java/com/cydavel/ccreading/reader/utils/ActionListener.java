/*
 * Callback interface with one method, onConfirmed, that its implementer provides.
 */
package com.cydavel.ccreading.reader.utils;

public interface ActionListener {
    public void onConfirmed();
}
