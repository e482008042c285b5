/*
 * Provides a shared base for the app's main screen: subclasses fill in four hooks, and this class
 * wires the settings switches, a ratio spinner, a remote-config promo banner, upgrade prompts and
 * permission dialogs. On each start it checks runtime permissions, first showing an explanation
 * unless the core ones are already granted, and calls onPermissionsGranted only after the camera
 * size cache has loaded. Setting changes are saved through SharedPrefHelper, and most also post an
 * EventBus event. EventBus registration lasts from onResume to onPause, so sticky connection and
 * purchase events are replayed on every resume and override the disconnected default that onResume
 * draws first.
 */
package com.bravara.samsungaccesories.ui

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.annotation.UiThread
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.GravityEnum
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.StackingBehavior
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener
import com.bravara.samsungaccesories.CameraSizeCache
import com.bravara.samsungaccesories.SharedPrefHelper
import com.bravara.samsungaccesories.AppUtilsKt.createGearManagerIntent
import com.bravara.samsungaccesories.AppUtilsKt.logGenerateLead
import com.bravara.samsungaccesories.AppUtilsKt.logSawTrial
import com.bravara.samsungaccesories.AppUtilsKt.logUpgradeOnSamsung
import com.bravara.samsungaccesories.events.Binding
import com.bravara.samsungaccesories.events.Counter
import com.bravara.samsungaccesories.events.Exposure
import com.bravara.samsungaccesories.events.FlagPair
import com.bravara.samsungaccesories.events.Lifecycle
import com.bravara.samsungaccesories.events.Marker
import com.bravara.wristcamera.R
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Subclasses must supply the four abstract hooks. Every lazy view below is looked up with
 * findViewById on the content set in onCreate, so none may be touched before setContentView has
 * run.
 */
abstract class BaseCameraActivity : AppCompatActivity() {

    /** Lazy-loaded main container. */
    val mainContainer by lazy { findViewById<ScrollView>(R.id.mainContainer) }

    /** Lazy-loaded promo banner. */
    val promoBanner by lazy { findViewById<ImageView>(R.id.promoBanner) }

    /** Lazy-loaded close banner button. */
    val closeBannerButton by lazy { findViewById<ImageView>(R.id.closeBannerButton) }

    /** Lazy-loaded watch status picture. */
    val watchPicture by lazy { findViewById<ImageView>(R.id.watchPicture) }

    /** Lazy-loaded watch status text. */
    val watchStatus by lazy { findViewById<TextView>(R.id.watchStatus) }

    /** Lazy-loaded premium status text. */
    val premiumStatus by lazy { findViewById<TextView>(R.id.premiumStatus) }

    /** Lazy-loaded privacy policy text. */
    val privacyPolicy by lazy { findViewById<TextView>(R.id.privacy_policy) }

    /** Lazy-loaded support button. */
    val sendQuestion by lazy { findViewById<Button>(R.id.sendQuestion) }

    /** Lazy-loaded progress bar. */
    private val progressBar by lazy { findViewById<ProgressBar>(R.id.progress) }

    private val ratiosCaption by lazy { findViewById<TextView>(R.id.preferred_ratio_caption) }

    /** Lazy-loaded picture preferred ratio selection. */
    val ratios by lazy { findViewById<Spinner>(R.id.preferred_ratio) }

    /** Lazy-loaded better preview picture switch. */
    val betterPreview by lazy { findViewById<Switch>(R.id.better_preview_switch) }

    /** Lazy-loaded show cam bounds picture switch. */
    val showCamBounds by lazy { findViewById<Switch>(R.id.show_bounds_switch) }

    /** Lazy-loaded hide thumbnail switch. */
    val hideThumbnail by lazy { findViewById<Switch>(R.id.hide_thumbnail_switch) }

    /** Lazy-loaded old camera switch. */
    val oldCamera by lazy { findViewById<Switch>(R.id.use_old_camera_switch) }

    /** Lazy-loaded upgrade title. */
    val upgradeCaption by lazy { findViewById<TextView>(R.id.upgradeCaption) }

    /**
     * Its visibility changes together with upgradeCaption in the reveal, hide and premium paths.
     */
    val upgradeLayout by lazy { findViewById<LinearLayout>(R.id.upgradeContainer) }

    /** Lazy-loaded button to upgrade via Samsung. */
    val fixIt by lazy { findViewById<Button>(R.id.upgradeViaSamsung) }

    /** Lazy-loaded upgrade icon. */
    val samsung by lazy { findViewById<ImageView>(R.id.upgradeSamsungIcon) }

    /** Lazy-loaded get app title */
    val getAppCaption by lazy { findViewById<TextView>(R.id.download_app_caption) }

    /** Preference loader */
    protected val sharedPreference by lazy { SharedPrefHelper(this@BaseCameraActivity) }

    /** Remote config loader. */
    protected val remoteConfig: FirebaseRemoteConfig by lazy(RemoteConfigFactory)

    /**
     * Created on first access and released in onDestroy.
     */
    protected val successSound by lazy { MediaPlayer.create(this@BaseCameraActivity, R.raw.iap_success) }

    /**
     * Called after the base class has updated the watch picture and status texts, so overrides can
     * change further views on top of that.
     */
    abstract fun onConnectedState()
    abstract fun onDisconnectedState()

    /**
     * Called only from the Dexter listener, once every requested permission is granted and after
     * CameraSizeCache has loaded.
     */
    abstract fun onPermissionsGranted()

    /**
     * Called at the start of revealMainContentOnUiThread, before the upgrade views become visible.
     */
    abstract fun onContentShown()

    @UiThread
    private fun showDisconnectedState() {
        // The picture is dimmed to 0.4 alpha while no watch is connected; showConnectedState
        // restores it to 1.0.
        watchPicture.alpha = 0.4f
        watchStatus.setText(R.string.watch_disconnected)
        premiumStatus.text = ""
        getAppCaption.visibility = View.VISIBLE

        // The subclass hook runs last, so it sees the base views already in the disconnected
        // state.
        onDisconnectedState()
    }

    @UiThread
    private fun showConnectedState() {
        watchPicture.alpha = 1.0f
        watchStatus.setText(R.string.watch_connected)
        premiumStatus.setText(R.string.premium_active)
        getAppCaption.visibility = View.GONE

        onConnectedState()
    }

    @UiThread
    private fun revealMainContentOnUiThread() {
        onContentShown()

        // The upgrade views are shown first and the screen then scrolls to 0,0, so the top of the
        // content is in view after it appears.
        upgradeCaption.visibility = View.VISIBLE
        upgradeLayout.visibility = View.VISIBLE
        mainContainer.smoothScrollTo(0, 0)
    }

    @UiThread
    private fun hideMainContentOnUiThread() {
        upgradeCaption.visibility = View.GONE
        upgradeLayout.visibility = View.GONE
    }

    /**
     * Shows the banner only while the current promo id is unseen and the must-show flag is set; a
     * promo_banner value of "-" skips loading. Visibility changes only when the image loads, so a
     * failed load leaves both views as they were. Example: if promo_id "a" is already marked seen,
     * both views are hidden even when must-show is true.
     */
    private fun refreshPromo() {
        val thisPromoId = remoteConfig.getString("promo_id")
        val bannerUrl = remoteConfig.getString("promo_banner")

        if (!sharedPreference.isPromoSeen(thisPromoId) && sharedPreference.isMustShowPromo()) {
            if (bannerUrl != "-") {
                Picasso.with(this).load(bannerUrl).into(promoBanner, object : Callback {

                    override fun onError() {
                    }

                    override fun onSuccess() {
                        promoBanner.visibility = View.VISIBLE
                        closeBannerButton.visibility = View.VISIBLE
                    }
                })
            }
        } else {
            // If either condition fails, the banner and its close button are both hidden.
            promoBanner.visibility = View.GONE
            closeBannerButton.visibility = View.GONE
        }
    }

    /**
     * Opens whatever URL remote config holds under promo_url.
     */
    private fun openPromoLink() {
        val promoUrl = remoteConfig.getString("promo_url")
        openUrl(promoUrl)
    }

    fun openPrivacyPolicy() {
        // If no app can handle the link, startActivity throws ActivityNotFoundException; it is
        // recorded rather than crashing.
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://studio.example/wrist-camera-privacy-policy/")
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Opens any URL in an external viewer. A missing handler is logged to Crashlytics instead of
     * propagating.
     */
    fun openUrl(promoUrl: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(promoUrl)
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Hides the upgrade views and switches the title only when upgraded. Nothing here shows them
     * again, so a user who has not upgraded keeps the current visibility.
     */
    protected fun applyPremiumState() {
        if (sharedPreference.isUpgraded()) {
            upgradeCaption.visibility = View.GONE
            upgradeLayout.visibility = View.GONE

            setTitle(getString(R.string.app_name_premium))
        }
    }

    /**
     * Runs one Dexter check for seven permissions and acts on the combined report. A full grant
     * loads camera sizes and calls onPermissionsGranted. A permanent denial shows a dialog that
     * closes the activity when dismissed. Any other denial shows an explanation that cannot be
     * cancelled, and its positive button calls this method again, so the user loops until they
     * grant or exit.
     */
    protected fun requestRuntimePermissions() {
        val aktifitas = this@BaseCameraActivity
        val multiPermListener = object : BaseMultiplePermissionsListener() {

            override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                val areAllPermissionsGranted = report.areAllPermissionsGranted()
                try {
                    if (areAllPermissionsGranted) {
                        // The cache loads before the subclass hook, so onPermissionsGranted can
                        // rely on camera sizes.
                        CameraSizeCache.instance.load(aktifitas)
                        onPermissionsGranted()
                    } else if (report.isAnyPermissionPermanentlyDenied) {
                        // Permanently denied permissions cannot be asked for again from here, so
                        // any dismissal, including back, ends the activity.
                        MaterialDialog.Builder(aktifitas)
                            .title(R.string.permission_title)
                            .content(R.string.permission_need_reinstall)
                            .positiveText(R.string.exit_app)
                            .dismissListener {
                                try {
                                    aktifitas.finish()
                                } catch (e: Exception) {
                                    // ignored.
                                }
                            }.show()

                    } else {
                        // cancelable(false) forces an explicit choice between asking again and
                        // exiting.
                        MaterialDialog.Builder(aktifitas)
                            .title(R.string.permission_title)
                            .content(R.string.permission_explanation)
                            .cancelable(false)
                            .positiveText(R.string.enable_permission)
                            .negativeText(R.string.exit_app)
                            .onPositive { _, _ ->
                                aktifitas.requestRuntimePermissions()
                            }.onNegative { _, _ ->
                                try {
                                    aktifitas.finish()
                                } catch (e: Exception) {
                                    // ignored.
                                }
                            }.show()
                    }
                } catch (e: Exception) {
                    // Any exception from the cache load, the subclass hook or the dialogs is
                    // recorded rather than crashing the listener.
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        }

        Dexter.withActivity(this)
            .withPermissions(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WAKE_LOCK
            )
            .withListener(multiPermListener)
            .check()
    }

    @SuppressLint("QueryPermissionsNeeded")
    protected fun openSupportPage() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://studio-support.example/help")))
    }

    @TargetApi(Build.VERSION_CODES.Q)
    fun checkOverlayPermission() {
        // The runtime SDK check keeps Settings.canDrawOverlays from being called on older
        // releases, despite the annotation. If the permission is already granted, nothing is
        // shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(this)) {
            // The dialog can be cancelled; only its OK button opens the system overlay settings
            // screen for this package, with request code 0.
            MaterialDialog.Builder(this)
                .title(R.string.overlay_needed)
                .content(R.string.overlay_needed_caption)
                .cancelable(true)
                .stackingBehavior(StackingBehavior.ALWAYS)
                .positiveText(R.string.oke)
                .onPositive { _, _ ->
                    startActivityForResult(
                        Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:$packageName")
                        ), 0
                    )
                }.show()

        }
    }

    /**
     * Asks the system to exempt the app from battery optimization, but only on M and later, only
     * while the stored flag is set, and only if the exemption is not already held. If the request
     * cannot start, the flag is cleared so later calls stop asking.
     */
    fun requestIgnoreBatteryOptimizations() {
        val pm = this.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (sharedPreference.isNoOptimisation() && !pm.isIgnoringBatteryOptimizations(packageName)) {
                val intent = Intent()
                intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                intent.data = Uri.parse("package:$packageName")
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    sharedPreference.setNoOptimisation(false)
                }
            }
        }
    }

    /**
     * The UI work is queued on the main thread, while logSawTrial runs at once on the caller's
     * thread, so the log can come before the views change.
     */
    fun revealMainContent() {
        runOnUiThread {
            revealMainContentOnUiThread()
        }
        logSawTrial(this)
    }

    /**
     * Can be called from any thread; the view changes are queued through runOnUiThread.
     */
    fun hideMainContent() {
        runOnUiThread {
            hideMainContentOnUiThread()
        }
    }

    /**
     * reset defaults to false and is passed, with deviceType, to createGearManagerIntent. If
     * nothing can handle the intent, a notice dialog appears, and dismissing it by button or back
     * opens the store page.
     */
    fun tryToOpenGearManager(deviceType: String, reset: Boolean = false) {
        try {
            val appIntent = createGearManagerIntent(this, deviceType, reset)
            startActivity(appIntent)
        } catch (notFoundEx: ActivityNotFoundException) {
            MaterialDialog.Builder(this)
                .content(R.string.gear_manager_not_found)
                .positiveText(R.string.ok)
                .stackingBehavior(StackingBehavior.ALWAYS)
                .buttonsGravity(GravityEnum.CENTER)
                .dismissListener {
                    openPlayStore()
                }.show()
        }
    }

    @SuppressLint("QueryPermissionsNeeded")
    private fun openPlayStore() {
        try {
            val playStoreIntent = Intent(Intent.ACTION_VIEW)
            playStoreIntent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.samsung.android.app.watchmanager")
            startActivity(playStoreIntent)
        } catch (e: ActivityNotFoundException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only results with request code 4452 on M and later are handled. The phone-review flag is
        // cleared once overlay permission is granted; otherwise it stays set.
        if (requestCode == 4452 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (sharedPreference.isRequestPhoneReview() && Settings.canDrawOverlays(this)) {
                sharedPreference.setRequestPhoneReview(false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must come before every listener setup below, because each lazy view is looked up in
        // this layout.
        setContentView(R.layout.activity_main)

        sendQuestion.setOnClickListener {
            openSupportPage()
        }

        promoBanner.setOnClickListener {
            logGenerateLead(this)
            openPromoLink()
        }

        // Marking the promo seen and clearing must-show keeps it hidden on later resumes, since
        // onResume refreshes only while must-show is set.
        closeBannerButton.setOnClickListener {
            val promoId = remoteConfig.getString("promo_id")
            promoBanner.visibility = View.GONE
            closeBannerButton.visibility = View.GONE
            sharedPreference.markPromoSeen(promoId)
            sharedPreference.setMustShowPromo(false)
        }

        privacyPolicy.setOnClickListener {
            openPrivacyPolicy()
        }

        // Each switch gets its stored value before its listener is attached, so the initial
        // assignment triggers no save or event.
        betterPreview.apply {
            isChecked = sharedPreference.isHighQualPreview()
            setOnCheckedChangeListener { _, isChecked ->
                sharedPreference.setHighQualPreview(isChecked)
                // Changes to preview quality and bounds post a Binding event; the thumbnail switch
                // only saves.
                EventBus.getDefault().post(Binding())
            }
        }

        showCamBounds.apply {
            isChecked = sharedPreference.isShowCamBounds()
            setOnCheckedChangeListener { _, isChecked ->
                sharedPreference.setShowCamBounds(isChecked)
                EventBus.getDefault().post(Binding())
            }
        }

        hideThumbnail.apply {
            isChecked = sharedPreference.isNoThumbnail()
            setOnCheckedChangeListener { _, isChecked ->
                sharedPreference.setNoThumbnail(isChecked)
            }
        }

        oldCamera.apply {
            isChecked = sharedPreference.isUseOldCamera()
            // Called with the stored value, so the warning stays hidden on startup and the
            // preference is rewritten unchanged, though a Marker event is still posted.
            applyOldCameraSetting(isChecked)
            setOnCheckedChangeListener { _, isChecked -> applyOldCameraSetting(isChecked) }
        }

        fixIt.setOnClickListener { openWatchManager() }
        samsung.setOnClickListener { openWatchManager() }

        applyPremiumState()
        // The spinner selection is restored last, after the premium state is applied.
        setupRatioSpinner()
    }

    /**
     * Warns only when the switch goes from off to on: with stored false and isChecked true, the
     * dialog shows; turning off or re-applying the stored value shows nothing. In every case the
     * value is then saved and a Marker event posted.
     */
    private fun applyOldCameraSetting(isChecked: Boolean) {
        if (isChecked != sharedPreference.isUseOldCamera() && isChecked) {
            MaterialDialog.Builder(this)
                .title(R.string.old_camera_warning_title)
                .content(R.string.old_camera_warning_content)
                .cancelable(true)
                .stackingBehavior(StackingBehavior.ALWAYS)
                .positiveText(R.string.oke)
                .show()
        }

        sharedPreference.setUseOldCamera(isChecked)
        EventBus.getDefault().post(Marker())
    }

    private fun openWatchManager() {
        // With no stored device type nothing is opened, yet the upgrade tap is still logged.
        sharedPreference.getTizenDevice()?.run {
            tryToOpenGearManager(this)
        }
        logUpgradeOnSamsung(this@BaseCameraActivity)
    }

    /**
     * The stored index is set before the listener exists, and the equality check stops a later
     * callback for the same position from saving or posting again. Example: with 2 stored, a
     * callback with 2 does nothing; if the user picks 0, 0 is saved and Counter(0) is posted.
     */
    private fun setupRatioSpinner() {
        ratios.setSelection(sharedPreference.getAspectRatio())

        ratios.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, postition: Int, id: Long) {
                if (sharedPreference.getAspectRatio() != postition) {
                    sharedPreference.setAspectRatio(postition)
                    EventBus.getDefault().post(Counter(postition))
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // A failure to release the player is recorded, not rethrown.
            successSound.release()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    override fun onPause() {
        // This pairs with the register call in onResume, so events are delivered only while the
        // activity is resumed.
        EventBus.getDefault().unregister(this)
        super.onPause()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPromoOffered(event: Lifecycle) {
        refreshPromo()
    }

    override fun onResume() {
        super.onResume()
        // The disconnected state is drawn first; registering right after replays the sticky
        // FlagPair event, if there is one, which can switch to the connected state.
        showDisconnectedState()

        EventBus.getDefault().register(this)

        // On resume the promo is refreshed only while must-show is set.
        if (sharedPreference.isMustShowPromo()) {
            refreshPromo()
        }
    }

    /**
     * Runs on every start. If the camera, both storage and the audio permissions are already
     * granted, it goes straight to the Dexter check, which also covers bluetooth and wake lock.
     * Otherwise it shows the explanation dialog first, and only its positive button starts the
     * request.
     */
    override fun onStart() {
        super.onStart()
        val permissionCheck: Int = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        val storageRcheck: Int = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        val storageWcheck: Int = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val recordPermission: Int = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)

        if (permissionCheck == PackageManager.PERMISSION_GRANTED
            && storageRcheck == PackageManager.PERMISSION_GRANTED
            && storageWcheck == PackageManager.PERMISSION_GRANTED
            && recordPermission == PackageManager.PERMISSION_GRANTED) {
            requestRuntimePermissions()
        } else {
            // Explain why the permissions are needed before asking for them
            val aktifitas = this@BaseCameraActivity
            MaterialDialog.Builder(aktifitas)
                .title(R.string.permission_title)
                .content(R.string.permission_explanation)
                .cancelable(false)
                .positiveText(R.string.enable_permission)
                .negativeText(R.string.exit_app)
                .onPositive { _, _ ->
                    aktifitas.requestRuntimePermissions()
                }.onNegative { _, _ ->
                    try {
                        aktifitas.finish()
                    } catch (e: Exception) {
                        // ignored.
                    }
                }.show()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onTizenAppPurchased(event: Exposure) {
        hideMainContent()
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onWatchConnectedEvent(event: FlagPair) {
        if (event.getEnabled()) {
            showConnectedState()
        } else {
            showDisconnectedState()
        }
    }
}
