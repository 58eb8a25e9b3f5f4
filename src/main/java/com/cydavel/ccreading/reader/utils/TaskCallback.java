/*
 * Callback interface with one method, onFinished, that its implementer provides.
 */
package com.cydavel.ccreading.reader.utils;

public interface TaskCallback {

	public void onFinished();

}
