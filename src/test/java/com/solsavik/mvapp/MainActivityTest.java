/*
 * Exercises MainActivity, and the MvService it starts, under Robolectric. It covers the accounts
 * list and its statuses, picking an account, each refusal of the start button, a full service
 * start that follows accounts, stopping through the menu or by the system, and logging out. Every
 * test begins with an email saved in shared_login_data and with no account picked, because
 * currentItem is static and would otherwise carry over between tests. The helpers chain in order:
 * open waits for the first row, pick taps a row and waits for its password, and startAndAwait
 * clicks start and waits for the named toast.
 */
package com.solsavik.mvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.solsavik.mvapp.mvbot.MvService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void signedIn() throws Exception {
        TestHost.resetStubs();
        InstagramAccount.currentItem = null;
        prefs().edit().putString("email", "ana@example.com").commit();
    }

    @After
    public void stopBots() throws InterruptedException {
        // Bot threads are found by their name, masventasthread, since the test holds no reference
        // to them. The interrupt ends new_auto_mod's sleep, and join waits up to 10 seconds so no
        // bot from one test keeps running into the next.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("masventasthread")) {
                thread.interrupt();
                thread.join(10000);
            }
        }
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("shared_login_data", Context.MODE_PRIVATE);
    }

    /**
     * setup runs create, start and resume, but the rows appear later, so this waits until at least
     * one is laid out.
     */
    private void open() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestHost.await(() -> list().getChildCount() > 0);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.rvAccounts);
    }

    /**
     * Scrolls first because RecyclerView only creates holders for laid-out rows;
     * findViewHolderForAdapterPosition returns null until the layout reaches that position.
     */
    private View row(int position) throws InterruptedException {
        list().scrollToPosition(position);
        TestHost.await(() -> list().findViewHolderForAdapterPosition(position) != null);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void pick(int position) throws InterruptedException {
        row(position).performClick();
        // The tap sets currentItem at once, but candy is filled by a background thread, so the
        // wait is for getCandy to become non-null.
        TestHost.await(() -> InstagramAccount.currentItem.getCandy() != null);
    }

    private void startAndAwait(String toast) throws InterruptedException {
        activity.findViewById(R.id.buttonStartService).performClick();
        TestHost.await(() -> ShadowToast.showedToast(toast));
    }

    private void menu(int item) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void accountsShowPictureNameAndStatus() throws Exception {
        // Accounts 1 and 3 are rows 0 and 2. A period of 10 gives row 0 a remaining-time status,
        // one of 0 gives row 2 the ends-today text, and the unpaid rows 1 and 3 show the set-up
        // and buy-a-package texts.
        TestHost.pay(1, 10);
        TestHost.pay(3, 0);
        open();
        assertEquals("@ana.shop", text(row(0), R.id.textViewUname));
        assertTrue(text(row(0), R.id.textViewStatus).startsWith("Tiempo restante : "));
        assertEquals("Completa la configuración desde la web.", text(row(1), R.id.textViewStatus));
        assertEquals("Tu servicio finaliza hoy.", text(row(2), R.id.textViewStatus));
        assertEquals("Compra un paquete y sigue creciendo.", text(row(3), R.id.textViewStatus));
        ImageView picture = row(0).findViewById(R.id.imageViewProfile);
        // The picture arrives after the bind through DownloadImageFromInternet, so its drawable is
        // awaited rather than asserted.
        TestHost.await(() -> picture.getDrawable() != null);
    }

    @Test
    public void aPortalErrorTellsTheAccountsCannotLoad() throws Exception {
        // Replaces the email saved in the @Before before the activity is built.
        prefs().edit().putString("email", "nobody@example.com").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.await(() -> ShadowToast.showedToast("Error al cargar cuentas"));
    }

    @Test
    public void aTapPicksAndMarksTheAccount() throws Exception {
        open();
        EditText newPsw = activity.findViewById(R.id.editTextNewPsw);
        pick(2);
        // Sets the flag on row 2's own account object. Picking row 0 must then hide the field, and
        // picking row 2 again must show it, because the list keeps that same object.
        InstagramAccount.currentItem.setFlag_need_newpsw(true);
        pick(0);
        assertEquals("ana.shop", InstagramAccount.currentItem.getEnvoltura_uname());
        assertEquals(0, InstagramAccount.currentItemPosition);
        assertEquals(View.INVISIBLE, newPsw.getVisibility());
        // The adapter paints the picked row's background as a ColorDrawable in LTGRAY.
        assertEquals(Color.LTGRAY, ((ColorDrawable) row(0).getBackground()).getColor());
        pick(2);
        assertEquals(View.VISIBLE, newPsw.getVisibility());
    }

    @Test
    public void startServiceRefusesBeforeTheLogin() throws Exception {
        open();
        // Order matters: the first click has no account picked, and each later pick moves on to
        // the next refusal.
        startAndAwait("Selecciona una cuenta de Instagram");
        pick(1);
        startAndAwait("Aún no has configurado los hashtags y ubicaciones. Hazlo desde un navegador.");
        pick(0);
        startAndAwait("Compra un paquete para activar tu servicio.");
        // Making the new-password field visible by hand, while it is still empty, turns row 0's
        // refusal into the password prompt.
        activity.findViewById(R.id.editTextNewPsw).setVisibility(View.VISIBLE);
        startAndAwait("Ingresa la contraseña para activar tu servicio.");
        // None of the refusals may have started MvService.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void startServiceRefusesWhatTheLoginFinds() throws Exception {
        // Accounts 3 to 6, which are rows 2 to 5, are all paid, so each gets past the payment
        // check and meets one of the four refusals in order.
        for (int pid = 3; pid <= 6; pid++) {
            TestHost.pay(pid, 30);
        }
        open();
        String[] refusals = {"Ingresa tu contraseña actual de Instagram para iniciar el servicio.",
                "Ve a Instagram, haz click en He sido yo y vuelve a iniciar el servicio.",
                "Intenta nuevamente en 5 horas. Si estas baneado, activa el servicio cuando puedas seguir cuentas.",
                "Ya has realizado la prueba gratis. Compra un paquete"};
        for (int i = 0; i < refusals.length; i++) {
            pick(2 + i);
            startAndAwait(refusals[i]);
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        }
    }

    /** Starts ana.shop's service, paid for, from the button, and runs it as the system would. */
    private MvService startService() throws Exception {
        // Pays account 1, row 0 (ana.shop), for 30, so its start passes every check.
        TestHost.pay(1, 30);
        open();
        pick(0);
        startAndAwait("Tu servicio ha sido activado correctamente :)");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric does not run started services, so the intent is taken from the shadow and
        // the service is built and started by hand with flags 0 and start id 1.
        MvService service = Robolectric.buildService(MvService.class, intent).create().startCommand(0, 1).get();
        // initializeSharedPreferences names #shoes, the first target. The name becomes Seguir Lima
        // only after a round has followed the #shoes authors and scheduled target index 1, so this
        // waits for one full round.
        TestHost.await(() -> prefs().getString("next_action_name", "").equals("Seguir Lima"));
        return service;
    }

    @Test
    public void theStartedServiceFollowsAndShowsItsState() throws Exception {
        MvService service = startService();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(service.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
        // The portal's record of account 1 holds the Instagram id that the bot's login returned.
        assertEquals("2001", TestHost.account(1).getString("instagram_id"));
        assertEquals(301, TestHost.instagramUser("3001").getInt("follower_count"));     // #shoes' authors
        assertEquals(41, TestHost.instagramUser("3003").getInt("follower_count"));
        assertEquals(900, TestHost.instagramUser("3002").getInt("follower_count"));     // Lima's, next round
        // The texts are checked after a pause and resume, so they reflect what the activity shows
        // on resume.
        controller.pause().resume();
        assertEquals("@ana.shop ON", text(activity.getWindow().getDecorView(), R.id.textViewMessage));
        assertTrue(text(activity.getWindow().getDecorView(), R.id.textViewNextAction).endsWith(" - Seguir Lima"));
    }

    @Test
    public void aServiceTheSystemDestroysEndsItsBot() throws Exception {
        // Calls onDestroy directly, as the system would; each bot thread must then end within the
        // 10-second join.
        startService().onDestroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("masventasthread")) {
                thread.join(10000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void theMenuStopsTheService() throws Exception {
        startService();
        assertTrue(TestHost.account(1).getBoolean("running"));
        menu(R.id.item_stopService);
        // optBoolean with a default of true keeps waiting while the field is missing, so only an
        // explicit false ends the wait.
        TestHost.await(() -> !TestHost.account(1).optBoolean("running", true));
        assertEquals("", prefs().getString("current_api_token", ""));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonStartService).getVisibility());
    }

    @Test
    public void aResumeWithoutTheServiceTellsThePortalItStopped() throws Exception {
        // Saves current account values while no service is running; opening the activity must then
        // report the stop and clear them.
        prefs().edit().putString("current_envoltura_uname", "ana.shop").putString("current_api_token", "tok-ana-shop").commit();
        open();
        // Waits for the running field to appear at all, then checks that it is false.
        TestHost.await(() -> TestHost.account(1).has("running"));
        assertFalse(TestHost.account(1).getBoolean("running"));
        assertEquals("", prefs().getString("current_envoltura_uname", ""));
    }

    @Test
    public void aNewInstagramPasswordIsSavedToThePortal() throws Exception {
        TestHost.pay(3, 30);
        open();
        pick(2);
        // Account 3's start asks for the current Instagram password, and that refusal is what
        // shows the new-password field.
        startAndAwait("Ingresa tu contraseña actual de Instagram para iniciar el servicio.");
        EditText newPsw = activity.findViewById(R.id.editTextNewPsw);
        assertEquals(View.VISIBLE, newPsw.getVisibility());
        newPsw.setText("ana-ig-new");
        startAndAwait("Tu servicio ha sido activado correctamente :)");
        // The portal's copy changes on update_candymv's background thread, so it is awaited.
        TestHost.await(() -> TestHost.account(3).optString("candy").equals("ana-ig-new"));
    }

    @Test
    public void logOutForgetsTheEmail() throws Exception {
        open();
        menu(R.id.item_logout);
        assertEquals("", prefs().getString("email", ""));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
