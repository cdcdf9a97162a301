package com.belrirex.grantandroidpermission;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.StringRes;
import android.util.Log;

import com.belrirex.grantandroidpermission.annotation.PermissionDenied;
import com.belrirex.grantandroidpermission.annotation.PermissionGranted;
import com.belrirex.grantandroidpermission.annotation.PermissionRequest;
import com.belrirex.grantandroidpermission.callback.PermissionCallback;
import com.belrirex.grantandroidpermission.util.ArrayUtils;
import com.belrirex.grantandroidpermission.util.PermissionUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * @see com.belrirex.grantandroidpermission.annotation.PermissionGranted
 * @see com.belrirex.grantandroidpermission.annotation.PermissionDenied
 * @see com.belrirex.grantandroidpermission.annotation.PermissionRequest
 */
public class PermissionChecker implements PermissionCallback {

    // default request code
    public static final int DEFAULT_REQUEST_CODE = 666;

    private static final String TAG = "CheckAnnotatePermission";

    private final Context context;
    private Object target;
    /**
     * The same code picks the PermissionRequest permissions and the granted or denied handlers, so
     * it must match the annotations.
     */
    private int requestCode = DEFAULT_REQUEST_CODE;

    private String[] permissions;

    private String rationaleMessage;
    private String rationaleConfirmText;

    private boolean settingButton = false;
    private String deniedMessage;
    private String deniedCloseButtonText;
    private String settingButtonText;

    public PermissionChecker(Object target, Context context) {
        this.target = target;
        this.context = context;
    }

    public static PermissionChecker create(Object target, Context context) {
        return new PermissionChecker(target, context);
    }

    public PermissionChecker setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public PermissionChecker setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public PermissionChecker setRationaleMessage(String rationaleMessage) {
        this.rationaleMessage = rationaleMessage;
        return this;
    }

    public PermissionChecker setRationaleMessageRes(@StringRes int rationaleMessageRes) {
        // Valid resource ids are positive, so 0 or less is rejected before the string lookup. The
        // string is resolved at once with the constructor's context.
        if (rationaleMessageRes <= 0) {
            throw new IllegalArgumentException("Invalid value for RationaleMessage");
        }
        this.rationaleMessage =  context.getString(rationaleMessageRes);
        return this;
    }

    public PermissionChecker setRationaleConfirmText(String rationaleConfirmText) {
        this.rationaleConfirmText = rationaleConfirmText;
        return this;
    }
    public PermissionChecker setRationaleConfirmTextRes(@StringRes int rationaleConfirmTextRes) {
        if (rationaleConfirmTextRes <= 0) {
            throw new IllegalArgumentException("Invalid value for RationaleConfirmText");
        }
        this.rationaleConfirmText = context.getString(rationaleConfirmTextRes);
        return this;
    }


    public PermissionChecker setDeniedMessage(String deniedMessage) {
        this.deniedMessage = deniedMessage;
        return this;
    }
    public PermissionChecker setDeniedMessageRes(@StringRes int deniedMessageRes) {
        if (deniedMessageRes <= 0) {
            throw new IllegalArgumentException("Invalid value for DeniedMessage");
        }
        this.deniedMessage = context.getString(deniedMessageRes);
        return this;
    }
    public PermissionChecker setDeniedCloseButtonTextRes(@StringRes int deniedCloseButtonTextRes) {
        if (deniedCloseButtonTextRes <= 0) {
            throw new IllegalArgumentException("Invalid value for DeniedCloseButtonText");
        }
        this.deniedCloseButtonText = context.getString(deniedCloseButtonTextRes);
        return this;
    }
    public PermissionChecker setDeniedCloseButtonText(String deniedCloseButtonText) {
        this.deniedCloseButtonText = deniedCloseButtonText;
        return this;
    }

    public PermissionChecker setSettingButton(boolean settingButton) {
        this.settingButton = settingButton;
        return this;
    }

    /**
     * PermissionChecker reverse from annotation:
     * <pre><code>@PermissionRequest(Manifest.permission.ACCESS_COARSE_LOCATION)</code></pre>
     * or setted:
     * <pre><code>setPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);</code></pre>
     * request permissions
     */
    public void check() {
        // Permissions set through setPermissions take precedence. The annotation lookup runs only
        // when none are set.
        if (ArrayUtils.isEmpty(permissions)) {
            // checking annotation methods and generate permissions
            permissions = PermissionUtils.findPermissionsWithRequestCode(target,
                    target.getClass(), PermissionRequest.class, requestCode);
        }

        if (!ArrayUtils.isEmpty(permissions)) {
            // Before Marshmallow, permissions are granted at install, so the granted handler runs
            // directly and no activity starts.
            if (PermissionUtils.isOverMarshmallow()) {
                Log.d(TAG, "Marshmallow");
                // start Activity for request permissions
                startShadowActivity();
            } else {
                // notify granted if system version less than marshmallow
                Log.d(TAG, "pre Marshmallow");
                onGranted();
            }
        } else {
            // Thrown when neither setPermissions nor a matching PermissionRequest annotation
            // supplies any permission.
            throw new NullPointerException("You must setPermissions()");
        }

    }

    /**
     * starting ShadowPermissionActivity
     */
    private void startShadowActivity() {
        // set callback for handling permission granted or denied
        ShadowPermissionActivity.setCallback(this);

        Intent intent = new Intent(context, ShadowPermissionActivity.class);
        // send permissions and messages to ShadowPermissionActivity via intent
        intent.putExtra("permissions", permissions);
        intent.putExtra("rationale_message", rationaleMessage);
        intent.putExtra("rationale_confirm_text", rationaleConfirmText);
        intent.putExtra("setting_button", settingButton);
        intent.putExtra("deny_message", deniedMessage);
        intent.putExtra("denied_dialog_close_text", deniedCloseButtonText);
        context.startActivity(intent);
    }

    @Override
    public void onGranted() {
        invokeGranted(target, requestCode);
    }

    @Override
    public void onDenied() {
        invokeDenied(target, requestCode);
    }

    /**
     * invoke Activity, Fragment or other component
     * granted method
     *
     * @param object      activity or fragments with PermissionGranted annotation method
     * @param requestCode requestCode
     */
    private static void invokeGranted(Object object, int requestCode) {
        invokeMethod(object,
                PermissionUtils.findMethodWithRequestCode(object.getClass(),
                        PermissionGranted.class, requestCode));
    }

    /**
     * invoke Activity, Fragment or other component
     * denied method
     *
     * @param object      activity or fragments with PermissionDenied annotation method
     * @param requestCode requestCode
     */
    private static void invokeDenied(Object object, int requestCode) {
        invokeMethod(object,
                PermissionUtils.findMethodWithRequestCode(object.getClass(),
                        PermissionDenied.class, requestCode));
    }

    /**
     * invoke handle method
     *
     * @param object object
     * @param method method
     */
    private static void invokeMethod(Object object, Method method) {
        // No handler for this request code means the result is dropped without notice.
        if (method != null) {
            try {
                // Lets private handler methods be called. The call passes no arguments, so
                // handlers must take none.
                if (!method.isAccessible()) method.setAccessible(true);
                method.invoke(object);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                // Exceptions thrown inside the handler arrive wrapped here and are passed on to
                // the caller inside a RuntimeException.
                throw new RuntimeException(e.getCause());
            }
        }
    }
}
