/*
 * Robolectric test that drives the whole annotation flow on one target activity over three rounds.
 * In each round the checker starts ShadowPermissionActivity, and the test builds it from the
 * captured intent. The test then feeds it a system answer and counts which handler ran. Grant
 * state is set on the application shadow before each answer. The counters carry over between
 * rounds, so every assertion includes the earlier rounds.
 */
package com.belrirex.grantandroidpermission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.belrirex.grantandroidpermission.annotation.PermissionDenied;
import com.belrirex.grantandroidpermission.annotation.PermissionGranted;
import com.belrirex.grantandroidpermission.annotation.PermissionRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckerTest {

    /** An activity asking for the camera the way the library's javadoc shows. */
    public static class CameraActivity extends Activity {
        /**
         * Raised by the handlers; the test reads them after each answer.
         */
        int granted;
        int denied;

        /**
         * No requestCode is given, so this method and both handlers share DEFAULT_REQUEST_CODE and
         * pair up.
         */
        @PermissionRequest(Manifest.permission.CAMERA)
        void takePicture() {
        }

        @PermissionGranted
        private void cameraGranted() {
            granted++;
        }

        @PermissionDenied
        private void cameraDenied() {
            denied++;
        }
    }

    /** check() starts ShadowPermissionActivity; it is run as the system would run it. */
    private static ShadowPermissionActivity check(Activity target) {
        PermissionChecker.create(target, target).check();
        // getNextStartedActivity pops the intent, so each round sees only its own start.
        Intent intent = shadowOf(target).getNextStartedActivity();
        assertEquals(ShadowPermissionActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs the activity through its start lifecycle, which is where the missing
        // permissions get requested.
        return Robolectric.buildActivity(ShadowPermissionActivity.class, intent).setup().get();
    }

    @Test
    public void grantedOrDeniedHandlerRunsFromTheSystemsAnswer() {
        Application app = RuntimeEnvironment.getApplication();
        CameraActivity target = Robolectric.buildActivity(CameraActivity.class).setup().get();
        String[] camera = {Manifest.permission.CAMERA};

        // Refused: the @PermissionRequest permissions are asked for, then the denied handler runs.
        ShadowPermissionActivity shadow = check(target);
        assertArrayEquals(camera, shadowOf(shadow).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).denyPermissions(camera);
        shadow.onRequestPermissionsResult(ShadowPermissionActivity.REQUEST_CODE_PERMISSIONS, camera,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, target.granted);
        assertEquals(1, target.denied);
        assertTrue(shadow.isFinishing());

        // Granted on a second request: the granted handler runs.
        shadow = check(target);
        assertArrayEquals(camera, shadowOf(shadow).getLastRequestedPermission().requestedPermissions);
        // The recorded grant is changed before the answer arrives, so the shadow's state and the
        // result array agree.
        shadowOf(app).grantPermissions(camera);
        shadow.onRequestPermissionsResult(ShadowPermissionActivity.REQUEST_CODE_PERMISSIONS, camera,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, target.granted);
        assertEquals(1, target.denied);

        // Already granted: nothing is asked and the granted handler runs at once.
        shadow = check(target);
        // Nothing was requested, because the camera grant from the round before is still in place.
        assertNull(shadowOf(shadow).getLastRequestedPermission());
        assertEquals(2, target.granted);
        assertTrue(shadow.isFinishing());
    }
}
