/*
 * Shows a full-screen splash and, 2000 ms after each resume, opens MainActivity if the camera
 * permission is granted, or PermissionsActivity if it is not. Both launches use NEW_TASK and
 * CLEAR_TASK, so the splash does not remain in the back stack. The delay is posted in onResume and
 * cancelled in onPause.
 */
package com.velbelix.lowlightvision;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class SplashActivity extends AppCompatActivity {
    /**
     * Created as the activity is constructed on the main thread, so the delayed launch runs on the
     * main looper.
     */
    private final Handler handler = new Handler();

    private void launchNextScreen() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Intent intentMain = new Intent(this, MainActivity.class);
            // Clearing the task removes the splash, so pressing back from the next screen does not
            // return here.
            intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intentMain);
            return;
        }
        Intent intentPermissions = new Intent(this, PermissionsActivity.class);
        intentPermissions.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intentPermissions);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The next screen opens 2000 ms after every resume; leaving within that time cancels the
        // launch.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                launchNextScreen();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }, 2000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A null token removes every pending callback, which cancels the delayed launch when the
        // screen is left early.
        handler.removeCallbacksAndMessages(null);
    }
}
