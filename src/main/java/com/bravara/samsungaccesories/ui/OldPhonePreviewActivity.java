/*
 * Hands a plain SurfaceView to the camera through EventBus: the holder goes in the second slot of
 * CameraSurface with the first slot null, and an event with both slots null withdraws it. The
 * screen finishes on a sticky Preview event or on a Torch event, whichever comes first.
 */
package com.bravara.samsungaccesories.ui;

import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravara.samsungaccesories.events.CameraSurface;
import com.bravara.samsungaccesories.events.Preview;
import com.bravara.samsungaccesories.events.Torch;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Phone preview for the legacy camera: the SurfaceView's holder goes to CameraController in a
 * CameraSurface event while the surface exists. Closes when the service that opened it ends.
 */
public final class OldPhonePreviewActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        SurfaceView surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
        surfaceView.getHolder().addCallback(this);
        // Registering delivers any Preview already posted as sticky at once, so a screen opened
        // after its service ended finishes straight away.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        EventBus.getDefault().post(new CameraSurface(null, holder));
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Both slots null withdraw the holder posted in surfaceCreated, so each created surface is
        // matched by one clearing event.
        EventBus.getDefault().post(new CameraSurface(null, null));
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
