/*
 * Gets the permissions that screen recording needs, then starts ScreenRecorderService and finishes
 * itself. On API 23 and later it first sends the user to the overlay settings screen if drawing
 * over other apps is not allowed. Otherwise, or once that permission is granted, it asks the
 * system for screen-capture consent. onActivityResult handles both answers. A refusal notifies the
 * extension context and finishes. Consent starts the service, marks capturing on the context and
 * sends CAPTURE_STARTED to the ActionScript side.
 */
package com.velritix.ane.AirTWShare;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.velritix.ane.AirTWShare.service.ScreenRecorderService;

@TargetApi(21)
public class CaptureActivity extends Activity {
    /**
     * Request codes that tell the two activity results apart in onActivityResult.
     */
    private static final int REQUEST_CODE_SYSTEM_ALERT_WINDOW = 27003;
    private static final int PERMISSION_CODE = 27001;
    private static final int CAPTURE_PERMISSION_CODE = 27002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            requestSystemAlertPermission();
        } else {
            requestProjection();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (CAPTURE_PERMISSION_CODE == requestCode) {
            if (resultCode != Activity.RESULT_OK) {
                Toast.makeText(this, "Cannot record, permission denied!", Toast.LENGTH_LONG).show();

                Extension.getContext().onMediaProjectionPermissionDenied();

                finish();
            } else {
                startScreenRecorder(resultCode, data);
            }
        } else if (REQUEST_CODE_SYSTEM_ALERT_WINDOW == requestCode) {
            // The overlay request is only made on API 23 and later, so on older versions this
            // branch does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    Toast.makeText(this, "Permission not granted! Cannot continue...", Toast.LENGTH_SHORT).show();

                    Extension.getContext().onMediaProjectionPermissionDenied();

                    finish();
                } else {
                    Extension.log("DRAW over other apps permission granted!");
                    requestProjection();
                }
            }
        }
    }

    private void startScreenRecorder(int resultCode, Intent data) {
        Extension.log("startScreenRecorder()....");

        Intent intent = new Intent(this, ScreenRecorderService.class);

        intent.setAction("com.velritix.service.ScreenRecorderService.ACTION_START");

        intent.putExtra("com.velritix.service.ScreenRecorderService.EXTRA_RESULT_CODE", resultCode);

        intent.putExtra("ModelName", Extension.vidrecTopic);

        // Copies the extras of the consent result into the service intent, so they travel together
        // with the granted result code.
        intent.putExtras(data);

        startService(intent);

        // Capturing is flagged and the start event is sent right after startService, which returns
        // before the service itself has run.
        Extension.getContext().setCapturing(true);

        Extension.getContext().dispatchStatusEventAsync("CAPTURE_STARTED", "OK");

        finish();

    }

    @TargetApi(21)
    final void requestProjection() {
        MediaProjectionManager mProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        Intent permissionIntent = mProjectionManager.createScreenCaptureIntent();
        startActivityForResult(permissionIntent, CAPTURE_PERMISSION_CODE);
    }

    private void requestSystemAlertPermission() {
        String packageName = getPackageName();
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName));
        startActivityForResult(intent, REQUEST_CODE_SYSTEM_ALERT_WINDOW);
    }
}
