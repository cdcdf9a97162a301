/*
 * Runtime annotation read by PermissionUtils.findPermissionsWithRequestCode. That method returns
 * value() of the first declared method whose requestCode matches, so a second method with the same
 * code is ignored.
 */
package com.belrirex.grantandroidpermission.annotation;

import com.belrirex.grantandroidpermission.PermissionChecker;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the permissions PermissionChecker asks for when none are set in code; the request code
 * pairs it with the PermissionGranted and PermissionDenied handlers.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PermissionRequest {
    /**
     * The permission names asked for together, in this order.
     */
    String[] value();

    int requestCode() default PermissionChecker.DEFAULT_REQUEST_CODE;
}
