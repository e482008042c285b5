/*
 * Same flow as the SurfaceView preview, but the PreviewView's SurfaceProvider goes in the first
 * CameraSurface slot and is tied to onStart and onStop, so it is posted again each time the screen
 * comes back into view. A sticky Preview or a Torch event finishes the screen.
 */
package com.bravara.samsungaccesories.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.view.PreviewView;

import com.bravara.samsungaccesories.events.CameraSurface;
import com.bravara.samsungaccesories.events.Preview;
import com.bravara.samsungaccesories.events.Torch;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Phone preview for CameraXController: the PreviewView's SurfaceProvider goes to the camera in a
 * CameraSurface event while the screen is shown. Closes when the service that opened it ends.
 */
public final class PhonePreviewActivity extends AppCompatActivity {
    private PreviewView previewView;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        previewView = new PreviewView(this);
        setContentView(previewView);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // previewView is assigned in onCreate, which always runs before onStart, so it is never
        // null here.
        EventBus.getDefault().post(new CameraSurface(previewView.getSurfaceProvider(), null));
    }

    @Override
    protected void onStop() {
        // Cleared before super.onStop, so the provider is withdrawn while the view still exists.
        EventBus.getDefault().post(new CameraSurface(null, null));
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public final void onServiceDestroyed(Preview event) {
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onCameraClosed(Torch event) {
        finish();
    }
}
