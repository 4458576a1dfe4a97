/*
 * Wraps the mobile ads library. One interstitial, tied to the application context, lives as long
 * as the shared instance, and banners are built on demand for each caller's context. Every load
 * sends a plain request with no extra settings, and showInterstitialAd does nothing until a load
 * started by loadInterstitialAd has finished.
 */
package com.calteria.roast

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd

/**
 * Banner and interstitial ads through the ad service.
 */
class AdsManager(context: Context) {

    private val interstitialAd = InterstitialAd(context.applicationContext).apply {
        setAdUnitId(INTERSTITIAL_AD_UNIT_ID)
    }

    fun createAdView(context: Context, adSize: AdSize, adUnitId: String): AdView = AdView(context).apply {
        setAdSize(adSize)
        setAdUnitId(adUnitId)
    }

    fun buildAdRequest(): AdRequest = AdRequest.Builder().build()

    fun loadInterstitialAd() {
        // Skipped while an ad is already loaded, so repeated calls do not replace it.
        if (!interstitialAd.isLoaded) interstitialAd.loadAd(buildAdRequest())
    }

    fun showInterstitialAd() {
        if (interstitialAd.isLoaded) interstitialAd.show()
    }

    fun destroy() {
        // Clears only the shared reference, so a later getInstance builds a fresh manager and a
        // fresh interstitial.
        instance = null
    }

    companion object {
        private const val INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000001"
        private var instance: AdsManager? = null

        fun getInstance(context: Context): AdsManager = instance ?: AdsManager(context).also { instance = it }
    }
}
