/*
 * Receives the outcome of a permission request, either granted or denied.
 */
package com.priterex.replaykit.interfaces;

public interface IPermissionRequestCallback {
    void onPermissionGrant();

    void onPermissionDeny();
}
