/*
 * Runs the watch-app install and upgrade screen, with Google Play Billing behind the upgrade.
 * onCreate wires the buttons, builds the billing client and handles any deep link; once the
 * connection is set up, the full-version SKU details and existing purchases are queried. An
 * upgrade click shows a discount offer or starts the purchase flow with the first cached SKU.
 * Purchase results from either path go through handlePurchase, which acknowledges them and records
 * premium state in the shared preference. Deep links and onResume read the same preference flags
 * to decide which upgrade UI to show.
 */
package com.bravara.samsungaccesories.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.bravara.samsungaccesories.AppUtilsKt;
import com.bravara.wristcamera.R;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;
import com.google.android.wearable.intent.RemoteIntent;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.IntRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/** @noinspection Convert2Lambda, FieldCanBeLocal */
public final class MainActivity
    extends BaseCameraActivity
    implements PurchasesUpdatedListener {

  private static final String TAG = "MainActivity";
  /**
   * Product id queried for the purchase flow and for the prefetch after connecting.
   */
  private static final String TYPE_FULL_VERSION = "fullversion";
  /**
   * Only checked against a completed purchase's SKUs to tell whether the discounted product was
   * bought.
   */
  private static final String TYPE_FULL_VERION_DISCOUNTED = "fullversiondisc";
  /**
   * Shown as-is, struck through, in the discount offer dialog.
   */
  private String normalPrice = "";
  private String discountedPrice = "";
  /**
   * startUpgradeFlow offers a discount only when this is at least 10, and the offer dialog formats
   * it into its rate text.
   */
  private int discountRate;
  /**
   * Set when the user starts an upgrade here, so the success sound and dialog play only for
   * purchases made from this screen and not for ones restored by a query.
   */
  private boolean purchaseRequested;

  /**
   * Null before onCreate builds it and after onDestroy, so most uses check for null first.
   */
  private BillingClient billingClient;
  /**
   * Latest SKU query result; launchPurchaseFlow buys its first element.
   */
  private List<? extends SkuDetails> skuDetailsList;

  /**
   * Button for installing on Samsung watches.
   */
  private final Lazy samsungChoiceButtonDelegate = LazyKt.lazy(new Function0<Button>() {
    @Override
    public Button invoke() {
      // findViewById runs on the first getValue and the result is cached, so the first access must
      // come after the layout is set or null stays cached.
      return (Button) MainActivity.this.findViewById(R.id.installForSamsungChoice);
    }
  });

  /**
   * Button for installing on Wear OS watches.
   */
  private final Lazy wearOsButtonDelegate = LazyKt.lazy(new Function0<Button>() {
    @Override
    public Button invoke() {
      return (Button) MainActivity.this.findViewById(R.id.installForWearOs);
    }
  });

  /**
   * Same lazy, cached lookup as the install buttons, here for the uninstall prompt button.
   */
  private final Lazy dontLikeButtonDelegate = LazyKt.lazy(new Function0<Button>() {
    @Override
    public Button invoke() {
      return (Button) MainActivity.this.findViewById(R.id.dontLikeTheApp);
    }
  });

  private final Lazy upgradeGoogleButtonDelegate = LazyKt.lazy(new Function0<Button>() {
    @Override
    public Button invoke() {
      return (Button) MainActivity.this.findViewById(R.id.upgradeViaGoogle);
    }
  });

  private final Lazy upgradeGoogleIconDelegate = LazyKt.lazy(new Function0<ImageView>() {
    @Override
    public ImageView invoke() {
      return (ImageView) MainActivity.this.findViewById(R.id.upgradeGoogleIcon);
    }
  });

  private final Lazy samsungUpgradeContainerDelegate = LazyKt.lazy(new Function0<LinearLayout>() {
    @Override
    public LinearLayout invoke() {
      return (LinearLayout) MainActivity.this.findViewById(R.id.samsungUpgradeContainer);
    }
  });

  /**
   * Registers this activity as the purchases listener, so purchase flow results arrive in
   * onPurchasesUpdated.
   */
  private final void initBillingClient() {
    BillingClient.Builder builder = BillingClient.newBuilder(this);
    builder.setListener(this);
    // The billing library requires pending purchases to be enabled before build.
    builder.enablePendingPurchases();
    billingClient = builder.build();
    connectBillingClient();
  }

  /**
   * Doubles as a user prompt: if the client is null or not connected it shows the not-supported
   * dialog before returning false.
   */
  public final boolean isBillingReady() {
    boolean isBillingReady = billingClient != null && billingClient.isReady();
    if (!isBillingReady) {
      MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
      dialogBuilder.content(R.string.inapp_not_supported);
      dialogBuilder.positiveText(R.string.ok);
      dialogBuilder.stackingBehavior(StackingBehavior.ALWAYS);
      dialogBuilder.buttonsGravity(GravityEnum.CENTER);
      dialogBuilder.show();
    }
    return isBillingReady;
  }

  /**
   * Each getter casts the cached lazy value to its view type.
   */
  private final Button getSamsungChoiceButton() {
    return (Button) samsungChoiceButtonDelegate.getValue();
  }

  private final Button getWearOsButton() {
    return (Button) wearOsButtonDelegate.getValue();
  }

  private final Button getDontLikeButton() {
    return (Button) dontLikeButtonDelegate.getValue();
  }

  private final Button getUpgradeGoogleButton() {
    return (Button) upgradeGoogleButtonDelegate.getValue();
  }

  private final ImageView getUpgradeGoogleIcon() {
    return (ImageView) upgradeGoogleIconDelegate.getValue();
  }

  private final LinearLayout getSamsungUpgradeContainer() {
    return (LinearLayout) samsungUpgradeContainerDelegate.getValue();
  }

  /**
   * Static click targets that take the activity explicitly; the lambdas in onCreate forward to
   * them.
   */
  private static final void onWearOsInstallClicked(MainActivity activity, View it) {
    activity.showMarketDialog(R.string.check_your_watch);
  }

  private static final void onSamsungInstallClicked(MainActivity activity, View it) {
    activity.onSamsungInstallRequested();
  }

  /**
   * Sends the user to the app's store page on the watch and also logs the event.
   */
  private static final void onDontLikeClicked(MainActivity activity, View it) {
    activity.showMarketDialog(R.string.check_your_watch_uninstall);
    AppUtilsKt.logDontLikeApp(activity);
  }

  private static final void onUpgradeViaGoogleClicked(MainActivity activity, View it) {
    activity.startUpgradeFlow();
  }

  private static final void onUpgradeGoogleIconClicked(MainActivity activity, View it) {
    activity.startUpgradeFlow();
  }

  /**
   * Opens this package's Play Store page on the paired watch through RemoteIntent, then shows a
   * dialog with the given message.
   */
  private final void showMarketDialog(int message) {
    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
    marketIntent.addCategory(Intent.CATEGORY_BROWSABLE);
    marketIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
    RemoteIntent.startRemoteActivity(this, marketIntent, null);
    MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
    dialogBuilder.content(message);
    dialogBuilder.positiveText(R.string.ok);
    dialogBuilder.stackingBehavior(StackingBehavior.ALWAYS);
    dialogBuilder.buttonsGravity(GravityEnum.CENTER);
    // Cancelling the dialog with back or an outside touch sends the store page to the watch a
    // second time; pressing OK does not.
    dialogBuilder.cancelListener((di) -> openMarketIntent(this, marketIntent, di));
    dialogBuilder.show();
  }

  private static final void openMarketIntent(MainActivity activity, Intent marketIntent, DialogInterface di) {
    RemoteIntent.startRemoteActivity(activity, marketIntent, null);
  }

  @Override
  public void onContentShown() {
    // On non-Samsung devices the Samsung upgrade options are hidden and the caption switches to
    // the Wear OS text.
    if (!AppUtilsKt.isSamsungDevice()) {
      getSamsungUpgradeContainer().setVisibility(View.GONE);
      getUpgradeCaption().setText(getString(R.string.upgrade_choice_wearos));
    }
  }

  /**
   * Both SKU fields only alias the constants above.
   */
  private final String fullVersionSku = TYPE_FULL_VERSION;
  private final String discountSku = TYPE_FULL_VERION_DISCOUNTED;

  /**
   * Order matters: listeners are attached before billing starts, and the deep link is handled last
   * so its UI changes win over applyPremiumState.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWearOsButton().setOnClickListener((v) -> onWearOsInstallClicked(this, v));
    getSamsungChoiceButton().setOnClickListener((v) -> onSamsungInstallClicked(this, v));
    getDontLikeButton().setOnClickListener((v) -> onDontLikeClicked(this, v));
    getUpgradeGoogleButton().setOnClickListener((v) -> onUpgradeViaGoogleClicked(this, v));
    getUpgradeGoogleIcon().setOnClickListener((v) -> onUpgradeGoogleIconClicked(this, v));
    // The connection is asynchronous; SKU and purchase queries run from its setup callback, not
    // here.
    initBillingClient();
    applyPremiumState();
    Intent intent = getIntent();
    handleDeepLink(intent);
  }

  /**
   * Clearing the field makes later connect, query and acknowledge calls, which check for null, do
   * nothing after destruction.
   */
  private final void disconnectBillingClient() {
    if (billingClient != null) {
      billingClient.endConnection();
    }
    billingClient = null;
  }

  @Override
  protected void onDestroy() {
    disconnectBillingClient();
    super.onDestroy();
  }

  /**
   * While a watch is connected the install buttons are hidden; onDisconnectedState shows them
   * again.
   */
  @Override
  public void onConnectedState() {
    getSamsungChoiceButton().setVisibility(View.GONE);
    getWearOsButton().setVisibility(View.GONE);
  }

  @Override
  public void onDisconnectedState() {
    getSamsungChoiceButton().setVisibility(View.VISIBLE);
    getWearOsButton().setVisibility(View.VISIBLE);
  }

  public static final void callConnectBillingClient(MainActivity activity) {
    activity.connectBillingClient();
  }

  /**
   * Does nothing when billingClient is null, which also ends the reconnect loop after onDestroy.
   */
  private final void connectBillingClient() {
    if (billingClient != null) {
      billingClient.startConnection(new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult result) {
          // Only an OK setup triggers the SKU prefetch and purchase query; any other code ends
          // here with no retry.
          if (result.getResponseCode() == BillingResponseCode.OK) {
            Log.d("MainActivity", "Billing is now ready...");
            MainActivity.callQuerySkuDetails(MainActivity.this);
            MainActivity.callQueryPurchases(MainActivity.this);
          }
        }

        @Override
        public void onBillingServiceDisconnected() {
          // Retries every 2 seconds by blocking the callback's thread in sleep, then reconnecting
          // through the static helper.
          try {
            Log.e("MainActivity", "Billing failed, need to retry");
            Thread.sleep(2000L);
            MainActivity.callConnectBillingClient(MainActivity.this);
          } catch (InterruptedException e) {
            // Sneaks the checked InterruptedException out unwrapped, since
            // onBillingServiceDisconnected cannot declare it.
            throw rethrow(e);
          }
        }

        // Rethrows a checked exception without wrapping it
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
          // T is inferred as an unchecked type at the call site, so the cast lets any Throwable
          // escape; the declared return type only lets the caller write throw.
          throw (T) thrown;
        }
      });
    }
  }

  /**
   * Requires a non-empty cached SKU list, throwing IllegalStateException otherwise; billingClient
   * is used without a null check.
   */
  private final void launchPurchaseFlow() {
    if (skuDetailsList == null || skuDetailsList.size() == 0) {
      throw new IllegalStateException("SKUs list is empty, investigate it!");
    }
    BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
    // Only the first SKU is bought; each query asks for a single SKU, so the list holds at most
    // that one.
    builder.setSkuDetails((SkuDetails)skuDetailsList.get(0));
    BillingFlowParams flowParams = builder.build();
    billingClient.launchBillingFlow(this, flowParams);
  }

  private final void onSamsungInstallRequested() {
    showSamsungDownloadsDialog();
  }

  /**
   * Picks between the discount offer and the full-price flow from the saved click counter. With
   * discountRate 20: counter 2 shows the last-deal offer, counter 1 a normal offer, and counter 3
   * launches full price. Counter 0 shows an offer only when the Wear OS upgrade flag widens the
   * range to 0..2. With discountRate below 10, full price is always launched.
   */
  private final void startUpgradeFlow() {
    if (!isBillingReady()) return;
    // Set before any async work, so a purchase completing later still counts as user-requested.
    purchaseRequested = true;
    int playsLeft = getSharedPreference().getGoogleUpgradeClick();
    IntRange downRange = new IntRange(1, 2);
    if (getSharedPreference().isWearOsNeedUpgrade()) {
      downRange = new IntRange(0, 2);
    }
    if (discountRate >= 10) {
      if (downRange.getFirst() <= playsLeft && playsLeft <= downRange.getLast()) {
        showDiscountOffer(playsLeft == 2);
      } else {
        querySkuAndLaunchFlow(fullVersionSku);
      }
    } else {
      querySkuAndLaunchFlow(fullVersionSku);
    }
    // Logged on every click that passes the readiness check, whichever branch ran.
    AppUtilsKt.logUpgradeOnGoogle(this);
  }

  @Override
  public void onPermissionsGranted() {
    requestIgnoreBatteryOptimizations();
    checkOverlayPermission();
  }

  /**
   * Uses the URI host as a command. A tizenupgrade link stores the optional type as the device
   * kind, sets the Tizen flag and reveals content. A wearosupgrade link sets the Wear OS flag and
   * shows its UI. Intents without data or with another host are ignored.
   */
  private final void handleDeepLink(Intent intent) {
    Uri uri = intent.getData();
    if (uri != null) {
      String host = uri.getHost();
      String type = uri.getQueryParameter("type");
      if ("tizenupgrade".equals(host)) {
        if (type != null) getSharedPreference().setTizenDevice(type);
        getSharedPreference().setTizenNeedUpgrade(true);
        revealMainContent();
      } else if ("wearosupgrade".equals(host)) {
        getSharedPreference().setWearOsNeedUpgrade(true);
        showWearOsUpgradeUi();
      }
    }
  }

  public static final void callQueryPurchases(MainActivity activity) {
    activity.queryPurchases();
  }

  private final void queryPurchases() {
    if (billingClient != null && billingClient.isReady()) {
      // Runs only once the client is connected, so the first call from onResume before setup
      // finishes does nothing; the setup callback calls it again.
      billingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
          // The response code is not consulted; an empty list alone revokes premium access.
          if (purchases.size() == 0) {
            MainActivity.callRevokePremiumAccess(MainActivity.this);
            return;
          }

          MainActivity activity = MainActivity.this;
          Iterator<Purchase> iterator = purchases.iterator();
          while (iterator.hasNext()) {
            Purchase purchase = iterator.next();
            // The XOR with true negates the flag, so only purchases not yet acknowledged get the
            // success feedback path.
            MainActivity.callHandlePurchase(activity, purchase, purchase.isAcknowledged() ^ true);
          }
        }
      });
    }
  }

  /**
   * When SKUs are already cached, the flow launches at once and skuName is not used. Otherwise a
   * progress dialog covers the query for skuName, and its callback launches the flow.
   */
  private final void querySkuAndLaunchFlow(String skuName) {
    if (skuDetailsList != null && skuDetailsList.size() != 0) {
      launchPurchaseFlow();
      return;
    }
    MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
    dialogBuilder.content(R.string.please_wait);
    dialogBuilder.progress(true, 100);
    MaterialDialog dialog = dialogBuilder.show();
    List<String> skuList = new ArrayList<>();
    skuList.add(skuName);
    SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
    builder.setSkusList(skuList);
    builder.setType("inapp");
    if (billingClient != null) {
      billingClient.querySkuDetailsAsync(builder.build(), (res, prods) -> onSkuDetailsForPurchase(this, dialog, res, prods));
    }
  }

  /**
   * The error is only logged; the list is still stored and the flow launched, so an empty result
   * reaches the exception in launchPurchaseFlow.
   */
  private static final void onSkuDetailsForPurchase(MainActivity activity, MaterialDialog dialog, BillingResult result, List<SkuDetails> prods) {
    if (result.getResponseCode() != BillingResponseCode.OK) {
      Log.w(TAG, "SKU query error: {" + result.getDebugMessage() + "}");
    }
    activity.skuDetailsList = prods;
    dialog.dismiss();
    activity.launchPurchaseFlow();
  }

  public static final void callQuerySkuDetails(MainActivity activity) {
    activity.querySkuDetails();
  }

  /**
   * Prefetches the full-version SKU after connecting, so a later upgrade click usually skips the
   * progress dialog.
   */
  private final void querySkuDetails() {
    List<String> skuList = new ArrayList<>();
    skuList.add(fullVersionSku);
    SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
    builder.setSkusList(skuList);
    builder.setType("inapp");
    if (billingClient != null) {
      billingClient.querySkuDetailsAsync(builder.build(), (res, prods) -> onSkuDetailsResponse(this, res, prods));
    }
  }

  /**
   * Stores the list even after an error response, replacing any earlier cache.
   */
  private static final void onSkuDetailsResponse(MainActivity activity, BillingResult result, List<SkuDetails> prods) {
    if (result.getResponseCode() != BillingResponseCode.OK) {
      Log.w(TAG, "SKU query error: {" + result.getDebugMessage() + "}");
    }
    activity.skuDetailsList = prods;
  }

  /**
   * OK results handle each purchase with feedback enabled. ITEM_ALREADY_OWNED re-queries so an
   * owned item is restored. Every other code, such as a user cancel, changes nothing.
   */
  @Override
  public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
    Log.d(TAG, "Purchases updated..");
    if (result.getResponseCode() == BillingResponseCode.OK && purchases != null) {
      Iterator<Purchase> iterator = purchases.iterator();
        while (iterator.hasNext()) {
          Purchase purchase = iterator.next();
          MainActivity.callHandlePurchase(this, purchase, true);
        }
    } else if (result.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
        queryPurchases();
    } else {
      result.getResponseCode();
    }
  }

  /**
   * Only logs; the acknowledgement result is not inspected.
   */
  private static final void onAcknowledgeResponse(BillingResult result) {
    Log.d(TAG, "Purchase flow acknowledged, now completed");
  }

  public static final void callRevokePremiumAccess(MainActivity activity) {
    activity.revokePremiumAccess();
  }

  public static final void callHandlePurchase(MainActivity activity, Purchase purchase, boolean vibrate) {
    activity.handlePurchase(purchase, vibrate);
  }

  /**
   * Pending or other non-PURCHASED states return early and are handled when a later update or
   * query sees them as purchased. Unacknowledged purchases are acknowledged, which Play requires
   * within three days or it refunds them.
   */
  private final void handlePurchase(Purchase purchase, boolean shouldVibrate) {
    if (purchase != null && purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
      Log.d(TAG, "Purchase is not completed yet");
      return;
    }
    if (purchase != null && !purchase.isAcknowledged()) {
      AcknowledgePurchaseParams.Builder ackBuilder = AcknowledgePurchaseParams.newBuilder();
      ackBuilder.setPurchaseToken(purchase.getPurchaseToken());
      if (billingClient != null) {
        billingClient.acknowledgePurchase(ackBuilder.build(), res -> onAcknowledgeResponse(res));
      }
    }
    // The discount is detected only by the purchase's SKU list containing the discounted product
    // id.
    boolean isDiscounted = purchase != null && purchase.getSkus().contains(discountSku);
    // Read before the flags are cleared below, so the analytics call still knows which platform
    // the upgrade was for.
    boolean wearOsUpgrade = getSharedPreference().isWearOsNeedUpgrade();
    getSharedPreference().setUpgraded(true);
    getSharedPreference().setTizenNeedUpgrade(false);
    getSharedPreference().setWearOsNeedUpgrade(false);
    hideMainContent();
    // Feedback runs for new flow results and for unacknowledged purchases found by a query. The
    // dialog additionally needs purchaseRequested, and the platform is taken from the Wear OS flag
    // or else the stored Tizen device type.
    if (shouldVibrate) {
      if (purchaseRequested) showPurchaseSuccess();
      if (wearOsUpgrade) {
        AppUtilsKt.buildPurchaseParams(this, "google", "wearos", isDiscounted);
      } else {
        String upgradeType = getSharedPreference().getTizenDevice();
        if (upgradeType != null) {
          AppUtilsKt.buildPurchaseParams(this, "google", upgradeType, isDiscounted);
        }
      }
    }
    applyPremiumState();
    Log.d(TAG, "Purchase is processed");
  }

  /**
   * Clears only the upgraded flag and does not call applyPremiumState.
   */
  private final void revokePremiumAccess() {
    getSharedPreference().setUpgraded(false);
    Log.d(TAG, "Premium access revoked, no purchase is detected");
  }

  private final void showPurchaseSuccess() {
    getSuccessSound().start();
    MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
    dialogBuilder.content(R.string.purchase_success);
    dialogBuilder.positiveText(R.string.ok);
    dialogBuilder.stackingBehavior(StackingBehavior.ALWAYS);
    dialogBuilder.buttonsGravity(GravityEnum.CENTER);
    dialogBuilder.show();
  }

  /**
   * The dialog only collects a choice; neither button launches a purchase. Every dismissal
   * increments the click counter, and No increments it before dismissing, so No adds 2. Starting
   * from 1, No moves it to 3, outside the offer range, and OK moves it to 2, the last-deal case.
   */
  private final void showDiscountOffer(boolean lastDeal) {
    MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
    dialogBuilder.cancelable(true);
    dialogBuilder.canceledOnTouchOutside(false);
    dialogBuilder.dismissListener((dialog) -> onDiscountDismissed(this, dialog));
    dialogBuilder.customView(R.layout.custom_discount_offer_layout, true);
    MaterialDialog dialog = dialogBuilder.show();
    View dialogView = dialog.getCustomView();
    if (dialogView != null) {
      TextView title = (TextView) dialogView.findViewById(R.id.dealTitle);
      TextView rate = (TextView) dialogView.findViewById(R.id.dealRate);
      TextView normalPrice = (TextView) dialogView.findViewById(R.id.dealNormalPrice);
      TextView discountedPrice = (TextView) dialogView.findViewById(R.id.dealDiscountedPrice);
      if (lastDeal) {
        title.setText(getString(R.string.last_deal_chance));
        title.setTextColor(getResources().getColor(R.color.redAccent));
      }
      String rateFormat = getString(R.string.discount_rate);
      Object[] formatArgs = new Object[] { String.valueOf(discountRate) };
      // The rate is passed as a string, so the resource format must take a string argument.
      String rateText = String.format(rateFormat, Arrays.copyOf(formatArgs, formatArgs.length));
      rate.setText(rateText);
      normalPrice.setText(this.normalPrice);
      discountedPrice.setText(this.discountedPrice);
      ((Button) dialogView.findViewById(R.id.dealOk)).setOnClickListener((v) -> onDiscountOkClicked(dialog, v));
      ((Button) dialogView.findViewById(R.id.dealNo)).setOnClickListener((v) -> onDiscountNoClicked(this, dialog, v));
      // Strikes through the normal price, keeping the other paint flags taken from the discounted
      // price view.
      normalPrice.setPaintFlags(discountedPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }
    AppUtilsKt.logSawDiscountOffer(this);
  }

  private static final void onDiscountNoClicked(MainActivity activity, MaterialDialog dialog, View it) {
    activity.getSharedPreference().incrementGoogleUpgradeClick();
    dialog.dismiss();
  }

  private static final void onDiscountOkClicked(MaterialDialog dialog, View it) {
    dialog.dismiss();
  }

  private static final void onDiscountDismissed(MainActivity activity, DialogInterface di) {
    activity.getSharedPreference().incrementGoogleUpgradeClick();
  }

  /**
   * Each of the three buttons opens the Samsung watch manager with a shape and a trial flag, then
   * closes the dialog.
   */
  private final void showSamsungDownloadsDialog() {
    MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
    dialogBuilder.cancelable(true);
    dialogBuilder.canceledOnTouchOutside(true);
    dialogBuilder.customView(R.layout.custom_samsung_downloads_layout, true);
    MaterialDialog dialog = dialogBuilder.show();
    View dialogView = dialog.getCustomView();
    if (dialogView != null) {
      ((Button) dialogView.findViewById(R.id.installGearS)).setOnClickListener((v) -> onGearSInstallClicked(this, dialog, v));
      ((Button) dialogView.findViewById(R.id.installFit2)).setOnClickListener((v) -> onFit2InstallClicked(this, dialog, v));
      ((Button) dialogView.findViewById(R.id.installTrial)).setOnClickListener((v) -> onTrialInstallClicked(this, dialog, v));
    }
  }

  private static final void onGearSInstallClicked(MainActivity activity, MaterialDialog dialog, View it) {
    activity.tryToOpenGearManager("round", false);
    dialog.dismiss();
  }

  private static final void onFit2InstallClicked(MainActivity activity, MaterialDialog dialog, View it) {
    activity.tryToOpenGearManager("rectangle", false);
    dialog.dismiss();
  }

  private static final void onTrialInstallClicked(MainActivity activity, MaterialDialog dialog, View it) {
    activity.tryToOpenGearManager("any", true);
    dialog.dismiss();
  }

  private final void showWearOsUpgradeUi() {
    // Posted to the UI thread so it is safe to call from the billing callbacks or a deep link; the
    // trial view is logged at once.
    this.runOnUiThread(() -> updateUiForWearOs(this));
    AppUtilsKt.logSawTrial(this);
  }

  /**
   * Turns the screen into the Wear OS upgrade prompt: hides the Samsung options and promo banner,
   * shows the upgrade layout and uninstall button, then scrolls to the top.
   */
  private static final void updateUiForWearOs(MainActivity activity) {
    activity.getUpgradeCaption().setText(activity.getString(R.string.upgrade_choice_wearos));
    activity.getSamsungUpgradeContainer().setVisibility(View.GONE);
    activity.getUpgradeCaption().setVisibility(View.VISIBLE);
    activity.getUpgradeLayout().setVisibility(View.VISIBLE);
    activity.getDontLikeButton().setVisibility(View.VISIBLE);
    activity.getPromoBanner().setVisibility(View.GONE);
    activity.getMainContainer().smoothScrollTo(0, 0);
  }

  /**
   * Until upgraded, restores the pending upgrade UI from saved flags, with Wear OS taking priority
   * over Tizen. Purchases are re-queried on each resume, so an empty purchase list revokes premium
   * access.
   */
  @Override
  protected void onResume() {
    super.onResume();
    if (!getSharedPreference().isUpgraded()) {
      if (getSharedPreference().isWearOsNeedUpgrade()) {
        showWearOsUpgradeUi();
      } else if (getSharedPreference().isTizenNeedUpgrade()) {
        revealMainContent();
      }
    }
    queryPurchases();
  }

  /**
   * Handles deep links that arrive while the activity is already running.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handleDeepLink(intent);
  }
}
