/*
 * Static reflection and runtime-permission helpers behind the request flow. PermissionRequest
 * supplies which permissions to ask for, and getDeniedPermissions narrows them to those still
 * missing. PermissionGranted or PermissionDenied then locates the handler to run for the same
 * request code. The finders scan only clazz's own declared methods, so annotated methods inherited
 * from a superclass are never found. No state is held between calls.
 */
package com.belrirex.grantandroidpermission.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import com.belrirex.grantandroidpermission.annotation.PermissionDenied;
import com.belrirex.grantandroidpermission.annotation.PermissionGranted;
import com.belrirex.grantandroidpermission.annotation.PermissionRequest;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    /**
     * The permissions of the first method of clazz whose PermissionRequest has this request code,
     * or null when there is none. target is not read.
     */
    public static String[] findPermissionsWithRequestCode(Object target, Class<?> clazz,
            Class<PermissionRequest> annotation, int requestCode) {
        // getDeclaredMethods includes private methods but not inherited ones; the first match in
        // its iteration order wins.
        for (Method method : clazz.getDeclaredMethods()) {
            PermissionRequest request = method.getAnnotation(annotation);
            if (request != null && request.requestCode() == requestCode) {
                return request.value();
            }
        }
        return null;
    }

    /**
     * The method of clazz carrying annotation (PermissionGranted or PermissionDenied) with this
     * request code, or null.
     */
    public static <A extends Annotation> Method findMethodWithRequestCode(Class<?> clazz,
            Class<A> annotation, int requestCode) {
        for (Method method : clazz.getDeclaredMethods()) {
            A a = method.getAnnotation(annotation);
            // Matching goes through requestCode(a), because the annotation type is generic here
            // and has no common requestCode accessor.
            if (a != null && requestCode(a) == requestCode) {
                return method;
            }
        }
        return null;
    }

    /**
     * Callers pass only the three library annotations; any other annotation type would fail the
     * final cast.
     */
    private static int requestCode(Annotation a) {
        if (a instanceof PermissionGranted) {
            return ((PermissionGranted) a).requestCode();
        } else if (a instanceof PermissionDenied) {
            return ((PermissionDenied) a).requestCode();
        }
        return ((PermissionRequest) a).requestCode();
    }

    public static boolean isOverMarshmallow() {
        // Runtime permissions and the two Settings checks below exist from API 23 (M) on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * The permissions not granted yet. SYSTEM_ALERT_WINDOW and WRITE_SETTINGS are granted on their
     * own settings screens, so they are asked of Settings rather than checkSelfPermission.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static List<String> getDeniedPermissions(Context context, String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            boolean granted;
            // The isOverMarshmallow guard keeps Settings.canDrawOverlays, an API 23 call, off
            // older devices; there the permission falls through to checkSelfPermission.
            if (isOverMarshmallow() && permission.equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                granted = Settings.canDrawOverlays(context);
            } else if (isOverMarshmallow() && permission.equals(Manifest.permission.WRITE_SETTINGS)) {
                granted = Settings.System.canWrite(context);
            } else {
                // For example, CAMERA not yet granted returns PERMISSION_DENIED and is added; the
                // list keeps input order and repeats duplicates.
                granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            }
            if (!granted) {
                denied.add(permission);
            }
        }
        // Empty when everything is granted; a null permissions array throws NullPointerException
        // at the loop.
        return denied;
    }
}
