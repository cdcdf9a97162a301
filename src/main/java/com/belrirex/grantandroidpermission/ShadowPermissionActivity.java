/*
 * Runs the permission flow in a separate Activity so any component can ask for permissions and get
 * the result through a static PermissionCallback. The launcher stores the callback with
 * setCallback and starts this activity with the permission list and dialog texts as extras.
 * onCreate reads them and calls checkPermissions, which reports success at once, shows a rationale
 * dialog, opens the overlay or write-settings system screen, or makes the runtime request. Results
 * come back through onRequestPermissionsResult or onActivityResult, which loop into
 * checkPermissions or the denied dialog. Each exit calls the callback at most once, clears it, and
 * finishes without animation.
 */
package com.belrirex.grantandroidpermission;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.WindowManager;

import com.belrirex.grantandroidpermission.callback.PermissionCallback;
import com.belrirex.grantandroidpermission.util.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime Permissions Helper can use from not only android.app.Activity also android.app.Fragment and
 * support.v4.app.Fragment.
 * So add this shadow activity for request runtime permissions from all other components.
 *
 * @see PermissionChecker
 */
public class ShadowPermissionActivity extends Activity {

    /**
     * These request codes keep the three settings screens apart in onActivityResult;
     * onRequestPermissionsResult does not look at the code it receives.
     */
    public static final int REQUEST_CODE_PERMISSIONS = 110;
    public static final int REQUEST_CODE_SETTINGS    = 119;
    public static final int REQUEST_CODE_OVERLAY = 120;
    public static final int REQUEST_CODE_WRITE_SETTINGS= 121;
    /**
     * These keys serve both the launching intent and the saved state; PermissionChecker puts its
     * extras under the same literal strings, so a rename must change both places.
     */
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_RATIONALE_MESSAGE = "rationale_message";
    public static final String EXTRA_DENY_MESSAGE = "deny_message";
    public static final String EXTRA_PACKAGE_NAME = "package_name";
    public static final String EXTRA_SETTING_BUTTON = "setting_button";
    public static final String EXTRA_SETTING_BUTTON_TEXT = "setting_button_text";
    public static final String EXTRA_RATIONALE_CONFIRM_TEXT = "rationale_confirm_text";
    public static final String EXTRA_DENIED_DIALOG_CLOSE_TEXT = "denied_dialog_close_text";

    /**
     * Static so the launcher can hand it over without passing it through the intent; it stays set
     * across activity instances until a notify method clears it.
     */
    public static PermissionCallback callback;

    public static PermissionCallback getCallback() {
        return callback;
    }

    public static void setCallback(PermissionCallback callback) {
        ShadowPermissionActivity.callback = callback;
    }

    boolean  settingButton;
    String[] permissions;
    String   rationaleMessage;
    String   denyMessage;
    String   packageName;
    /**
     * A non-empty value means that special permission was found denied and its system screen is
     * still to be shown; the matching flag becomes true once that screen has returned.
     */
    String   overlayPermission;
    String   writeSettingsPermission;
    boolean  overlayGranted = false;
    boolean  writeSettingsGranted = false;
    String settingButtonText;
    String rationaleConfirmText;
    String deniedDialogCloseText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // let touches pass through this window
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        restoreState(savedInstanceState);

        // false means this first check may still request permissions or show a rationale; only a
        // return from the app settings screen passes true.
        checkPermissions(false);
    }

    /**
     * Restore parameters from Bundles.
     *
     * @param savedInstanceState saved state, or null to read the intent extras
     */
    private void restoreState(Bundle savedInstanceState) {
        // Saved state wins after recreation. Defaults differ here: a missing setting_button reads
        // as true on this path but false from the intent, and settingButtonText is not written by
        // onSaveInstanceState, so on this path it always comes from the string resource.
        if (savedInstanceState != null) {
            permissions = savedInstanceState.getStringArray(EXTRA_PERMISSIONS);
            rationaleMessage = savedInstanceState.getString(EXTRA_RATIONALE_MESSAGE);
            denyMessage = savedInstanceState.getString(EXTRA_DENY_MESSAGE);
            packageName = savedInstanceState.getString(EXTRA_PACKAGE_NAME);
            settingButton = savedInstanceState.getBoolean(EXTRA_SETTING_BUTTON, true);
            settingButtonText = savedInstanceState.getString(EXTRA_SETTING_BUTTON_TEXT, getString(R.string.permission_setting));
            rationaleConfirmText = savedInstanceState.getString(EXTRA_RATIONALE_CONFIRM_TEXT);
            deniedDialogCloseText = savedInstanceState.getString(EXTRA_DENIED_DIALOG_CLOSE_TEXT);
        } else {
            Bundle intentExtras = getIntent().getExtras();
            permissions = intentExtras.getStringArray(EXTRA_PERMISSIONS);
            rationaleMessage = intentExtras.getString(EXTRA_RATIONALE_MESSAGE);
            denyMessage = intentExtras.getString(EXTRA_DENY_MESSAGE);
            // The package name is taken from this app, not from the intent, and is used to build
            // the package: URIs for the settings screens.
            packageName = getPackageName();
            settingButton = intentExtras.getBoolean(EXTRA_SETTING_BUTTON, false);
            settingButtonText = intentExtras.getString(EXTRA_SETTING_BUTTON_TEXT, getString(R.string.permission_setting));
            // Button texts fall back to the library's string resources when the launcher sent
            // none; PermissionChecker, for example, never sends setting_button_text.
            rationaleConfirmText = intentExtras.getString(EXTRA_RATIONALE_CONFIRM_TEXT, getString(R.string.permission_ok));
            deniedDialogCloseText = intentExtras.getString(EXTRA_DENIED_DIALOG_CLOSE_TEXT, getString(R.string.permission_close));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putStringArray(EXTRA_PERMISSIONS, permissions);
        outState.putString(EXTRA_RATIONALE_MESSAGE, rationaleMessage);
        outState.putString(EXTRA_DENY_MESSAGE, denyMessage);
        outState.putString(EXTRA_PACKAGE_NAME, packageName);
        outState.putBoolean(EXTRA_SETTING_BUTTON, settingButton);
        outState.putString(EXTRA_DENIED_DIALOG_CLOSE_TEXT, deniedDialogCloseText);
        outState.putString(EXTRA_RATIONALE_CONFIRM_TEXT, rationaleConfirmText);
        super.onSaveInstanceState(outState);
    }

    /**
     * Call callback.onGranted() and finish self.
     */
    private void notifyGrantedAndFinish() {
        // Clearing the callback after one call means any later finish path finds null and only
        // finishes, so the caller hears exactly one result.
        if (callback != null) {
            callback.onGranted();
            // forget callback
            callback = null;
        }

        finish();
        // empty animation
        overridePendingTransition(0, 0);
    }

    /**
     * Call callback.onDenied() and finish self.
     *
     * @param deniedPermissions denied permissions
     */
    private void notifyDenied(List<String> deniedPermissions) {
        if (callback != null) {
            callback.onDenied();
            // forget callback
            callback = null;
        }

        finish();
        // empty animation
        overridePendingTransition(0, 0);
    }

    /**
     * Check permissions.
     * Request permissions if any permission is not granted.
     */
    private void checkPermissions(boolean fromSettings) {
        List<String> deniedPermissions = PermissionUtils.getDeniedPermissions(this, permissions);

        boolean rationale = false;
        // With denied [CAMERA, SYSTEM_ALERT_WINDOW] and overlayGranted false, the overlay entry
        // only records overlayPermission and rationale depends on CAMERA alone; once the overlay
        // screen has returned, the same entry falls to the else branch like any other permission.
        for (String denyPermission : deniedPermissions) {

            if(!overlayGranted && denyPermission.equals(Manifest.permission.SYSTEM_ALERT_WINDOW))
            {
                overlayPermission=Manifest.permission.SYSTEM_ALERT_WINDOW;
            } else if (!writeSettingsGranted && denyPermission.equals(Manifest.permission.WRITE_SETTINGS))
            {
                writeSettingsPermission = Manifest.permission.WRITE_SETTINGS;
            }
            else {
                rationale |= ActivityCompat.shouldShowRequestPermissionRationale(this, denyPermission);
            }
        }


        // 已经获得权限
        if (deniedPermissions.isEmpty()) {
            notifyGrantedAndFinish();
        } else if (fromSettings) {
            notifyDenied(deniedPermissions);
        } else if (!rationale || TextUtils.isEmpty(rationaleMessage)) {
            // 没有之前忽略权限
            requestPermissions(deniedPermissions);
        } else {
            // show message dialog for explain the permission
            showRationaleDialog(deniedPermissions);
        }

    }

    /**
     * Request permissions with ActivityCompat.requestPermissions().
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermissions(List<String> permissions) {
        // Only one step runs per call: the overlay screen first, then the write-settings screen,
        // then the runtime request; each settings return calls checkPermissions(false) again,
        // which comes back here for the next step.
        if(!overlayGranted && !TextUtils.isEmpty(overlayPermission)) {
            Intent getOverlayPermission = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + packageName));
            startActivityForResult(getOverlayPermission, REQUEST_CODE_OVERLAY);
        } else if(!writeSettingsGranted && !TextUtils.isEmpty(writeSettingsPermission)) {
            Intent getWriteSettingsPermission = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + packageName));
            startActivityForResult(getWriteSettingsPermission, REQUEST_CODE_WRITE_SETTINGS);
        } else {
            // Its results arrive in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]),
                    REQUEST_CODE_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ArrayList<String> notGranted = new ArrayList<>();

        // grantResults lines up by index with permissions. Empty arrays mean the request was
        // interrupted, and that counts as denied.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                notGranted.add(permission);
            }
        }

        // With an empty permissions array the request counts as denied and goes to
        // showDeniedDialog with an empty list.
        if (permissions.length > 0 && notGranted.isEmpty()) {
            notifyGrantedAndFinish();
        } else {
            showDeniedDialog(notGranted);
        }
    }

    /**
     * Show Dialog for explain why need permission
     * <p>
     * 因为之前已经忽略权限，向用户说明为什么需要这个权限
     *
     * @param deniedPermissions denied permissions
     */
    private void showRationaleDialog(final List<String> deniedPermissions) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is not cancelable, so the only way out is its button, which goes on to the
        // runtime request for the same denied list.
        builder.setMessage(rationaleMessage)
                .setCancelable(false)
                .setNegativeButton(rationaleConfirmText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(deniedPermissions);
                    }
                })
                .show();
    }


    public void showDeniedDialog(final ArrayList<String> pending) {

        // Without a deny message the denied result is reported at once, with no dialog and no way
        // to the settings screen.
        if(TextUtils.isEmpty(denyMessage))
        {
            notifyDenied(pending);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(denyMessage)
                .setCancelable(false)
                .setNegativeButton(deniedDialogCloseText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyDenied(pending);
                    }
                });

        // The settings button leads to the app settings screen; its result lands in
        // onActivityResult with REQUEST_CODE_SETTINGS, which rechecks and then ends the flow as
        // granted or denied.
        if (settingButton) {
            builder.setPositiveButton(settingButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + packageName));
                        startActivityForResult(intent, REQUEST_CODE_SETTINGS);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                        startActivityForResult(intent, REQUEST_CODE_SETTINGS);
                    }
                }
            });
        }
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_SETTINGS:
                checkPermissions(true);
                break;
            case REQUEST_CODE_OVERLAY:
                // The flag is set whatever resultCode says, since that screen returns no grant
                // result; the recheck reads the real state and stops the overlay screen from
                // opening again.
                overlayGranted = true;
                checkPermissions(false);
                break;
            case REQUEST_CODE_WRITE_SETTINGS:
                writeSettingsGranted = true;
                checkPermissions(false);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
