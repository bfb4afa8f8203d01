/*
 * Loads the English strings and checks lookups. A listed key returns its translation, an unlisted
 * key returns itself while getRaw gives null for it, and format fills numbered placeholders. setUp
 * runs before each test, so every test starts with the "en" table loaded and "en-US" selected.
 */
package rs.lib.locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.RsSystemContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class RsLocaleTest {

    @Before
    public void setUp() {
        RsSystemContext.initialize(RuntimeEnvironment.getApplication());
        RsLocale.syncLoadLocale("lang/en.js", "en");
        // "en-US" still resolves to the "en" table loaded above.
        RsLocale.setLocale("en-US");
    }

    @Test
    public void looksKeysUpInTheShippedFileAndFallsBackToTheKey() {
        // The key keeps its misspelling; only the returned value is corrected.
        assertEquals("Landscape saved successfully", RsLocale.get("Landscape saved successfuly"));
        assertEquals("Units", RsLocale.get("Units"));
        assertNull(RsLocale.getRaw("Units"));

        // With "ru" selected and no Russian table loaded, get() returns the key unchanged.
        RsLocale.setLocale("ru");
        assertEquals("Landscape saved successfuly", RsLocale.get("Landscape saved successfuly"));
    }

    @Test
    public void formatSubstitutesArguments() {
        // {0} and {1} are replaced by the arguments in order; parentheses inside an argument stay
        // as they are.
        assertEquals("Step 2.", RsLocale.format("Step {0}.", 2));
        assertEquals("Weather forecast for Monday (March 5) in Prague",
                RsLocale.format("Weather forecast for {0} in {1}", "Monday (March 5)", "Prague"));
    }
}
