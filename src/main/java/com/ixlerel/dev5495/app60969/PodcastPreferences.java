package com.ixlerel.dev5495.app60969;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The preferences screen; it holds the stream mode (key "stream_mode", a StreamMode name) that the screens read.
 */
public class PodcastPreferences extends PreferenceActivity {

    static final String KEY_STREAM_MODE = "stream_mode";

    /**
     * The chosen stream mode; STREAM when none or an unknown one is stored.
     */
    public static StreamMode getStreamMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_STREAM_MODE, null);
        for (StreamMode mode : StreamMode.values()) {
            if (mode.name().equals(name)) return mode;
        }
        return StreamMode.STREAM;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.PreferencesTheme);
        super.onCreate(savedInstanceState);
        setTitle(R.string.menu_preferences);
        addPreferencesFromResource(R.xml.preferences);
    }
}
