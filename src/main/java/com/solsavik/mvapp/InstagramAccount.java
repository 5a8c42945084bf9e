/*
 * Holds one portal account's data for the accounts list and the bot. The six constructor values
 * are fixed. Invoice state, the new-password flag and the Instagram figures are filled in later
 * through setters. The stored Instagram password is the only value fetched or pushed over the
 * network: calculate_candymv fills candy from the portal on a background thread, and
 * update_candymv sets it locally at once and posts it in the background. The static currentItem
 * and currentItemPosition are read by the screens that need the picked account, and the adapter's
 * tap handler writes them.
 */
package com.solsavik.mvapp;

import com.solsavik.mvapp.utils.SolsaVikUtils;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Calendar;

/**
 * An Instagram account registered on the portal, as the accounts list gives it. Serializable: it travels
 * inside the bot in MvService's Intent.
 */
public class InstagramAccount implements Serializable {

    /** The account picked in the list, and its row. */
    public static InstagramAccount currentItem;
    /**
     * Set alongside currentItem when a row is tapped, as the adapter position at that moment.
     */
    public static int currentItemPosition;

    private Integer pid;
    private String api_token;
    private String envoltura_uname;
    private String profile_picture;
    private String text_account_status;
    private Calendar calendar;          // end of the paid period; null without set-up
    /**
     * Volatile because calculate_candymv writes it from its own thread while the UI thread reads
     * it through getCandy; until that write lands, getCandy returns null.
     */
    private volatile String candy;      // the stored Instagram password
    private boolean has_invoice;
    private boolean has_active_invoice;
    private boolean flag_need_newpsw;
    private String instagramId;
    private int follower;
    private int following;
    private int actual_post_count;

    /**
     * Only these six values come from the constructor; the flags and counts start as false and 0,
     * and instagramId and candy as null, until setters or the bot fill them.
     */
    public InstagramAccount(Integer pid, String api_token, String envoltura_uname, String profile_picture,
                            String text_account_status, Calendar calendar) {
        this.pid = pid;
        this.api_token = api_token;
        this.envoltura_uname = envoltura_uname;
        this.profile_picture = profile_picture;
        this.text_account_status = text_account_status;
        this.calendar = calendar;
    }

    /** Loads the stored Instagram password from the portal, off the main thread. */
    public void calculate_candymv() {
        // Nothing joins this thread, so callers can only learn that the value arrived by polling
        // getCandy until it is non-null, as MainActivityTest's pick does.
        new Thread(() -> {
            JSONObject answer = SolsaVikUtils.request(SolsaVikUtils.PORTAL_URL + "/api/app/candymv",
                    SolsaVikUtils.form("api_token", api_token), null);
            // Any other response, including the empty object that request returns on failure,
            // leaves candy at its old value, which is null if it was never loaded.
            if (answer.optString("response").equals("ok")) {
                candy = answer.optString("candy");
            }
        }).start();
    }

    /** Saves a new stored Instagram password to the portal, off the main thread. */
    public void update_candymv(String psw) {
        // Set before the request so getCandy returns the new password at once; the request's
        // answer is never read.
        candy = psw;
        new Thread(() -> SolsaVikUtils.request(SolsaVikUtils.PORTAL_URL + "/api/app/candymv/update",
                SolsaVikUtils.form("api_token", api_token, "candy", psw), null)).start();
    }

    public Integer getPid() {
        return pid;
    }

    public String getApi_token() {
        return api_token;
    }

    public String getEnvoltura_uname() {
        return envoltura_uname;
    }

    public String getProfile_picture() {
        return profile_picture;
    }

    public String getText_account_status() {
        return text_account_status;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public String getCandy() {
        return candy;
    }

    public boolean isHas_invoice() {
        return has_invoice;
    }

    public void setHas_invoice(boolean has_invoice) {
        this.has_invoice = has_invoice;
    }

    public boolean isHas_active_invoice() {
        return has_active_invoice;
    }

    public void setHas_active_invoice(boolean has_active_invoice) {
        this.has_active_invoice = has_active_invoice;
    }

    public boolean isFlag_need_newpsw() {
        return flag_need_newpsw;
    }

    public void setFlag_need_newpsw(boolean flag_need_newpsw) {
        this.flag_need_newpsw = flag_need_newpsw;
    }

    public String getInstagramId() {
        return instagramId;
    }

    /**
     * SolsaVikBot.login sets this after an authenticated sign-in, and check_is_fraud and
     * get_followers_and_following put it into their requests.
     */
    public void setInstagramId(String instagramId) {
        this.instagramId = instagramId;
    }

    public int getFollower() {
        return follower;
    }

    /**
     * Follower, following and post counts come from the bot's get_followers_and_following and stay
     * 0 when Instagram's answer has no user object.
     */
    public void setFollower(int follower) {
        this.follower = follower;
    }

    public int getFollowing() {
        return following;
    }

    public void setFollowing(int following) {
        this.following = following;
    }

    public int getActual_post_count() {
        return actual_post_count;
    }

    public void setActual_post_count(int actual_post_count) {
        this.actual_post_count = actual_post_count;
    }
}
