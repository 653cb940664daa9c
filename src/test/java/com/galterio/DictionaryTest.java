/*
 * Checks the Dictionary application's text styles, its clipboard helper, its teen-code map helpers
 * and its interstitial-ad countdown, each test calling the application instance Robolectric
 * creates. The ad is read from a private field by reflection, so a test can see when a shown ad
 * has been replaced by a new one.
 */
package com.galterio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.galterio.Dictionary.STYLE;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {
    /**
     * Robolectric builds the application class named in the manifest, so this cast holds only
     * while that class is Dictionary.
     */
    private final Dictionary dictionary = (Dictionary) RuntimeEnvironment.getApplication();

    private InterstitialAd ad() throws Exception {
        // The field name must match Dictionary's private field exactly, or every test that reads
        // the ad fails with NoSuchFieldException.
        Field field = Dictionary.class.getDeclaredField("mInterstitialAd");
        field.setAccessible(true);
        return (InterstitialAd) field.get(dictionary);
    }

    @Test
    public void appStartLoadsAnAdAndNoCountdownIsStored() throws Exception {
        assertTrue(ad().isLoaded());
        assertFalse(dictionary.isEndAdsCountDown());
    }

    @Test
    public void teenCodeReplacesWholeWordsThenLetters() {
        // Whole words are looked up first, so "không" maps straight to "hEm"; "việt" is not such a
        // word and goes letter by letter.
        assertEquals("hEm", dictionary.encode("không", STYLE.TEEN_CODE));
        assertEquals("\\/j3^.t", dictionary.encode("việt", STYLE.TEEN_CODE));
        assertEquals("><j|\\| c|-|4`0", dictionary.encode("xin chào", STYLE.TEEN_CODE));
    }

    @Test
    public void teenCodeRules() {
        // Whole words only: "emm" goes through the letter pass.
        assertEquals("a e 3|V||V|", dictionary.encode("anh em emm", STYLE.TEEN_CODE));
        // Each tone adds a fixed mark after the base: grave `, acute ', hook ?, tilde ~, dot. On ẵ
        // the ă becomes @, ô keeps its ^, but ở and ự lose the horn.
        assertEquals("4` 4' 4? 4~ 4. @~ 0^' 0? u. +)", dictionary.encode("à á ả ã ạ ẵ ố ở ự đ", STYLE.TEEN_CODE));
        // f, j, w and z, digits and a toned y pass through.
        assertEquals("fjwz2 ý", dictionary.encode("fjwz2 ý", STYLE.TEEN_CODE));
    }

    @Test
    public void reverseTurnsTheWholeLine() {
        assertEquals("oahc nix", dictionary.encode("xin chao", STYLE.REVERSE));
    }

    @Test
    public void circleMakesLettersCircled() {
        assertEquals("ⓧⓘⓝ ⓒⓗàⓞ", dictionary.encode("xin chào", STYLE.CIRCLE));
    }

    @Test
    public void backwardTurnsLettersUpsideDownButLosxz() {
        // Letters that read the same upside down (l, o, s, x, z) stay; i becomes !.
        assertEquals("ɥǝllo s!x zoo", dictionary.encode("hello six zoo", STYLE.BACKWARD));
    }

    @Test
    public void addSSuffixesEveryWord() {
        assertEquals("hi's there's", dictionary.encode("hi there", STYLE.ADD_S));
    }

    @Test
    public void arabicNormalisesTheInput() {
        // The input is trimmed, lowercased, and each whitespace run becomes one space.
        assertEquals("xin chào", dictionary.encode("  Xin \t CHÀO\n", STYLE.ARABIC));
    }

    @Test
    public void emptyInputGivesEmptyOutputInEveryStyle() {
        for (STYLE style : STYLE.values()) {
            // The style name is the failure message, so a failure says which style broke.
            assertEquals(style.name(), "", dictionary.encode(" \t ", style));
        }
    }

    @Test
    public void copyToClipBoardLabelsTheClip() {
        Dictionary.copyToClipBoard(dictionary, "hEm");
        ClipData clip = ((ClipboardManager) dictionary.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals(dictionary.getString(R.string.label_copy), clip.getDescription().getLabel());
        assertEquals("hEm", clip.getItemAt(0).getText());
    }

    @Test
    public void adCountdownShowsAnAdOnCalls36And73() throws Exception {
        // The ad shows when the stored count reaches 36, and the next call stores 0, so one cycle
        // is 37 calls: 36 at call 36, 0 at call 37, 36 again at call 73.
        String key = dictionary.getString(R.string.ads_count_down_key);
        for (int call = 1; call <= 73; call++) {
            InterstitialAd before = ad();
            dictionary.incrementAdsCountDown();
            // A shown ad opens, and Dictionary loads a fresh one.
            assertEquals("call " + call, call == 36 || call == 73, ad() != before);
            assertTrue(ad().isLoaded());
            assertEquals(call <= 36 ? call : call - 37,
                    dictionary.getSharedPreferences("ads_count_down", 0).getInt(key, -1));
        }
    }

    @Test
    public void teenDictionaryHelpers() {
        Map<Integer, String> map = new HashMap<>();
        Dictionary.addToVietNameseTeenCode("j", Dictionary.getCodePointAtStart("y"),
                Dictionary.getCodePointAtStart("ỳ"), -1, -1, -1, Dictionary.getCodePointAtStart("ỵz"), map);
        // Six code points were passed, but the three -1 slots are skipped, leaving 3 entries.
        assertEquals(3, map.size());
        // A null map must not throw.
        Dictionary.addToVietNameseTeenCode("x", 1, 2, 3, 4, 5, 6, null);
        // The live map: a change shows in later encodes.
        dictionary.getTeenDic().putAll(map);
        // The slots are plain, grave, acute, hook, tilde, dot, so ỳ gives j`, ỵ gives j., and y
        // gives j.
        assertEquals("j`j.j", dictionary.encode("ỳỵy", STYLE.TEEN_CODE));
    }
}
