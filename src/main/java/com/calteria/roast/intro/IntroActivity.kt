/*
 * Runs the intro screen: a three-page pager above one button whose label and click action depend
 * on whether Account Kit already holds an access token and whether the permission prompt has been
 * answered. A click with no token either opens the permission dialog or launches the phone login.
 * The login result, or an existing token, goes to the view model, whose authResult LiveData drives
 * renderState to show progress, report an error, or open the chat history. Connectivity LiveData
 * gates clicks and enables the button, and permissionRequested and initialAuthState survive
 * recreation through the saved-instance bundle.
 */
package com.calteria.roast.intro

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.facebook.accountkit.AccountKit
import com.facebook.accountkit.AccountKitLoginResult
import com.facebook.accountkit.ui.AccountKitActivity
import com.facebook.accountkit.ui.AccountKitConfiguration
import com.facebook.accountkit.ui.ButtonType
import com.facebook.accountkit.ui.LoginType
import com.facebook.accountkit.ui.TextPosition
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.snackbar.Snackbar
import com.calteria.roast.AnalyticsManager
import com.calteria.roast.AppData
import com.calteria.roast.R
import com.calteria.roast.api.ApiClient
import com.calteria.roast.chat.history.ChatHistoryActivity
import com.calteria.roast.common.connectivity.ConnectivityLiveData
import com.calteria.roast.common.connectivity.NetworkState
import com.calteria.roast.common.state.ErrorCode
import com.calteria.roast.common.state.ViewState
import com.calteria.roast.intro.auth.accountkit.FooterConfig
import com.calteria.roast.LocaleHelper
import kotlinx.android.synthetic.main.activity_intro.*
import java.util.UUID

class IntroActivity : AppCompatActivity(), Observer<NetworkState>, PermissionRequestDialog.PermissionCallback {

    companion object {
        /**
         * Request code that onActivityResult matches to recognise the Account Kit login result.
         */
        private const val REQUEST_ACCOUNT_KIT = 101
        /**
         * Request code for the runtime permission request; onRequestPermissionsResult acts only on
         * this code.
         */
        private const val REQUEST_PERMISSION = 102

        /**
         * Bundle key for permissionRequested, written in onSaveInstanceState and read back in
         * onCreate.
         */
        private const val KEY_IS_PERMISSION_REQUESTED = "isPermissionRequested"

        /**
         * Bundle key that keeps initialAuthState across activity recreation, while the phone login
         * that carries it may still be open.
         */
        private const val KEY_INITIAL_AUTH_STATE = "initialAuthState"
    }

    // Random state handed to Account Kit and compared with the state in its login result
    private var initialAuthState: String = UUID.randomUUID().toString().substring(0, 31)
    /**
     * Only the success branch of renderState uses this, so it is created there on first use.
     */
    private val analyticsManager: AnalyticsManager by lazy { AnalyticsManager.get(this) }

    private lateinit var viewModel: IntroViewModel
    private lateinit var pagerAdapter: IntroPagerAdapter
    private lateinit var connectivityLiveData: ConnectivityLiveData

    /**
     * Becomes true once the permission dialog is answered either way; after that the button reads
     * "verify phone" and a click goes straight to login without showing the dialog again.
     */
    private var permissionRequested: Boolean = false

    /**
     * Passes the base context through LocaleHelper.wrap with the language stored in AppData before
     * the activity attaches it.
     */
    override fun attachBaseContext(context: Context) {
        super.attachBaseContext(LocaleHelper.wrap(context, AppData.getSelectedLanguage()))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)
        // Runs only on recreation; on a first launch both fields keep their initial values.
        // getString falls back to the current random value if the key is absent.
        savedInstanceState?.let {
            permissionRequested = it.getBoolean(KEY_IS_PERMISSION_REQUESTED, false)
            initialAuthState = it.getString(KEY_INITIAL_AUTH_STATE, initialAuthState)
        }
        connectivityLiveData = ConnectivityLiveData(this)
        // The activity itself is the observer, so onChanged receives each connectivity update
        // while the activity is at least started.
        connectivityLiveData.observe(this, this)
        viewModel = ViewModelProviders.of(this).get(IntroViewModel::class.java)
        // Null view states are dropped; every other state goes to renderState.
        viewModel.authResult.observe(this, Observer { viewState ->
            viewState?.let { renderState(viewState) }
        })
        pagerAdapter = IntroPagerAdapter()
        viewPager.adapter = pagerAdapter
        // The token is read once here, and the click listener below captures this value. A token
        // obtained later through onActivityResult is passed to login directly instead.
        AccountKit.getCurrentAccessToken().let { accessToken ->
            when (accessToken) {
                null -> {
                    // With no token, the label depends on whether the permission dialog was
                    // already answered in this or a restored instance.
                    if (permissionRequested) {
                        button.text = getString(R.string.btn_verify_phone)
                    } else {
                        button.text = getString(R.string.btn_start)
                    }
                }
                else -> button.text = getString(R.string.btn_sign_in)
            }

            buttonContainer.setOnClickListener {
                // A null connectivity value counts as offline, so a click before the first update
                // shows the internet error.
                if (connectivityLiveData.value?.isConnected() == true) {
                    when (accessToken) {
                        null -> {
                            when {
                                // Login starts without the dialog when every permission
                                // hasAllPermissions checks is granted, or when the dialog was
                                // already answered; otherwise the dialog is shown.
                                hasAllPermissions() || permissionRequested -> startAccountKitLogin()
                                else -> showPermissionDialog()
                            }
                        }
                        else -> viewModel.login(accessToken.token.toString())
                    }
                } else {
                    showSnackbar(getString(R.string.error_internet))
                }
            }
        }
    }

    /**
     * Saves both values the Account Kit round trip depends on. If the activity is recreated while
     * the login screen is open, onCreate restores the same state, so the comparison in
     * onActivityResult still matches.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(KEY_IS_PERMISSION_REQUESTED, permissionRequested)
        outState.putString(KEY_INITIAL_AUTH_STATE, initialAuthState)
        super.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Other request codes and a null data intent are ignored without any message.
        if (requestCode == REQUEST_ACCOUNT_KIT) {
            if (data != null) {
                // The checks below run in order, so an error is reported before cancellation, and
                // a state mismatch before a missing token; only a result that passes all four
                // reaches login.
                val loginResult: AccountKitLoginResult = data.getParcelableExtra("account_kit_log_in_result")
                when {
                    loginResult.error != null -> {
                        val toastMessage: String = loginResult.error!!.errorType.message
                        showSnackbar(toastMessage)
                    }
                    loginResult.wasCancelled() -> showSnackbar(getString(R.string.auth_error_cancel))
                    // Rejects a result whose final state differs from the value passed to
                    // setInitialAuthState in startAccountKitLogin.
                    loginResult.finalAuthorizationState != initialAuthState -> showSnackbar(getString(R.string.auth_error_state))
                    loginResult.accessToken == null -> showSnackbar(getString(R.string.auth_error_token))
                    else -> {
                        // The token is non-null here because the previous branch handled null.
                        loginResult.accessToken?.let {
                            viewModel.login(it.token.toString())
                        }
                    }
                }
            }
        }
    }

    /**
     * Grant results are not inspected: whatever the user chose, the phone login starts next.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_PERMISSION -> startAccountKitLogin()
        }
    }

    /**
     * Positive answer from the permission dialog: records that the prompt was answered, then asks
     * for the missing permissions; the login follows from onRequestPermissionsResult.
     */
    override fun onContinue() {
        button.text = getString(R.string.btn_verify_phone)
        permissionRequested = true
        requestMissingPermissions()
    }

    /**
     * Negative answer: same state change as onContinue, but skips the permission request and opens
     * the login directly.
     */
    override fun onCancel() {
        button.text = getString(R.string.btn_verify_phone)
        permissionRequested = true
        startAccountKitLogin()
    }

    /**
     * Pushes each connectivity change into the shared ApiClient and enables the button only while
     * connected; null states are skipped.
     */
    override fun onChanged(networkState: NetworkState?) {
        networkState?.let {
            ApiClient.getInstance().setConnected(it.isConnected())
            button.isEnabled = it.isConnected()
        }
    }

    /**
     * Loading hides the button behind the progress bar, an error maps its code to a message and
     * restores the button, and any other state is treated as a successful login.
     */
    private fun renderState(viewState: ViewState<Any>) {
        when {
            viewState.isLoading -> {
                button.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
            }

            viewState.isError() -> {
                when (viewState.errorCode) {
                    ErrorCode.NO_INTERNET -> {
                        showSnackbar(getString(R.string.error_internet))
                    }
                    ErrorCode.REQUEST_FAILED -> {
                        showSnackbar(getString(R.string.error_request))
                    }
                    else -> {
                        showSnackbar(getString(R.string.error_unknown))
                    }
                }
                // After an error the label is always the sign-in text, whatever it read before
                // loading.
                button.text = getString(R.string.btn_sign_in)
                button.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            }

            else -> {
                button.visibility = View.GONE
                // The API clients are reset and the analytics session started before the chat
                // history screen opens.
                ApiClient.getInstance().resetClients()
                analyticsManager.startSession()
                startActivity(Intent(this, ChatHistoryActivity::class.java).apply {
                    // finish() below removes this activity, so back from the chat history does not
                    // return to the intro.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
                finish()
            }
        }
    }

    /**
     * Builds a phone-number login that returns an access token, carries initialAuthState for the
     * later comparison, and takes its default country code from the SIM's ISO country; the result
     * arrives in onActivityResult.
     */
    private fun startAccountKitLogin() {
        val intent = Intent(this, AccountKitActivity::class.java).apply {
            putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
                AccountKitConfiguration.AccountKitConfigurationBuilder(LoginType.PHONE, AccountKitActivity.ResponseType.TOKEN)
                    .setUIManager(FooterConfig(ButtonType.CONFIRM, ButtonType.NEXT, TextPosition.BELOW_BODY, R.style.AppThemeLight_AccountKit))
                    .setInitialAuthState(initialAuthState)
                    .setReadPhoneStateEnabled(true)
                    .setReceiveSMS(true)
                    .setFacebookNotificationsEnabled(true)
                    .setDefaultCountryCode((application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simCountryIso)
                    .build()
            )
        }
        startActivityForResult(intent, REQUEST_ACCOUNT_KIT)
    }

    private fun showSnackbar(message: String) {
        Snackbar.make(clRoot,
            message,
            Snackbar.LENGTH_LONG
        ).apply {
            // Tints the snackbar background with the theme's dark primary colour.
            view.setBackgroundColor(ContextCompat.getColor(this@IntroActivity, R.color.colorPrimaryDark))
        }.show()
    }

    private fun showPermissionDialog() {
        PermissionRequestDialog().run {
            // Inside run, tag is the new dialog's own tag, which is null before it is shown.
            show(supportFragmentManager, tag)
        }
    }

    /**
     * Below API 23 this returns true. From 23 on, READ_CONTACTS is always required, and
     * READ_PHONE_STATE plus READ_SMS are required too only when Google Play services are
     * unavailable. Example: contacts granted, Play services present, SMS denied gives true.
     */
    private fun hasAllPermissions(): Boolean {
        var hasAll = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasAll = checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
            if (hasAll && !isGooglePlayServicesAvailable()) {
                hasAll = checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
            }
        }
        return hasAll
    }

    /**
     * Follows the same rules as hasAllPermissions: collects only the permissions that check would
     * require and that are not yet granted, then asks for all of them in one request.
     */
    private fun requestMissingPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }
        val missingPermissions = mutableListOf<String>()
        if (!isGooglePlayServicesAvailable()) {
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.READ_PHONE_STATE)
            }
            if (checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.READ_SMS)
            }
        }
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.READ_CONTACTS)
        }
        ActivityCompat.requestPermissions(this, missingPermissions.toTypedArray(), REQUEST_PERMISSION)
    }

    /**
     * True only when Play services report SUCCESS; any other status counts as unavailable.
     */
    fun isGooglePlayServicesAvailable(): Boolean {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
    }
}
