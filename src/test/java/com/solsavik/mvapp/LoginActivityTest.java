/*
 * Drives LoginActivity under Robolectric through its visible controls and checks what each outcome
 * leaves behind: the next started activity, the email saved in the shared_login_data preferences,
 * toasts, and the visibility of the button and progress bar. Where the outcome follows a sign-in
 * request, tests poll with TestHost.await instead of asserting right after the click. The
 * empty-field and saved-email cases assert at once.
 */
package com.solsavik.mvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void stubs() throws Exception {
        // Each test starts from this call, made before any activity is built.
        TestHost.resetStubs();
    }

    /**
     * Builds a new activity through its whole start-up with setup, fills both fields and clicks
     * login. It returns without waiting, so each caller decides what to await.
     */
    private LoginActivity signIn(String email, String psw) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.editTextPsw)).setText(psw);
        activity.findViewById(R.id.buttonLogin).performClick();
        return activity;
    }

    @Test
    public void signInSavesTheEmailAndOpensTheAccounts() throws Exception {
        LoginActivity activity = signIn("ana@example.com", "ana-portal");
        // peekNextStartedActivity leaves the intent in place, so the following
        // getNextStartedActivity can still take it and check it.
        TestHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("ana@example.com", activity.getSharedPreferences("shared_login_data", Context.MODE_PRIVATE).getString("email", ""));
    }

    @Test
    public void portalRefusalsShowTheirToasts() throws Exception {
        // Each row holds an email, a password and the exact toast text the activity must show for
        // that refusal.
        String[][] cases = {{"nobody@example.com", "x", "Usuario incorrecto"},
                {"ana@example.com", "wrong", "Contraseña incorrecta"},
                {"eva@example.com", "eva-portal", "Usuario inactivo en SolsaVik"}};
        for (String[] refusal : cases) {
            LoginActivity activity = signIn(refusal[0], refusal[1]);
            TestHost.await(() -> ShadowToast.showedToast(refusal[2]));
            // After a refusal the button must be visible again and no activity started, so the
            // user can retry on the same screen.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonLogin).getVisibility());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void anEmptyFieldSendsNothing() {
        // The password is empty and the checks run straight after the click, so the click must not
        // have shown the progress bar or hidden the button.
        LoginActivity activity = signIn("ana@example.com", "");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBarLogin).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonLogin).getVisibility());
    }

    @Test
    public void aSavedEmailOpensTheAccountsStraightAway() {
        // Written before the activity is built, so the email is already saved when its start-up
        // code runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("shared_login_data", Context.MODE_PRIVATE)
                .edit().putString("email", "ana@example.com").commit();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // isFinishing shows that the login screen closed itself instead of staying underneath the
        // accounts list.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signUpOpensThePortalsPage() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Called directly with a null View, which this test shows signUp accepts.
        activity.signUp(null);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The expected address is PORTAL_URL's default value plus #signup, so running with the
        // portal.url system property set would fail this check.
        assertEquals("https://www.growth-portal.example/#signup", page.getDataString());
    }
}
