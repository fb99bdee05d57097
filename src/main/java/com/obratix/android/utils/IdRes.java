/*
 * Gives the login screen's view IDs public constants. There are six panels the screen switches
 * between, header controls, the login and register fields and buttons, activation controls, the
 * coupon views on the result panel, and the captcha views. Each constant equals its R.id value.
 */
package com.obratix.android.utils;

import com.obratix.android.R;

/**
 * 界面控件的资源ID
 */
public final class IdRes {
    /**
     * Panels, one for each step of the flow; Start checks the visibility of captcha, result and
     * activate panels to tell which step was reached.
     */
    public static final int login_panel = R.id.login_panel;
    public static final int reg_panel = R.id.reg_panel;
    public static final int activate_panel = R.id.activate_panel;
    public static final int quick_login_panel = R.id.quick_login_panel;
    public static final int result_panel = R.id.result_panel;
    public static final int captcha_panel = R.id.captcha_panel;
    /**
     * Header controls that all panels share.
     */
    public static final int back_button = R.id.back_button;
    public static final int close_button = R.id.close_button;
    public static final int header_title = R.id.header_title;
    public static final int login_switch = R.id.login_switch;
    /**
     * Login form views, including the remember checkbox and the password visibility toggle.
     */
    public static final int login_username = R.id.login_username;
    public static final int login_password = R.id.login_password;
    public static final int remember_checkbox = R.id.remember_checkbox;
    public static final int login_button = R.id.login_button;
    public static final int reg_link_button = R.id.reg_link_button;
    public static final int password_toggle_button = R.id.password_toggle_button;
    public static final int login_scroll = R.id.login_scroll;
    /**
     * Registration form views, including the agreement checkbox and a button that clears input.
     */
    public static final int reg_switch = R.id.reg_switch;
    public static final int reg_username = R.id.reg_username;
    public static final int reg_password = R.id.reg_password;
    public static final int agree_checkbox = R.id.agree_checkbox;
    public static final int reg_button = R.id.reg_button;
    public static final int reg_clear_button = R.id.reg_clear_button;
    public static final int reg_scroll = R.id.reg_scroll;
    public static final int reg_nav_button = R.id.reg_nav_button;
    public static final int activate_button = R.id.activate_button;
    public static final int activation_code = R.id.activation_code;
    /**
     * Shown after login succeeds: start_game_button, the account label and next_button.
     */
    public static final int start_game_button = R.id.start_game_button;
    public static final int logged_in_account = R.id.logged_in_account;
    public static final int help_view = R.id.help_view;
    public static final int next_button = R.id.next_button;
    /**
     * Text views that present one coupon's title, amount and date range.
     */
    public static final int coupon_title = R.id.coupon_title;
    public static final int coupon_amount = R.id.coupon_amount;
    public static final int coupon_range = R.id.coupon_range;
    /**
     * The captcha entry field, the image it is read from and the confirm button.
     */
    public static final int captcha_input = R.id.captcha_input;
    public static final int captcha_image = R.id.captcha_image;
    public static final int captcha_confirm_button = R.id.captcha_confirm_button;
}
