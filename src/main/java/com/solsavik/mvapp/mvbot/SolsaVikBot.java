package com.solsavik.mvapp.mvbot;

import android.content.SharedPreferences;

import com.solsavik.mvapp.InstagramAccount;
import com.solsavik.mvapp.utils.SolsaVikUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The growth bot: signs in to Instagram as the account and, in automatic mode, follows the authors of recent
 * posts on the account's hashtags and locations, one of them a round, until the account's paid period ends.
 * Serializable: MvService takes it back out of its Intent, Instagram session included.
 */
public class SolsaVikBot implements Serializable {

    /** Instagram's base address. The system property instagram.url points the bot at another one. */
    public static final String INSTAGRAM_URL = System.getProperty("instagram.url", "https://www.instagram.com");
    /**
     * Counted from the end of a round, not from its scheduled time. A round that takes 3 minutes
     * makes a 23-minute cycle.
     */
    private static final int MINUTES_BETWEEN_ROUNDS = 20;

    private String username;
    private String psw;
    private InstagramAccount instagramAccount;
    /**
     * Never null, so getInstagramLoginResult works before login. Each login overwrites its three
     * fields.
     */
    private InstagramLoginResult instagramLoginResult = new InstagramLoginResult();
    /**
     * Null until an authenticated login. Until then Instagram requests go out without a Cookie
     * header.
     */
    private String session;                 // Instagram's session cookie
    private boolean is_fraud;
    private ArrayList<String> targets;      // "#hashtag" or location, from the portal
    private int next_target;

    public SolsaVikBot(String username, String psw, InstagramAccount instagramAccount) {
        this.username = username;
        this.psw = psw;
        this.instagramAccount = instagramAccount;
    }

    public void login() {
        JSONObject answer = SolsaVikUtils.request(INSTAGRAM_URL + "/accounts/login/",
                SolsaVikUtils.form("username", username, "password", psw), null);
        instagramLoginResult.setIs_authenticated(answer.optBoolean("authenticated"));
        instagramLoginResult.setIs_user(answer.optBoolean("user"));
        instagramLoginResult.setIs_checkpoint_required(answer.optString("message").equals("checkpoint_required"));
        if (instagramLoginResult.isIs_authenticated()) {
            // request puts only the first name=value of the Set-Cookie header under "set_cookie".
            session = answer.optString("set_cookie");
            instagramAccount.setInstagramId(answer.optString("userId"));
        }
    }

    /** Asks the portal whether this Instagram id already had its trial under another account. */
    public void check_is_fraud() {
        is_fraud = SolsaVikUtils.request(SolsaVikUtils.PORTAL_URL + "/api/app/fraud", SolsaVikUtils.form(
                "pid", instagramAccount.getPid(), "instagram_id", instagramAccount.getInstagramId()), null)
                .optBoolean("is_fraud");
    }

    public void get_followers_and_following() {
        JSONObject user = SolsaVikUtils.request(INSTAGRAM_URL + "/api/v1/users/" + instagramAccount.getInstagramId()
                + "/info/", null, session).optJSONObject("user");
        if (user != null) {
            instagramAccount.setFollower(user.optInt("follower_count"));
            instagramAccount.setFollowing(user.optInt("following_count"));
            instagramAccount.setActual_post_count(user.optInt("media_count"));
        }
    }

    /** False when Instagram refuses the follow (a blocked or restricted account). */
    public boolean follow(String userId) {
        return SolsaVikUtils.request(INSTAGRAM_URL + "/web/friendships/" + userId + "/follow/", "", session)
                .optString("status").equals("ok");
    }

    /** Schedules the first action, now. */
    public void initializeSharedPreferences(SharedPreferences prefs) {
        schedule(prefs, Calendar.getInstance());
    }

    /**
     * One round of the automatic mode: waits until the next action's time, follows the authors of the recent
     * posts on the next hashtag or location and schedules the next action. True once the paid period is over.
     */
    public boolean new_auto_mod(SharedPreferences prefs) {
        // Written by schedule, so initializeSharedPreferences must run first. A missing value
        // splits to [""], and parseInt then throws.
        String[] at = prefs.getString("calendar_nextaction_txt", "").split(",");
        Calendar next = Calendar.getInstance();
        // The month is 0-based, as stored from Calendar.MONTH. Milliseconds are kept from now, so
        // the wait can be up to 999 ms off.
        next.set(Integer.parseInt(at[0]), Integer.parseInt(at[1]), Integer.parseInt(at[2]),
                Integer.parseInt(at[3]), Integer.parseInt(at[4]), Integer.parseInt(at[5]));
        try {
            // A time already past gives 0, and the round runs at once.
            Thread.sleep(Math.max(0, next.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();     // MvService's loop ends on it
            return false;
        }
        Calendar end = instagramAccount.getCalendar();
        // Checked after the wait, so a period that ends during the sleep stops before any follow.
        // A null end counts as over.
        if (end == null || !Calendar.getInstance().before(end)) {
            return true;
        }
        if (!targets().isEmpty()) {
            // Round-robin over the targets. With 3 targets, rounds 0, 1, 2, 3 use targets 0, 1, 2,
            // 0.
            String target = targets.get(next_target++ % targets.size());
            try {
                // Hashtags go without their "#". Both kinds are URL-encoded.
                String where = target.startsWith("#") ? "tags/" + URLEncoder.encode(target.substring(1), "UTF-8")
                        : "locations/" + URLEncoder.encode(target, "UTF-8");
                JSONArray posts = SolsaVikUtils.request(INSTAGRAM_URL + "/explore/" + where + "/", null, session)
                        .optJSONArray("posts");
                // follow's result is ignored. A post without "owner" throws and ends this round's
                // follows at that post.
                for (int i = 0; posts != null && i < posts.length(); i++) {
                    follow(posts.getJSONObject(i).getString("owner"));
                }
            } catch (Exception e) {
                System.err.println("Exception on Requests " + e);
            }
        }
        Calendar then = Calendar.getInstance();
        then.add(Calendar.MINUTE, MINUTES_BETWEEN_ROUNDS);
        // next_target has already moved on, so next_action_name names the following round's
        // target.
        schedule(prefs, then);
        return false;
    }

    /** The account's hashtags and locations, loaded from the portal once. */
    private ArrayList<String> targets() {
        // Loaded only once per bot. A failed portal call leaves an empty list, which is kept and
        // never retried.
        if (targets == null) {
            JSONObject answer = SolsaVikUtils.request(SolsaVikUtils.PORTAL_URL + "/api/app/targets",
                    SolsaVikUtils.form("api_token", instagramAccount.getApi_token()), null);
            targets = new ArrayList<>();
            JSONArray hashtags = answer.optJSONArray("hashtags"), locations = answer.optJSONArray("locations");
            for (int i = 0; hashtags != null && i < hashtags.length(); i++) {
                // Hashtags are added before locations, which sets the order of the rounds.
                targets.add("#" + hashtags.optString(i));
            }
            for (int i = 0; locations != null && i < locations.length(); i++) {
                targets.add(locations.optString(i));
            }
        }
        return targets;
    }

    /** Stores when the next action runs ("year,month,day,hour,minute,second", month as Calendar.MONTH) and what it is. */
    private void schedule(SharedPreferences prefs, Calendar when) {
        // commit writes synchronously, so the new values are on disk once this returns.
        prefs.edit()
                .putString("calendar_nextaction_txt", when.get(Calendar.YEAR) + "," + when.get(Calendar.MONTH) + ","
                        + when.get(Calendar.DAY_OF_MONTH) + "," + when.get(Calendar.HOUR_OF_DAY) + ","
                        + when.get(Calendar.MINUTE) + "," + when.get(Calendar.SECOND))
                .putString("next_action_name", targets().isEmpty() ? "" : "Seguir " + targets.get(next_target % targets.size()))
                .commit();
    }

    public String getPsw() {
        return psw;
    }

    public InstagramAccount getInstagramAccount() {
        return instagramAccount;
    }

    public InstagramLoginResult getInstagramLoginResult() {
        return instagramLoginResult;
    }

    public boolean isIs_fraud() {
        return is_fraud;
    }
}
