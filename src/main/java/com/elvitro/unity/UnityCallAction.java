/*
 * Single-method callback that receives an integer error code.
 */
package com.elvitro.unity;

public interface UnityCallAction {

    void call(int errorCode);
}
