/*
 * Checks the game settings read back through SettingsDataUtils under Robolectric: before any save,
 * metronome, back count and auto record read true and chord name and practice mode read false;
 * after one setGameDefaultSettings call, each getter returns the saved value.
 */
package com.calmetro.bangtabs.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsDataUtilsTest {

    @Test
    public void defaultsBeforeAnythingIsSaved() {
        assertTrue(SettingsDataUtils.getGameSettingsMetronome());
        assertTrue(SettingsDataUtils.getGameSettingsBackCount());
        assertTrue(SettingsDataUtils.getGameSettingsAutoRecord());
        assertFalse(SettingsDataUtils.getGameSettingsChordName());
        assertFalse(SettingsDataUtils.getGameSettingsPracticeMode());
    }

    @Test
    public void savedSettingsAreReadBack() {
        // The call is expected to leave metronome, back count and auto record false and chord name
        // and practice mode true, each the opposite of its default above, so a getter that ignored
        // the save would fail.
        SettingsDataUtils.setGameDefaultSettings(false, false, true, false, true, true);
        assertFalse(SettingsDataUtils.getGameSettingsMetronome());
        assertFalse(SettingsDataUtils.getGameSettingsBackCount());
        assertTrue(SettingsDataUtils.getGameSettingsPracticeMode());
        assertFalse(SettingsDataUtils.getGameSettingsAutoRecord());
        assertTrue(SettingsDataUtils.getGameSettingsChordName());
        // numbered notation has no getter: it is stored under its own key
        assertTrue(PreferencesHelper.getInstance().getBoolean("game_default_settings_of_number_notation_state" + SettingsDataUtils.getUid()));
    }
}
