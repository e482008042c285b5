package com.bravara.samsungaccesories.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bravara.samsungaccesories.events.Analyzer;
import com.bravara.samsungaccesories.events.Capture;
import com.bravara.samsungaccesories.events.Preview;
import com.bravara.samsungaccesories.events.Torch;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Opened by AppUtilsKt.launchPowerUp from API 29 so the app is in front while a watch service
 * starts the camera. Has no UI of its own.
 */
public final class PowerUpActivity extends AppCompatActivity {
    /**
     * Posted once per screen, so a return from the background does not start a second camera.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new Analyzer());
    }

    /**
     * The service takes Capture as the screen closing and ends its session.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().post(new Capture());
        super.onDestroy();
    }

    /**
     * Preview is sticky, so a service that ended before this screen registered still closes it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public final void onServiceEnded(Preview event) {
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onCameraClosed(Torch event) {
        finish();
    }
}
