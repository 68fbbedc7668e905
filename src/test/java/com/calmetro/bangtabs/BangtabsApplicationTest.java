/*
 * Checks that Robolectric's start of the manifest's Application brings up its helpers: the
 * application's own instance, the preferences helper and the screen-size helper, which already
 * knows a width above zero.
 */
package com.calmetro.bangtabs;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calmetro.bangtabs.tools.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.evtatia.app.player.uitls.ScreenMeasureHelper;

@RunWith(RobolectricTestRunner.class)
public class BangtabsApplicationTest {

    @Test
    public void manifestStartsTheApplicationWithItsHelpers() {
        // Robolectric creates the Application named in the manifest and runs its onCreate.
        BangtabsApplication application = (BangtabsApplication) RuntimeEnvironment.getApplication();
        assertSame(application, BangtabsApplication.getInstance());
        // The no-argument getInstance must hand back the very object that the context form returns
        // for this application.
        assertSame(PreferencesHelper.getInstance(application), PreferencesHelper.getInstance());
        assertTrue(ScreenMeasureHelper.getInstance().getScreenWidth() > 0);
    }
}
