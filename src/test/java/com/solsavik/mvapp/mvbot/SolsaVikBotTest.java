package com.solsavik.mvapp.mvbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.solsavik.mvapp.InstagramAccount;
import com.solsavik.mvapp.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SolsaVikBotTest {

    @Test
    public void theAutomaticModeEndsWithThePaidPeriod() throws Exception {
        TestHost.resetStubs();
        // Moving the paid-until date one day back puts the paid period already over.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        SolsaVikBot bot = new SolsaVikBot("ana.shop", "ana-ig-1",
                new InstagramAccount(1, "tok-ana-shop", "ana.shop", "", "", yesterday));
        bot.login();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("shared_login_data", Context.MODE_PRIVATE);
        // Uses the same preferences that new_auto_mod receives next.
        bot.initializeSharedPreferences(prefs);
        assertTrue(bot.new_auto_mod(prefs));
        assertEquals(300, TestHost.instagramUser("3001").getInt("follower_count"));     // nothing followed
    }
}
