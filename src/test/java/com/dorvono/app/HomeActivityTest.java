/*
 * Checks that each home card starts MainActivity with its own analysisType extra. It also checks
 * the bottom bar: it starts MainActivity without a type, shows the diary toast without starting
 * anything, and opens TestConfigActivity.
 */
package com.dorvono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void cardsOpenTheAnalysisWithTheirTypeAndTheBottomBarActsAsCoded() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // These are parallel arrays: card i must send types[i].
        int[] cards = {R.id.fullAnalysisCard, R.id.budAnalysisCard, R.id.diaryCard, R.id.emergencyAnalysisCard};
        String[] types = {"full", "bud", "diary", "emergency"};
        for (int i = 0; i < cards.length; i++) {
            home.findViewById(cards[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only its own card's start.
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(types[i], started.getStringExtra("analysisType"));
        }

        home.findViewById(R.id.navAnalyze).performClick();
        Intent analyze = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), analyze.getComponent().getClassName());
        // There is no type extra here; MainActivity then shows Full Analysis, as MainActivityTest
        // checks with a null type.
        assertFalse(analyze.hasExtra("analysisType"));

        home.findViewById(R.id.navDiary).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("Complete a full analysis first to unlock Diary", ShadowToast.getTextOfLatestToast());

        home.findViewById(R.id.navProfile).performClick();
        // The profile button goes to TestConfigActivity, not to a profile screen.
        assertEquals(TestConfigActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
