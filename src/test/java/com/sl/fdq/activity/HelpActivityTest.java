/*
 * Checks that the help screen shows only the layout for the default locale's language and hides
 * the others. Each pass sets the default locale, builds a fresh HelpActivity and compares every
 * layout's visibility. The @After hook restores the saved locale so later tests are not affected.
 */
package com.sl.fdq.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    private final Locale saved = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    @Test
    public void showsTheHelpOfTheLanguageOrEnglish() {
        String[] languages = {"zh", "nl", "fr", "pt", "en", "de"};
        // This array runs parallel to languages: index i holds the layout expected to be visible.
        // "de" has no layout of its own, so it maps to us_lay like "en".
        int[] shown = {R.id.zh_lay, R.id.hl_lay, R.id.french_lay, R.id.ptpt_lay, R.id.us_lay, R.id.us_lay};
        int[] all = {R.id.zh_lay, R.id.hl_lay, R.id.french_lay, R.id.ptpt_lay, R.id.us_lay};
        for (int i = 0; i < languages.length; i++) {
            Locale.setDefault(new Locale(languages[i], "BE"));
            HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
            for (int lay : all) {
                assertEquals(languages[i], lay == shown[i] ? View.VISIBLE : View.GONE,
                        help.findViewById(lay).getVisibility());
            }
        }
    }
}
