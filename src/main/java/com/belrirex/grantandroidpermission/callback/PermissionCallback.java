/*
 * Receives a permission request's outcome as a no-argument call.
 */
package com.belrirex.grantandroidpermission.callback;

/**
 * How ShadowPermissionActivity reports the outcome of a request.
 */
public interface PermissionCallback {
    void onGranted();

    void onDenied();
}
