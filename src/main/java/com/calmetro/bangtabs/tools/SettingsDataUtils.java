/*
 * Static helpers that store game default settings and metronome tool values through the
 * PreferencesHelper singleton. setGameDefaultSettings writes a "has set" flag together with six
 * booleans, each under a key ending in the getUid suffix. Each game getter reads that flag first
 * and returns its stored value only when the flag is true; otherwise it returns a fixed default.
 * The metronome setters store ints under keys without the suffix.
 */
package com.calmetro.bangtabs.tools;

import java.util.HashMap;

public class SettingsDataUtils {
    private final static HashMap<String, String> sDateMap;

    /**
     * Always returns "_0", so a key becomes, for example, "game_default_settings_of_metronome_0".
     */
    public static String getUid() {
        String uid = "0";
        return "_" + uid;
    }

    public static void setGameDefaultSettings(boolean metronome, boolean backCount, boolean practiceMode, boolean autoRecord,
                                              boolean numberNotation, boolean showChordName) {
        // The getters test this flag before reading any stored value, so all six values take
        // effect together once it is true.
        PreferencesHelper.getInstance().putBoolean("has_setted_game_settings" + getUid(), true);
        PreferencesHelper.getInstance().putBoolean("game_default_settings_of_metronome" + getUid(), metronome);
        PreferencesHelper.getInstance().putBoolean("game_default_settings_of_back_count" + getUid(), backCount);
        PreferencesHelper.getInstance().putBoolean("game_default_settings_of_practice_mode" + getUid(), practiceMode);
        PreferencesHelper.getInstance().putBoolean("game_default_settings_of_auto_record" + getUid(), autoRecord);
        PreferencesHelper.getInstance().putBoolean("game_default_settings_of_number_notation_state" + getUid(), numberNotation);
        PreferencesHelper.getInstance().putBoolean("game_default_settings_of_chord_name" + getUid(), showChordName);
    }

    public static boolean getGameSettingsChordName() {
        boolean hasSetted = PreferencesHelper.getInstance().getBoolean("has_setted_game_settings" + getUid());

        // Until settings are saved, chord names default to false.
        if (hasSetted)
            return PreferencesHelper.getInstance().getBoolean("game_default_settings_of_chord_name" + getUid());
        else
            return false;
    }

    public static boolean getGameSettingsMetronome() {
        boolean hasSetted = PreferencesHelper.getInstance().getBoolean("has_setted_game_settings" + getUid());

        // Until settings are saved, the metronome defaults to true.
        if (hasSetted)
            return PreferencesHelper.getInstance().getBoolean("game_default_settings_of_metronome" + getUid());
        else
            return true;
    }

    public static boolean getGameSettingsBackCount() {
        boolean hasSetted = PreferencesHelper.getInstance().getBoolean("has_setted_game_settings" + getUid());

        // Until settings are saved, the back count defaults to true.
        if (hasSetted)
            return PreferencesHelper.getInstance().getBoolean("game_default_settings_of_back_count" + getUid());
        else
            return true;
    }

    public static boolean getGameSettingsPracticeMode() {
        boolean hasSetted = PreferencesHelper.getInstance().getBoolean("has_setted_game_settings" + getUid());

        // Until settings are saved, practice mode defaults to false.
        if (hasSetted)
            return PreferencesHelper.getInstance().getBoolean("game_default_settings_of_practice_mode" + getUid());
        else
            return false;
    }

    public static boolean getGameSettingsAutoRecord() {
        boolean hasSetted = PreferencesHelper.getInstance().getBoolean("has_setted_game_settings" + getUid());

        // Until settings are saved, auto record defaults to true.
        if (hasSetted)
            return PreferencesHelper.getInstance().getBoolean("game_default_settings_of_auto_record" + getUid());
        else
            return true;
    }

    /**
     * 节拍器
     */
    public static void setToolMetronomeSubValue(int value) {
        // These int keys have no getUid suffix, unlike the game setting keys.
        PreferencesHelper.getInstance().putInt("tool_metronome_sub_value",value);
    }

    public static void setToolMetronomeUpValue(int value) {
        PreferencesHelper.getInstance().putInt("tool_metronome_up_value",value);

    }

    public static void setToolMetronomeValue(int value) {
        PreferencesHelper.getInstance().putInt("tool_metronome_value",value);

    }

    static {
        // Runs once when the class loads and leaves the map empty.
        sDateMap = new HashMap<String, String>();

    }
}
