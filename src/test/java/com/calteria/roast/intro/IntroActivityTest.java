/*
 * Tests the intro screen's sign-in flow: the button's label, the sign-in screen it starts for a
 * result, and the outcome on success, missing permissions, a refused token and no connection.
 * StubServer starts once for the class. openSignedOut clears the session, logs out of the sign-in
 * library and grants permissions before each test. open builds the activity afresh and keeps its
 * controller so a test can recreate it. A successful sign-in must save the user, start
 * ChatHistoryActivity and finish the intro.
 */
package com.calteria.roast.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calteria.roast.AppData;
import com.calteria.roast.R;
import com.calteria.roast.StubServer;
import com.calteria.roast.TestSupport;
import com.calteria.roast.chat.history.ChatHistoryActivity;
import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.ui.AccountKitActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    /**
     * Kept so a test can recreate the same activity and deliver a result to the new instance.
     */
    private ActivityController<IntroActivity> controller;
    private IntroActivity intro;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void openSignedOut() {
        AppData.INSTANCE.clearSession();
        AccountKit.logOut();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS);
    }

    private void open() {
        controller = Robolectric.buildActivity(IntroActivity.class).setup();
        intro = controller.get();
    }

    private String buttonText() {
        return ((TextView) intro.findViewById(R.id.button)).getText().toString();
    }

    @Test
    public void signingInWithAPhoneNumberSavesTheUserAndOpensTheChatHistory() throws Exception {
        open();
        TestSupport.setOnline(true);
        // Signed out with every permission granted, the button offers the start label.
        assertEquals(intro.getString(R.string.btn_start), buttonText());
        intro.findViewById(R.id.buttonContainer).performClick();

        ShadowActivity shadow = shadowOf(intro);
        Intent signIn = shadow.getNextStartedActivityForResult().intent;
        assertEquals(AccountKitActivity.class.getName(), signIn.getComponent().getClassName());
        // Also removes the same launch from the plain started list, so peekNextStartedActivity
        // later sees only what the intro starts afterwards.
        shadow.getNextStartedActivity();
        AccountKitActivity screen = Robolectric.buildActivity(AccountKitActivity.class, signIn).setup().get();
        // The sign-in screen's first content child is a form whose first two children take the
        // country code and national number, and whose third submits them.
        LinearLayout form = (LinearLayout) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("49");
        ((EditText) form.getChildAt(1)).setText("15550042");
        form.getChildAt(2).performClick();
        ShadowActivity shadowScreen = shadowOf(screen);
        // the intro is recreated, as on a rotation, while the sign-in screen is open
        intro = controller.recreate().get();
        ShadowActivity recreated = shadowOf(intro);
        // The sign-in result goes to the recreated instance, so the flow must survive the
        // recreation.
        recreated.receiveResult(signIn, shadowScreen.getResultCode(), shadowScreen.getResultIntent());

        // Polls until the user is saved and the intro has queued its next activity.
        TestSupport.waitFor(() -> AppData.INSTANCE.getAuthUser() != null && recreated.peekNextStartedActivity() != null);
        assertEquals(4915550042L, AppData.INSTANCE.getAuthUser().getNumber());
        assertEquals(ChatHistoryActivity.class.getName(), recreated.getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void withoutPermissionsTheDialogAsksForThemThenStartsTheSignIn() {
        // Denying contact access makes the press show a dialog first instead of starting sign-in.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        open();
        TestSupport.setOnline(true);
        intro.findViewById(R.id.buttonContainer).performClick();
        // Runs pending main-looper work so the dialog, and after the click the permission request,
        // appear.
        TestSupport.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.READ_CONTACTS));
        // While the permission request is open, the button asks to verify the phone.
        assertEquals(intro.getString(R.string.btn_verify_phone), buttonText());
        // A new int array is all zeros, which is PERMISSION_GRANTED, so every permission is
        // reported granted and sign-in starts.
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        assertEquals(AccountKitActivity.class.getName(), shadowOf(intro).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aRefusedLoginShowsTheErrorAndOffersSignInAgain() throws Exception {
        // An existing token the server refuses switches the label to sign in and makes the press
        // call the server.
        AccountKit.setCurrentAccessToken(new AccessToken("not a token"));
        open();
        TestSupport.setOnline(true);
        assertEquals(intro.getString(R.string.btn_sign_in), buttonText());
        intro.findViewById(R.id.buttonContainer).performClick();

        // Waits until loading ends, with the progress bar gone and the button back.
        TestSupport.waitFor(() -> intro.findViewById(R.id.button).getVisibility() == View.VISIBLE
                && intro.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertNull(AppData.INSTANCE.getAuthUser());
        assertEquals(intro.getString(R.string.btn_sign_in), buttonText());
        // No user is saved, the label stays, and a snackbar shows the request error.
        assertTrue(TestSupport.snackbarText(intro).contains(intro.getString(R.string.error_request)));
    }

    @Test
    public void offlineThePressShowsNoInternet() throws Exception {
        open();
        // Set offline after opening, so the press itself must show the no-internet snackbar and
        // start no activity.
        TestSupport.setOnline(false);
        intro.findViewById(R.id.buttonContainer).performClick();
        assertEquals(intro.getString(R.string.error_internet), TestSupport.snackbarText(intro));
        assertNull(shadowOf(intro).getNextStartedActivity());
    }
}
