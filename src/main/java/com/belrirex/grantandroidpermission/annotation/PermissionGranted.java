/*
 * Runtime method annotation that PermissionUtils.findMethodWithRequestCode looks up by request
 * code among a class's declared methods, so private methods are found as well.
 */
package com.belrirex.grantandroidpermission.annotation;

import com.belrirex.grantandroidpermission.PermissionChecker;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the no-argument method run when the request with this code is granted.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PermissionGranted {
    /**
     * Must equal the code of the PermissionRequest it answers.
     */
    int requestCode() default PermissionChecker.DEFAULT_REQUEST_CODE;
}
