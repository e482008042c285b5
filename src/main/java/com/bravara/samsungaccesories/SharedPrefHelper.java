/*
 * Typed getters and setters over one private SharedPreferences file named "fitcampref", with one
 * key for each setting. Every write uses commit(), which writes synchronously, so each setter
 * blocks its caller until the write finishes. Counters are kept by reading the current value and
 * committing that value plus one.
 */
package com.bravara.samsungaccesories;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class SharedPrefHelper {
    /**
     * getSharedPreferences returns the same instance for a given name within the process, so
     * several helpers created from any Context share one store.
     */
    private final SharedPreferences prefs;

    public SharedPrefHelper(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences sharedPreferences = context.getSharedPreferences("fitcampref", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "context.getSharedPrefere\u2026(PREF_NAME, MODE_PRIVATE)");
        this.prefs = sharedPreferences;
    }

    public final int getAspectRatio() {
        // Stored as an int code. It is 1 when nothing has been set.
        return this.prefs.getInt("aspectratio", 1);
    }

    public final int getGoogleUpgradeClick() {
        return this.prefs.getInt("googleupgradeclick", 0);
    }

    public final String getTizenDevice() {
        // Defaults to "round" when unset. setTizenDevice stores any string without checking it.
        return this.prefs.getString("tizendevice", "round");
    }

    /**
     * An absent key reads as 0, so the first call stores 1. A stored 4 becomes 5 and logs "App
     * Open Count: 5".
     */
    public final void incrementAppOpenCounter() {
        int i = this.prefs.getInt("appopencounter", 0);
        SharedPreferences.Editor edit = this.prefs.edit();
        int newCount = i + 1;
        edit.putInt("appopencounter", newCount).commit();
        Log.d("SharedPrefHelper", "App Open Count: " + newCount);
    }

    /**
     * The counter reads as 0 when absent, so a count of 0 passes even before the first increment.
     */
    public final boolean isAppOpenCountAtLeast(int count) {
        return this.prefs.getInt("appopencounter", 0) >= count;
    }

    public final boolean isHighQualPreview() {
        return this.prefs.getBoolean("highqualpreview", false);
    }

    public final boolean isMustShowPromo() {
        return this.prefs.getBoolean("mustshowpromo", false);
    }

    public final boolean isNoThumbnail() {
        return this.prefs.getBoolean("nothumbnail", false);
    }

    public final boolean isNoOptimisation() {
        // The only flag in this class that defaults to true when unset.
        return this.prefs.getBoolean("nooptimisation", true);
    }

    /**
     * Promo ids are used directly as preference keys, so they share one key space with the fixed
     * setting keys.
     */
    public final boolean isPromoSeen(String promoId) {
        Intrinsics.checkNotNullParameter(promoId, "promoId");
        return this.prefs.getBoolean(promoId, false);
    }

    public final boolean isPurchaseTracked() {
        return this.prefs.getBoolean("purchasetracked", false);
    }

    public final boolean isRequestPhoneReview() {
        return this.prefs.getBoolean("requestphonereview", false);
    }

    public final boolean isShowCamBounds() {
        return this.prefs.getBoolean("showcambounds", false);
    }

    public final boolean isTizenNeedUpgrade() {
        return this.prefs.getBoolean("tizenneedupgrade", false);
    }

    public final boolean isUpgraded() {
        return this.prefs.getBoolean("isupgraded", false);
    }

    public final boolean isUseOldCamera() {
        return this.prefs.getBoolean("useoldcamera", false);
    }

    public final boolean isUserRatedApp() {
        return this.prefs.getBoolean("userratedapp", false);
    }

    public final boolean isWearOsNeedUpgrade() {
        return this.prefs.getBoolean("wearosneedupgrade", false);
    }

    /**
     * Writes true under the promo id key. No method in this class sets that key back to false.
     */
    public final void markPromoSeen(String promoId) {
        Intrinsics.checkNotNullParameter(promoId, "promoId");
        this.prefs.edit().putBoolean(promoId, true).commit();
    }

    /**
     * Writes 0 instead of removing the key. Reads treat a 0 and an absent key the same.
     */
    public final void resetAppOpenCounter() {
        this.prefs.edit().putInt("appopencounter", 0).commit();
    }

    public final void setAspectRatio(int aspectRatio) {
        this.prefs.edit().putInt("aspectratio", aspectRatio).commit();
    }

    public final void setHighQualPreview(boolean value) {
        this.prefs.edit().putBoolean("highqualpreview", value).commit();
    }

    public final void setMustShowPromo(boolean value) {
        this.prefs.edit().putBoolean("mustshowpromo", value).commit();
    }

    public final void setNoOptimisation(boolean value) {
        this.prefs.edit().putBoolean("nooptimisation", value).commit();
    }

    public final void setNoThumbnail(boolean value) {
        this.prefs.edit().putBoolean("nothumbnail", value).commit();
    }

    public final void setPurchaseTracked(boolean value) {
        this.prefs.edit().putBoolean("purchasetracked", value).commit();
    }

    public final void setRequestPhoneReview(boolean value) {
        this.prefs.edit().putBoolean("requestphonereview", value).commit();
    }

    public final void setShowCamBounds(boolean value) {
        this.prefs.edit().putBoolean("showcambounds", value).commit();
    }

    public final void setTizenDevice(String type) {
        Intrinsics.checkNotNullParameter(type, "type");
        this.prefs.edit().putString("tizendevice", type).commit();
    }

    public final void setTizenNeedUpgrade(boolean value) {
        this.prefs.edit().putBoolean("tizenneedupgrade", value).commit();
    }

    public final void setUpgraded(boolean value) {
        this.prefs.edit().putBoolean("isupgraded", value).commit();
    }

    public final void setUseOldCamera(boolean value) {
        this.prefs.edit().putBoolean("useoldcamera", value).commit();
    }

    public final void setUserRatedApp(boolean value) {
        this.prefs.edit().putBoolean("userratedapp", value).commit();
    }

    public final void setWearOsNeedUpgrade(boolean value) {
        this.prefs.edit().putBoolean("wearosneedupgrade", value).commit();
    }

    /**
     * Reads through getGoogleUpgradeClick, which gives 0 when unset, so the first call stores 1.
     */
    public final void incrementGoogleUpgradeClick() {
        int googleUpgradeClick = getGoogleUpgradeClick();
        this.prefs.edit().putInt("googleupgradeclick", googleUpgradeClick + 1).commit();
    }
}
