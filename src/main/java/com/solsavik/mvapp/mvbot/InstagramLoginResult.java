/*
 * Serializable holder of three login outcome flags: authenticated, user found, and checkpoint
 * required.
 */
package com.solsavik.mvapp.mvbot;

import java.io.Serializable;

public class InstagramLoginResult  implements Serializable {
    /**
     * Each flag starts false, so a result that is never set reads as a failed, unverified login.
     */
    private boolean is_authenticated=false;
    private boolean is_user=false;
    private boolean is_checkpoint_required=false;

    public boolean isIs_authenticated() {
        return is_authenticated;
    }

    public void setIs_authenticated(boolean is_authenticated) {
        this.is_authenticated = is_authenticated;
    }

    public boolean isIs_user() {
        return is_user;
    }

    public void setIs_user(boolean is_user) {
        this.is_user = is_user;
    }

    public boolean isIs_checkpoint_required() {
        return is_checkpoint_required;
    }

    public void setIs_checkpoint_required(boolean is_checkpoint_required) {
        this.is_checkpoint_required = is_checkpoint_required;
    }
}
