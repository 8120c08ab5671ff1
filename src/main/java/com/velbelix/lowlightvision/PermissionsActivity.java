/*
 * Gates the app on the camera permission. Each resume checks CAMERA: when it is granted,
 * proceedToMain reloads GalleryStore, opens MainActivity once and finishes this screen; otherwise
 * the system prompt is requested once per instance. A refusal shows the info layout, whose button
 * opens this app's settings page, and coming back from settings runs the check in onResume again.
 */
package com.velbelix.lowlightvision;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velbelix.lowlightvision.util.GalleryStore;

public class PermissionsActivity extends AppCompatActivity {

    /**
     * Never reset, so after one refusal the prompt is not shown again and the settings path is
     * used instead.
     */
    private boolean permissionRequested = false;
    /**
     * Keeps proceedToMain from starting MainActivity twice if both the permission result and
     * onResume report a grant.
     */
    private boolean navigated = false;
    private View infoLayout;

    private void proceedToMain() {
        if (!navigated) {
            navigated = true;
            // Reloads the store so MainActivity starts with the files present at this point.
            GalleryStore.getInstance().reload();
            startActivity(new Intent(PermissionsActivity.this, MainActivity.class));
            finish();
        }
    }

    /**
     * Opens the system details page for this package, where the user can grant the camera
     * permission by hand.
     */
    public void btnTurnOn_Click(View v) {
        //user or system has denied camera, open settings
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        infoLayout = findViewById(R.id.layInfo);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (requestCode == 100) {
            // An empty result array, as on a cancelled request, counts as a refusal.
            boolean granted = grantResults.length > 0;
            // A single entry that is not granted makes the whole request count as refused.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            if (granted) {
                // permission was granted, yay!
                proceedToMain();
            } else {
                // permission denied, boo
                infoLayout.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            proceedToMain();
        } else if (!permissionRequested) {
            //request
            permissionRequested = true;
            //permission request block
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 100);
        }
    }
}
