package com.solsavik.mvapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solsavik.mvapp.mvbot.SolsaVikBot;
import com.solsavik.mvapp.utils.SolsaVikUtils;

import org.json.JSONObject;

import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

/** What the tests and the start need of the host: the stand-ins in stubs/, and waiting for the app. */
public class TestHost {

    /** Starts the stand-ins on the ports of portal.url and instagram.url if they are not running, and resets their data. */
    public static void resetStubs() throws Exception {
        String[][] stubs = {{"portal.py", SolsaVikUtils.PORTAL_URL}, {"instagram.py", SolsaVikBot.INSTAGRAM_URL}};
        for (String[] stub : stubs) {
            if (SolsaVikUtils.request(stub[1] + "/test/reset", "", null).length() == 0) {
                // The port argument is the text after the URL's last colon.
                Process process = new ProcessBuilder("python3", "stubs/" + stub[0],
                        stub[1].substring(stub[1].lastIndexOf(':') + 1)).inheritIO().start();
                Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
                // Polls up to 100 times with 100 ms sleeps, about ten seconds. If the reset never
                // answers, the method returns without failing.
                for (int i = 0; i < 100 && SolsaVikUtils.request(stub[1] + "/test/reset", "", null).length() == 0; i++) {
                    Thread.sleep(100);
                }
            }
        }
    }

    public static JSONObject portal(String path, Object... form) {
        return SolsaVikUtils.request(SolsaVikUtils.PORTAL_URL + path, SolsaVikUtils.form(form), null);
    }

    /** The portal stand-in's record of an account. */
    public static JSONObject account(int pid) {
        return portal("/test/account", "pid", pid).optJSONObject("account");
    }

    /** Marks the account paid until the day that is that many days away. */
    public static void pay(int pid, int days) {
        Calendar until = Calendar.getInstance();
        until.add(Calendar.DAY_OF_MONTH, days);
        // %tF formats the date as yyyy-MM-dd.
        portal("/test/pay", "pid", pid, "until", String.format("%tF", until));
    }

    public static JSONObject instagramUser(String id) {
        return SolsaVikUtils.request(SolsaVikBot.INSTAGRAM_URL + "/api/v1/users/" + id + "/info/", null, null).optJSONObject("user");
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The ten seconds come from 200 rounds of 50 ms sleeps. Each round first runs main-looper
        // tasks due within 20 ms of shadow time.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for the app");
    }
}
