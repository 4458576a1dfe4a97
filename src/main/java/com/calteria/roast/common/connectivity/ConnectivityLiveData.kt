/*
 * Publishes a NetworkState while the LiveData has active observers and stops listening when it has
 * none. onActive registers either a default-network callback on API 24 and up or a connectivity
 * broadcast receiver on older versions, and onInactive removes that same object. Both paths turn
 * the platform's network info into a mobile, wifi or disconnected state and post it through
 * postState.
 */
package com.calteria.roast.common.connectivity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import androidx.lifecycle.LiveData

/**
 * Listens to connectivity changes and provides available internet state with LiveData.
 * In Android 24+, we use a NetworkCallback (onAvailable, onLost). In Android version before 24, we use a broadcast
 * receiver.
 */
class ConnectivityLiveData(private val mContext: Context) :
    LiveData<NetworkState>() {
    /**
     * The manager is looked up from the system only on first use, and every later call returns
     * that same instance.
     */
    private val mConnectivityManagerProvider: () -> ConnectivityManager = fun(): ConnectivityManager {
        return createConnectivityManager()
    }
    private val mConnectivityManagerLazy: Lazy<ConnectivityManager> =
        lazy(mConnectivityManagerProvider)
    /**
     * Held in a Lazy so one callback lives for the object's lifetime, because
     * unregisterNetworkCallback must be given the exact instance that was registered.
     */
    private val mNetworkCallbackProvider: () -> ConnectivityManager.NetworkCallback = fun(): ConnectivityManager.NetworkCallback {
        return createNetworkCallback()
    }
    private val mNetworkCallbackLazy: Lazy<ConnectivityManager.NetworkCallback> =
        lazy(mNetworkCallbackProvider)
    private val mConnectivityReceiverProvider: () -> BroadcastReceiver = fun(): BroadcastReceiver {
        return createReceiver()
    }
    /**
     * Built only on the pre-Nougat path, so newer devices never create the receiver.
     */
    private val mConnectivityReceiverLazy: Lazy<BroadcastReceiver> =
        lazy(mConnectivityReceiverProvider)
    protected override fun onActive() {
        super.onActive()
        // The SDK check must stay the same as the one in onInactive so that the kind of listener
        // registered is the kind removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getConnectivityManager().registerDefaultNetworkCallback(getNetworkCallback())
        } else {
            // The filter action matches the one re-checked in onReceive.
            mContext.registerReceiver(
                getConnectivityReceiver(), IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
            )
        }
    }

    /**
     * Runs when the last active observer leaves and undoes the registration done in onActive,
     * using the same lazily held callback or receiver.
     */
    protected override fun onInactive() {
        super.onInactive()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getConnectivityManager().unregisterNetworkCallback(getNetworkCallback())
        } else {
            mContext.unregisterReceiver(getConnectivityReceiver())
        }
    }

    private fun createConnectivityManager(): ConnectivityManager {
        return mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * Creates the network callback (onAvailable, onLost)
     */
    private fun createNetworkCallback(): ConnectivityManager.NetworkCallback {
        return object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Network callbacks may run off the main thread, which is why the state goes out
                // through postState rather than setValue.
                postState(computeNetworkState(network))
            }

            override fun onLost(network: Network) {
                // The state is recomputed from the network just passed in.
                postState(computeNetworkState(network))
            }
        }
    }

    /**
     * ConnectivityBroadcastReceiver
     */
    private fun createReceiver(): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Any intent without this action is ignored and posts nothing.
                if (("android.net.conn.CONNECTIVITY_CHANGE" == intent.getAction())) {
                    postState(activeNetworkState)
                }
            }
        }
    }

    /**
     * Computes the network state of the given network
     */
    private fun computeNetworkState(network: Network): NetworkState {
        val networkCapabilities =
            getConnectivityManager().getNetworkCapabilities(network)
        // A lost network may no longer report any capabilities
        if (networkCapabilities == null) {
            return NetworkState.wifi(false)
        }
        // Cellular is tested before wifi, so a network with both transports yields mobile(true),
        // and one with neither falls through to wifi(false).
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return NetworkState.mobile(true)
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return NetworkState.wifi(true)
        }
        return NetworkState.wifi(false)
    }

    /**
     * This method will be called only if the android version is below Nougat
     */
    private val activeNetworkState: NetworkState
        get() {
            // A null result means there is no active network, which is reported as wifi(false).
            val activeNetwork: NetworkInfo? = getConnectivityManager().getActiveNetworkInfo()
            // A network that is still connecting already counts as connected here.
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return NetworkState.mobile(true)
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    return NetworkState.wifi(true)
                }
            }
            return NetworkState.wifi(false)
        }

    private fun postState(state: NetworkState) {
        // postValue may be called from any thread, and if several posts arrive before the main
        // thread applies them, observers receive only the last one.
        postValue(state)
    }

    private fun getConnectivityManager(): ConnectivityManager {
        return mConnectivityManagerLazy.value
    }

    private fun getNetworkCallback(): ConnectivityManager.NetworkCallback {
        return mNetworkCallbackLazy.value
    }

    private fun getConnectivityReceiver(): BroadcastReceiver {
        return mConnectivityReceiverLazy.value
    }
}
