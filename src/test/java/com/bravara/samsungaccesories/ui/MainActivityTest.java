/*
 * Robolectric tests for the main screen, run under AppTestRunner with the main looper idled after
 * every launch. setUp grants the app's permissions, allows overlays, clears sticky events and
 * Dexter's singleton, and registers the success sound with the media player shadow, so each test
 * starts from the same state. Tests read the SharedPrefHelper values the screen writes, EventBus
 * posts (the test registers itself only where events are counted), dialogs through ShadowDialog,
 * and started activities through the application shadow's queue. Billing is exercised by putting
 * FakeBilling into the activity's private billingClient field.
 */
package com.bravara.samsungaccesories.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.bravara.samsungaccesories.SharedPrefHelper;
import com.bravara.samsungaccesories.events.Binding;
import com.bravara.samsungaccesories.events.Counter;
import com.bravara.samsungaccesories.events.FlagPair;
import com.bravara.samsungaccesories.events.Marker;
import com.bravara.wristcamera.R;
import com.google.android.wearable.intent.RemoteIntent;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.bravara.samsungaccesories.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

@RunWith(AppTestRunner.class)
public class MainActivityTest {
    /**
     * Preferences are read and written through the same application context the activity uses, so
     * values set before start are what the screen loads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPrefHelper prefs = new SharedPrefHelper(app);
    /**
     * Holds every event posted on the default bus, but only after a test registers this object.
     */
    private final List<Object> events = new ArrayList<>();

    /**
     * Subscribing to Object receives every posted event type, which the tests then filter by
     * class.
     */
    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK);
        ShadowSettings.setCanDrawOverlays(true);
        EventBus.getDefault().removeAllStickyEvents();
        // Dexter keeps one request per process: each test starts without the last one's.
        Field dexter = Dexter.class.getDeclaredField("instance");
        dexter.setAccessible(true);
        dexter.set(null, null);
        // ShadowMediaPlayer needs media info for each data source it plays. This gives the
        // iap_success raw resource, addressed by its android.resource URI, a 300 ms duration so
        // the purchase success sound can play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
                + R.raw.iap_success), new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    @After
    public void tearDown() {
        // Only settingsAreSavedAndPosted registers, so an unconditional unregister would throw in
        // every other test.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * setup() takes the activity through create, start and resume, and the extra idle runs work
     * posted to the main looper during startup, such as dialogs and permission checks.
     */
    private MainActivity start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private MainActivity start() {
        return start(new Intent(app, MainActivity.class));
    }

    /**
     * The cast holds because the screen builds its dialogs with MaterialDialog; any other dialog
     * type would fail here.
     */
    private static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Pops the oldest started activity, or returns null when none is left. Tests call it once
     * after start to throw away the activity launched during startup, as the last assertion of
     * privacyPolicyAndSupportOpenTheirPages confirms.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void launcherActivityStartsAndShowsMainScreen() throws Exception {
        prefs.setHighQualPreview(true);
        prefs.setAspectRatio(0);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);

        MainActivity activity = start(launcher.setClassName(app, info.activityInfo.name));

        assertEquals(app.getString(R.string.watch_disconnected), text(activity, R.id.watchStatus));
        assertTrue(((Switch) activity.findViewById(R.id.better_preview_switch)).isChecked());
        assertFalse(((Switch) activity.findViewById(R.id.show_bounds_switch)).isChecked());
        assertEquals(0, ((Spinner) activity.findViewById(R.id.preferred_ratio)).getSelectedItemPosition());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.installForWearOs).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.upgradeContainer).getVisibility());

        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void withoutPermissionsExplainsThenAsksDexter() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        MainActivity activity = start();

        MaterialDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.permission_explanation), dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent dexter = nextStarted();
        assertEquals(DexterActivity.class.getName(), dexter.getComponent().getClassName());

        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedPermissionsAskForBatteryAndOverlay() {
        ShadowSettings.setCanDrawOverlays(false);
        start();

        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextStarted().getAction());
        MaterialDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.overlay_needed_caption), dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted().getAction());
    }

    @Test
    public void settingsAreSavedAndPosted() {
        MainActivity activity = start();
        // Registered only after start, so only events caused by the changes below are counted.
        EventBus.getDefault().register(this);

        ((Switch) activity.findViewById(R.id.better_preview_switch)).setChecked(true);
        ((Switch) activity.findViewById(R.id.show_bounds_switch)).setChecked(true);
        ((Switch) activity.findViewById(R.id.hide_thumbnail_switch)).setChecked(true);
        assertTrue(prefs.isHighQualPreview() && prefs.isShowCamBounds() && prefs.isNoThumbnail());
        // Three switches change but only two Binding posts are expected.
        assertEquals(2, events.stream().filter(e -> e instanceof Binding).count());

        // Kept so the later comparison proves that turning the old camera on opened a new dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        ((Switch) activity.findViewById(R.id.use_old_camera_switch)).setChecked(true);
        assertTrue(prefs.isUseOldCamera());
        assertEquals(app.getString(R.string.old_camera_warning_content), latestDialog().getContentView().getText().toString());
        latestDialog().dismiss();
        Dialog warning = ShadowDialog.getLatestDialog();
        ((Switch) activity.findViewById(R.id.use_old_camera_switch)).setChecked(false);
        assertFalse(prefs.isUseOldCamera());
        // Turning the old camera off shows no new dialog: the latest one is still the dismissed
        // warning.
        assertEquals(warning, ShadowDialog.getLatestDialog());
        assertTrue(before != warning);
        assertEquals(2, events.stream().filter(e -> e instanceof Marker).count());

        ((Spinner) activity.findViewById(R.id.preferred_ratio)).setSelection(0);
        // Spinner selection callbacks are posted to the main looper, so the preference and the
        // Counter event appear only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, prefs.getAspectRatio());
        assertTrue(events.get(events.size() - 1) instanceof Counter);
    }

    @Test
    public void watchStateFollowsStickyFlagPair() {
        EventBus.getDefault().postSticky(new FlagPair(true, true));
        MainActivity activity = start();
        assertEquals(app.getString(R.string.watch_connected), text(activity, R.id.watchStatus));
        assertEquals(View.GONE, activity.findViewById(R.id.installForSamsungChoice).getVisibility());

        EventBus.getDefault().post(new FlagPair(false, true));
        assertEquals(app.getString(R.string.watch_disconnected), text(activity, R.id.watchStatus));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.installForSamsungChoice).getVisibility());
    }

    @Test
    public void installOnWearOsSendsTheStorePageToTheWatch() {
        MainActivity activity = start();
        nextStarted();
        activity.findViewById(R.id.installForWearOs).performClick();

        // RemoteIntent records the intents sent to the watch; the last one must be the Play Store
        // page of this app's own package.
        List<Intent> onWatch = RemoteIntent.getStartedIntents();
        Intent sent = onWatch.get(onWatch.size() - 1);
        assertEquals("market://details?id=" + app.getPackageName(), sent.getDataString());
        assertEquals(app.getString(R.string.check_your_watch), latestDialog().getContentView().getText().toString());
    }

    @Test
    public void installOnSamsungOpensTheGearManagerOrTheStore() {
        MainActivity activity = start();
        nextStarted();
        activity.findViewById(R.id.installForSamsungChoice).performClick();
        latestDialog().getCustomView().findViewById(R.id.installFit2).performClick();
        assertEquals("gearmanager://Details?appID=YOUR_RECTANGLE_APP_ID", nextStarted().getDataString());

        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.installForSamsungChoice).performClick();
        latestDialog().getCustomView().findViewById(R.id.installGearS).performClick();
        MaterialDialog notFound = latestDialog();
        assertEquals(app.getString(R.string.gear_manager_not_found), notFound.getContentView().getText().toString());
        shadowOf(app).checkActivities(false);
        notFound.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nextStarted().getDataString().endsWith("id=com.samsung.android.app.watchmanager"));
    }

    @Test
    public void upgradeWithoutPlayStoreSaysNotSupported() {
        MainActivity activity = start();
        activity.findViewById(R.id.upgradeViaGoogle).performClick();
        assertEquals(app.getString(R.string.inapp_not_supported), latestDialog().getContentView().getText().toString());
        assertFalse(prefs.isUpgraded());
    }

    @Test
    public void purchaseFlowTurnsPremiumOnAndEmptyQueryTurnsItOff() throws Exception {
        MainActivity activity = start();
        FakeBilling billing = new FakeBilling();
        Field field = MainActivity.class.getDeclaredField("billingClient");
        field.setAccessible(true);
        field.set(activity, billing);
        prefs.setTizenNeedUpgrade(true);

        activity.findViewById(R.id.upgradeViaGoogle).performClick();
        assertEquals(1, billing.launched);
        activity.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(
                new Purchase("{\"productId\":\"fullversion\",\"purchaseToken\":\"token\",\"purchaseState\":1,\"acknowledged\":false}", "")));

        assertEquals("token", billing.acknowledged);
        assertTrue(prefs.isUpgraded());
        assertFalse(prefs.isTizenNeedUpgrade());
        assertEquals(View.GONE, activity.findViewById(R.id.upgradeContainer).getVisibility());
        assertEquals(app.getString(R.string.purchase_success), latestDialog().getContentView().getText().toString());

        MainActivity.callQueryPurchases(activity);
        assertFalse(prefs.isUpgraded());
    }

    @Test
    public void samsungUpgradeOpensTheGearManagerForTheStoredWatch() {
        prefs.setTizenDevice("rectangle");
        MainActivity activity = start();
        nextStarted();
        activity.findViewById(R.id.upgradeViaSamsung).performClick();
        assertEquals("gearmanager://Details?appID=YOUR_RECTANGLE_APP_ID", nextStarted().getDataString());
    }

    @Test
    public void deepLinksShowTheUpgradeAndRepeatOnResume() {
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("watchcamera://tizenupgrade?type=rectangle")));
        assertEquals("rectangle", prefs.getTizenDevice());
        assertTrue(prefs.isTizenNeedUpgrade());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.upgradeContainer).getVisibility());

        MainActivity wear = start(new Intent(Intent.ACTION_VIEW, Uri.parse("watchcamera://wearosupgrade")));
        assertTrue(prefs.isWearOsNeedUpgrade());
        assertEquals(View.VISIBLE, wear.findViewById(R.id.dontLikeTheApp).getVisibility());
        assertEquals(View.GONE, wear.findViewById(R.id.samsungUpgradeContainer).getVisibility());

        MainActivity again = start();
        assertEquals(View.VISIBLE, again.findViewById(R.id.dontLikeTheApp).getVisibility());
    }

    @Test
    public void promoBannerOpensAndCloses() {
        prefs.setMustShowPromo(true);
        MainActivity activity = start();
        nextStarted();
        assertEquals(View.GONE, activity.findViewById(R.id.promoBanner).getVisibility());

        activity.findViewById(R.id.promoBanner).performClick();
        assertEquals("-", nextStarted().getDataString());
        activity.findViewById(R.id.closeBannerButton).performClick();
        assertTrue(prefs.isPromoSeen("-"));
        assertFalse(prefs.isMustShowPromo());
    }

    @Test
    public void privacyPolicyAndSupportOpenTheirPages() {
        MainActivity activity = start();
        nextStarted();
        activity.findViewById(R.id.privacy_policy).performClick();
        assertTrue(nextStarted().getDataString().contains("privacy-policy"));
        activity.findViewById(R.id.sendQuestion).performClick();
        assertTrue(nextStarted().getDataString().contains("support"));
        // No third activity was started, so each click opened exactly one page.
        assertNull(nextStarted());
    }

    /** A Play Store that is ready, offers one SKU, and holds no purchase. */
    private static final class FakeBilling extends BillingClient {
        private static final BillingResult OK = BillingResult.newBuilder().setResponseCode(0).build();
        int launched;
        String acknowledged;

        @Override public boolean isReady() { return true; }
        /**
         * 2 is the billing library's connected state, matching isReady.
         */
        @Override public int getConnectionState() { return 2; }
        /**
         * The one SKU is built from JSON, whose constructor declares a checked exception; it is
         * rethrown as AssertionError so a bad fixture fails the test.
         */
        @Override public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            try {
                listener.onSkuDetailsResponse(OK, Collections.singletonList(
                        new SkuDetails("{\"productId\":\"fullversion\",\"type\":\"inapp\",\"price\":\"1\"}")));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        /**
         * Counts launches, so the test can tell the button started the flow exactly once.
         */
        @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            launched++;
            return OK;
        }
        /**
         * Stores the purchase token to prove which purchase was acknowledged, then reports success
         * so the activity goes on to mark the upgrade.
         */
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            acknowledged = params.getPurchaseToken();
            listener.onAcknowledgePurchaseResponse(OK);
        }
        /**
         * An empty purchase list is what makes callQueryPurchases turn the upgrade off.
         */
        @Override public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {
            listener.onQueryPurchasesResponse(OK, new ArrayList<>());
        }
        @Override public BillingResult isFeatureSupported(String feature) { return OK; }
        /**
         * Left as null and no-op stubs; the tested flows do not use them.
         */
        @Override public Purchase.PurchasesResult queryPurchases(String type) { return null; }
        @Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) { }
        @Override public void endConnection() { }
        @Override public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p, PriceChangeConfirmationListener l) { }
        @Override public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) { }
        @Override public void startConnection(BillingClientStateListener listener) { }
    }
}
