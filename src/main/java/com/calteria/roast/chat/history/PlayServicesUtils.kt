/*
 * Checks whether Google Play services is usable on the device and, for errors the user can
 * resolve, asks GoogleApiAvailability to start the resolution flow against the given activity.
 */
package com.calteria.roast.chat.history

import android.app.Activity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

class PlayServicesUtils {
    companion object {
        fun checkPlayServices(activity: Activity) {

            val gApi = GoogleApiAvailability.getInstance()
            val resultCode = gApi.isGooglePlayServicesAvailable(activity)
            if (resultCode != ConnectionResult.SUCCESS) {
                // Errors that the user cannot resolve are ignored, and the Task returned by
                // makeGooglePlayServicesAvailable is discarded.
                if (gApi.isUserResolvableError(resultCode)) {
                    gApi.makeGooglePlayServicesAvailable(activity)
                }
            }
        }
    }

}
