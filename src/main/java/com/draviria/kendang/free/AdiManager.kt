/*
 * Drives AdMob ads for an activity. loadBanner fills the layout's banner view, and
 * loadInterstitial fetches one interstitial into shared singleton state. showInterstitial displays
 * that ad at most once per interval, then clears it and starts the next load from its dismiss or
 * failure callback. Call loadInterstitial before showing, because showInterstitial does nothing
 * while no ad is held.
 */
package com.draviria.kendang.free

import android.app.Activity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

object AdiManager {

    /**
     * Holds the single loaded interstitial. It is set when a load succeeds, and cleared when a
     * load fails or when a show attempt ends.
     */
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * Starts at 0, so the first show passes the interval check as soon as an ad is loaded.
     */
    private var lastInterstitialTime = 0L
    private const val INTERVAL = 5 * 60 * 1000L // 5 menit

    fun loadBanner(activity: Activity) {
        // Expects the activity's current layout to contain a view with the id adView.
        val adView = activity.findViewById<AdView>(R.id.adView)
        val request = AdRequest.Builder().build()
        adView.loadAd(request)
    }

    fun loadInterstitial(activity: Activity) {
        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(
            activity,
            activity.getString(R.string.interstitial), // ID interstitial
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd
                }
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    mInterstitialAd = null
                }
            }
        )
    }

    fun showInterstitial(activity: Activity) {
        val now = System.currentTimeMillis()
        // INTERVAL is 5 × 60 × 1000 = 300000 ms. The timestamp is stored before the ad is shown,
        // so a show that fails also starts the cooldown.
        if (mInterstitialAd != null && (now - lastInterstitialTime) >= INTERVAL) {
            lastInterstitialTime = now
            mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    mInterstitialAd = null
                    loadInterstitial(activity) // preload ad berikutnya
                }
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    mInterstitialAd = null
                    loadInterstitial(activity)
                }
            }
            mInterstitialAd?.show(activity)
        }
    }
}
