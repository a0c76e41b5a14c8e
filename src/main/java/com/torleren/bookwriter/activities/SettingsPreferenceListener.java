/*
 * Reacts to changed preferences on the Settings screen. A changed theme is reloaded and flagged
 * through the screen's result code, and a changed NSFW filter is sent to the user's server
 * profile.
 */
package com.torleren.bookwriter.activities;

import android.content.SharedPreferences;

import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;
import com.torleren.bookwriter.model2.ContentFilter;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.model2.WebInterface;

final class SettingsPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    private Settings settings;

    SettingsPreferenceListener(Settings settings) {
        this.settings = settings;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("theme")) {
            // "0" is the default when the key has no stored value.
            String newTheme = sharedPreferences.getString(key, "0");
            // The theme is reloaded, and resultCode set to 2, only when the new name differs from
            // the current theme.
            if (!newTheme.equals(MyApplication.getThemeName())) {
                MyApplication.reloadTheme(settings);
                settings.resultCode = 2;
            }
        }
        if (key.equals("hideNSFW")) {
            // The local flag is reloaded first, so its new value is sent. The not-connected toast
            // shows only for a failure: any reply but NoError with a Boolean true.
            MyApplication.reloadHideNsfw(settings);
            String email = MyApplication.getUserId(settings);
            String password = MyApplication.getPassword(settings);
            // The flag is sent as the string "true" or "false", built with String.valueOf.
            ObjectResult result = WebInterface.userSetAttribute(settings, email, password, ContentFilter.HIDE_NSFW, String.valueOf(MyApplication.isHideNsfw(settings)));
            if (!(result.code == ErrorCode.NoError && (Boolean) result.value))
                BookWriterTools.showNetworkNotConnected(settings);
        }
    }
}
