/*
 * Runs as the app's Application object and holds the text-style dictionaries and an
 * interstitial-ad counter that the rest of the app reaches through it. onCreate installs
 * LeakCanary, starts loading an ad, opens the preferences file and fills the teen-code, circle and
 * backward maps, so encode and the ad methods depend on onCreate having run first. encode turns
 * the input into lowercase words held in WordsState objects and rewrites them according to a
 * STYLE. The rewrite is a whole-word swap, a per-character map lookup or a suffix, and the words
 * are then joined with single spaces. incrementAdsCountDown keeps a rolling counter in preferences
 * and shows the loaded interstitial when the stored value reaches the limit; opening an ad starts
 * loading the next one.
 */
package com.galterio;

import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.leakcanary.LeakCanary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Dictionary extends Application {
    /**
     * Stored counter value at which isEndAdsCountDown returns true, so the next increment shows an
     * ad.
     */
    private static final int ADS_COUNTDOWN = 35;
    /**
     * Keys are code points of lowercase characters, including Vietnamese tone-marked vowels;
     * values are their teen-code strings.
     */
    private HashMap<Integer, String> teenDic;
    /**
     * Maps the code points of a to z to circled letters; any other character has no entry.
     */
    private HashMap<Integer, String> circleDic;
    /**
     * Maps the code points of the letters listed in initBackwardStyle to upside-down look-alikes.
     */
    private HashMap<Integer, String> backwardDic;
    /**
     * initAds replaces this with a new instance that is still loading, both in onCreate and each
     * time a shown ad opens.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Advances once per increment and is written to pref each time; it counts from 0 to
     * ADS_COUNTDOWN + 1 and then goes back to 0.
     */
    private int mAdsCountDown;
    /**
     * Assigned in onCreate; incrementAdsCountDown and isEndAdsCountDown throw if they run before
     * that.
     */
    private SharedPreferences pref;


    /**
     * ARABIC leaves the words unchanged, so its only effect is the normalization in encode.
     */
    public enum STYLE {ADD_S, REVERSE, CIRCLE, BACKWARD, ARABIC, TEEN_CODE}

    public static void copyToClipBoard(Context context, String copiedText) {
        // Before Honeycomb only the text-based clipboard exists, so the text is set directly;
        // later versions take a ClipData labelled with R.string.label_copy.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(copiedText);

        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(
                    context.getString(R.string.label_copy), copiedText);
            clipboard.setPrimaryClip(clip);

        }
    }

    // Maps a base letter and each of its tone-marked variants (-1 = none) to the replacement plus a tone symbol.
    public static void addToVietNameseTeenCode(String character, int characterKey, int graveKey, int acuteKey, int question_markKey, int tildeKey, int dotKey, Map map) {
        // A null map makes this a no-op. Later puts overwrite earlier ones for the same key. For
        // example, the call for "4" maps a to "4", à to "4`" and ạ to "4.".
        if (map != null) {
            map.put(characterKey, character);
            if (graveKey != -1) {
                map.put(graveKey, character + "`");
            }
            if (acuteKey != -1) {
                map.put(acuteKey, character + "'");
            }
            if (question_markKey != -1) {
                map.put(question_markKey, character + "?");
            }
            if (tildeKey != -1) {
                map.put(tildeKey, character + "~");
            }
            if (dotKey != -1) {
                map.put(dotKey, character + ".");
            }
        }
    }

    public static int getCodePointAtStart(String character) {
        // Throws StringIndexOutOfBoundsException on an empty string; every caller in this class
        // passes a single letter.
        return character.codePointAt(0);
    }

    public void showInterstitialAds() {
        // If no ad has finished loading, nothing is shown and the counter still moves on, so that
        // turn passes without an ad.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    // Loading the next ad as soon as this one opens gives it time to be ready when
                    // the counter next reaches the limit.
                    initAds();
                }
            });
            mInterstitialAd.show();
        }
    }

    public void incrementAdsCountDown() {
        // The check reads the stored value before this call changes it. Trace with mAdsCountDown
        // at 35 and 35 stored: the ad is shown and 36 is stored. On the next call 36 is above 35,
        // so 0 is stored.
        if (isEndAdsCountDown()) {
            showInterstitialAds();
        }
        mAdsCountDown = mAdsCountDown > ADS_COUNTDOWN ? 0 : mAdsCountDown + 1;
        // apply updates the in-memory preferences at once, so the next isEndAdsCountDown sees the
        // new value even before the disk write finishes.
        pref.edit().putInt(getString(R.string.ads_count_down_key), mAdsCountDown).apply();
    }

    public boolean isEndAdsCountDown() {
        // An absent key yields -1, which never equals the limit, so no ad is shown until a value
        // has been stored.
        return pref.getInt(getString(R.string.ads_count_down_key), -1) == ADS_COUNTDOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LeakCanary.install(this);
        // Ad loading starts before pref is assigned; pref and the three maps must all be ready
        // before any call to encode or incrementAdsCountDown.
        initAds();
        pref = getSharedPreferences(getString(R.string.ads_count_down), MODE_PRIVATE);
        initTeenCodeStyle();
        initCircleStyle();
        initBackwardStyle();
    }

    private void initBackwardStyle() {
        backwardDic = new HashMap<>();
        // Letters without an entry here, such as l, o, s, x and z, pass through applyDic
        // unchanged.
        backwardDic.put(getCodePointAtStart("a"), "ɐ");
        backwardDic.put(getCodePointAtStart("b"), "q");
        backwardDic.put(getCodePointAtStart("c"), "ɔ");
        backwardDic.put(getCodePointAtStart("d"), "p");
        backwardDic.put(getCodePointAtStart("e"), "ǝ");
        backwardDic.put(getCodePointAtStart("f"), "ɟ");
        backwardDic.put(getCodePointAtStart("g"), "ƃ");
        backwardDic.put(getCodePointAtStart("h"), "ɥ");
        backwardDic.put(getCodePointAtStart("i"), "!");
        backwardDic.put(getCodePointAtStart("j"), "ɾ");
        backwardDic.put(getCodePointAtStart("k"), "ʞ");
        backwardDic.put(getCodePointAtStart("m"), "ɯ");
        backwardDic.put(getCodePointAtStart("n"), "u");
        backwardDic.put(getCodePointAtStart("p"), "b");
        backwardDic.put(getCodePointAtStart("q"), "d");
        backwardDic.put(getCodePointAtStart("r"), "ɹ");
        backwardDic.put(getCodePointAtStart("t"), "ʇ");
        backwardDic.put(getCodePointAtStart("u"), "n");
        backwardDic.put(getCodePointAtStart("v"), "ʌ");
        backwardDic.put(getCodePointAtStart("w"), "ʍ");
        backwardDic.put(getCodePointAtStart("y"), "ʎ");
    }

    private void initCircleStyle() {
        circleDic = new HashMap<>();
        // Only the 26 basic letters are mapped; digits, punctuation and accented letters are
        // copied as they are.
        circleDic.put(getCodePointAtStart("a"), "ⓐ");
        circleDic.put(getCodePointAtStart("b"), "ⓑ");
        circleDic.put(getCodePointAtStart("c"), "ⓒ");
        circleDic.put(getCodePointAtStart("d"), "ⓓ");
        circleDic.put(getCodePointAtStart("e"), "ⓔ");
        circleDic.put(getCodePointAtStart("f"), "ⓕ");
        circleDic.put(getCodePointAtStart("g"), "ⓖ");
        circleDic.put(getCodePointAtStart("h"), "ⓗ");
        circleDic.put(getCodePointAtStart("i"), "ⓘ");
        circleDic.put(getCodePointAtStart("j"), "ⓙ");
        circleDic.put(getCodePointAtStart("k"), "ⓚ");
        circleDic.put(getCodePointAtStart("l"), "ⓛ");
        circleDic.put(getCodePointAtStart("m"), "ⓜ");
        circleDic.put(getCodePointAtStart("n"), "ⓝ");
        circleDic.put(getCodePointAtStart("o"), "ⓞ");
        circleDic.put(getCodePointAtStart("p"), "ⓟ");
        circleDic.put(getCodePointAtStart("q"), "ⓠ");
        circleDic.put(getCodePointAtStart("r"), "ⓡ");
        circleDic.put(getCodePointAtStart("s"), "ⓢ");
        circleDic.put(getCodePointAtStart("t"), "ⓣ");
        circleDic.put(getCodePointAtStart("u"), "ⓤ");
        circleDic.put(getCodePointAtStart("v"), "ⓥ");
        circleDic.put(getCodePointAtStart("w"), "ⓦ");
        circleDic.put(getCodePointAtStart("x"), "ⓧ");
        circleDic.put(getCodePointAtStart("y"), "ⓨ");
        circleDic.put(getCodePointAtStart("z"), "ⓩ");
    }

    private void initAds() {
        // The application context is used, so the ad object is tied to no Activity.
        mInterstitialAd = new InterstitialAd(getApplicationContext());
        mInterstitialAd.setAdUnitId(getString(R.string.ads_id));
        // The keywords are sent with every request as targeting hints.
        AdRequest adRequest = new AdRequest.Builder().addKeyword("game").addKeyword("teen").addKeyword("vietnamese").addKeyword("message").addKeyword("education").build();
        mInterstitialAd.loadAd(adRequest);
    }


    public Map<Integer, String> getTeenDic() {
        // Hands out the map that encode itself uses, so a caller's changes affect later encodings.
        return teenDic;
    }

    public String encode(String originString, STYLE style) {
        StringBuilder result = new StringBuilder();
        // Trims, collapses each run of whitespace to one space and lowercases with the default
        // locale. For example, "  Xin   Chào " becomes "xin chào". Empty input becomes "", which
        // splits into a single empty word.
        originString = originString.trim().replaceAll("\\s+", " ").toLowerCase();
        List<WordsState> wordsStates = new ArrayList<>();
        for (String word : originString.split("\\s")) {
            wordsStates.add(new WordsState(word, false));
        }
        switch (style) {
            case TEEN_CODE:
                // First pass: exact whole-word swaps. Any word swapped here is flagged encoded so
                // the per-character pass below skips it.
                for (WordsState ws : wordsStates) {
                    specialWordTeenCode(ws, "lắm", "|_e\'m");
                    specialWordTeenCode(ws, "vui", "dzui");
                    specialWordTeenCode(ws, "vẻ", "dze?");
                    specialWordTeenCode(ws, "vô", "dzo^");
                    specialWordTeenCode(ws, "duyên", "dzye^n");
                    specialWordTeenCode(ws, "vẩn", "\\/i?n");
                    specialWordTeenCode(ws, "không", "hEm");
                    specialWordTeenCode(ws, "có", "k04\'");
                    specialWordTeenCode(ws, "của", "of");
                    specialWordTeenCode(ws, "chồng", "ck");
                    specialWordTeenCode(ws, "vợ", "vk");
                    specialWordTeenCode(ws, "anh", "a");
                    specialWordTeenCode(ws, "em", "e");
                    specialWordTeenCode(ws, "chị", "ckj");
                }


                for (WordsState ws : wordsStates) {
                    // Second pass: each character of an unflagged word is looked up by code point.
                    // For example, "chào" becomes c, "|-|", "4`", "0", giving "c|-|4`0".
                    if (!ws.isEncoded()) {
                        StringBuilder temp = new StringBuilder();
                        String text = ws.getText();
                        for (int i = 0; i < text.length(); i++) {
                            int key = text.codePointAt(i);
                            if (teenDic.containsKey(key)) {
                                temp.append(teenDic.get(key));
                            } else {
                                // A character with no entry, such as f, w or z, is copied
                                // unchanged.
                                temp.append(text.substring(i, i + 1));
                            }
                        }
                        ws.setText(temp.toString());
                        ws.setEncoded(true);
                    }
                }
                break;
            case ADD_S:
                // Without this check an empty input would come back as "'s".
                if (!TextUtils.isEmpty(originString)) {
                    for (WordsState ws : wordsStates) {
                        ws.setText(ws.getText() + "'s");
                    }
                }
                break;
            case REVERSE:
                if (!TextUtils.isEmpty(originString)) {
                    // Reverses the whole normalized string, spaces included, and returns at once
                    // without the word join. For example, "ab cd" becomes "dc ba".
                    return new StringBuilder(originString).reverse().toString();
                }
                break;
            case CIRCLE:
                applyDic(originString, wordsStates, circleDic);
                break;
            case BACKWARD:
                applyDic(originString, wordsStates, backwardDic);
                break;
            case ARABIC:
                break;
        }

        // Joins the words with single spaces; trim removes the leading space added before the
        // first word.
        for (WordsState ws : wordsStates) {
            result.append(" ").append(ws.getText());
        }
        return result.toString().trim();
    }

    private void applyDic(String originString, List<WordsState> wordsStates, HashMap<Integer, String> dic) {
        // Empty input is left alone; otherwise each character of each word is swapped by code
        // point when the map has it and copied otherwise.
        if (!TextUtils.isEmpty(originString)) {
            for (WordsState ws : wordsStates) {
                StringBuilder temp = new StringBuilder();
                String text = ws.getText();
                for (int i = 0; i < text.length(); i++) {
                    int key = text.codePointAt(i);
                    if (dic.containsKey(key)) {
                        temp.append(dic.get(key));
                    } else {
                        temp.append(text.substring(i, i + 1));
                    }
                }
                ws.setText(temp.toString());
            }
        }
    }

    private void specialWordTeenCode(WordsState ws, String original, String special) {
        // Matches only the entire lowercased word. The encoded flag is not checked, so a swap
        // result that equals a later original would be swapped again; none of the pairs in encode
        // does this.
        if (ws.getText().equals(original)) {
            ws.setText(special);
            ws.setEncoded(true);
        }
    }

    private void initTeenCodeStyle() {
        // Several bases share an output: ă and â both give "@", o and ơ give "0", and u and ư give
        // "u". The tone marks become `, ', ?, ~ and . after the base.
        teenDic = new HashMap<>();
        addToVietNameseTeenCode("4", getCodePointAtStart("a"), getCodePointAtStart("à"), getCodePointAtStart("á"), getCodePointAtStart("ả"), getCodePointAtStart("ã"), getCodePointAtStart("ạ"), teenDic);
        addToVietNameseTeenCode("@", getCodePointAtStart("ă"), getCodePointAtStart("ằ"), getCodePointAtStart("ắ"), getCodePointAtStart("ẳ"), getCodePointAtStart("ẵ"), getCodePointAtStart("ặ"), teenDic);
        addToVietNameseTeenCode("@", getCodePointAtStart("â"), getCodePointAtStart("ầ"), getCodePointAtStart("ấ"), getCodePointAtStart("ẩ"), getCodePointAtStart("ẫ"), getCodePointAtStart("ậ"), teenDic);
        addToVietNameseTeenCode("b", getCodePointAtStart("b"), -1, -1, -1, -1, -1, teenDic);
        addToVietNameseTeenCode("c", getCodePointAtStart("c"), -1, -1, -1, -1, -1, teenDic);
        addToVietNameseTeenCode("|)", getCodePointAtStart("d"), -1, -1, -1, -1, -1, teenDic);
        addToVietNameseTeenCode("+)", getCodePointAtStart("đ"), -1, -1, -1, -1, -1, teenDic);
        addToVietNameseTeenCode("3", getCodePointAtStart("e"), getCodePointAtStart("è"), getCodePointAtStart("é"), getCodePointAtStart("ẻ"), getCodePointAtStart("ẽ"), getCodePointAtStart("ẹ"), teenDic);
        addToVietNameseTeenCode("3^", getCodePointAtStart("ê"), getCodePointAtStart("ề"), getCodePointAtStart("ế"), getCodePointAtStart("ể"), getCodePointAtStart("ễ"), getCodePointAtStart("ệ"), teenDic);
        addToVietNameseTeenCode("9", getCodePointAtStart("g"), -1, -1, -1, -1, -1, teenDic);
        addToVietNameseTeenCode("|-|", getCodePointAtStart("h"), -1, -1, -1, -1, -1, teenDic);
        addToVietNameseTeenCode("j", getCodePointAtStart("i"), getCodePointAtStart("ì"), getCodePointAtStart("í"), getCodePointAtStart("ỉ"), getCodePointAtStart("ĩ"), getCodePointAtStart("ị"), teenDic);
        addToVietNameseTeenCode("|<", getCodePointAtStart("k"), -1, -1, -1, -1, -1, teenDic);
        addToVietNameseTeenCode("|_", getCodePointAtStart("l"), -1, -1, -1, -1, -1, teenDic);
        addToVietNameseTeenCode("|V|", getCodePointAtStart("m"), -1, -1, -1, -1, -1, teenDic);
        addToVietNameseTeenCode("|\\|", getCodePointAtStart("n"), -1, -1, -1, -1, -1, teenDic);
        addToVietNameseTeenCode("0", getCodePointAtStart("o"), getCodePointAtStart("ò"), getCodePointAtStart("ó"), getCodePointAtStart("ỏ"), getCodePointAtStart("õ"), getCodePointAtStart("ọ"), teenDic);
        addToVietNameseTeenCode("0^", getCodePointAtStart("ô"), getCodePointAtStart("ồ"), getCodePointAtStart("ố"), getCodePointAtStart("ổ"), getCodePointAtStart("ỗ"), getCodePointAtStart("ộ"), teenDic);
        addToVietNameseTeenCode("0", getCodePointAtStart("ơ"), getCodePointAtStart("ờ"), getCodePointAtStart("ớ"), getCodePointAtStart("ở"), getCodePointAtStart("ỡ"), getCodePointAtStart("ợ"), teenDic);
        addToVietNameseTeenCode("p", getCodePointAtStart("p"), -1, -1, -1, -1, -1, teenDic);
        addToVietNameseTeenCode("q", getCodePointAtStart("q"), -1, -1, -1, -1, -1, teenDic);
        addToVietNameseTeenCode("r", getCodePointAtStart("r"), -1, -1, -1, -1, -1, teenDic);
        addToVietNameseTeenCode("$", getCodePointAtStart("s"), -1, -1, -1, -1, -1, teenDic);
        addToVietNameseTeenCode("t", getCodePointAtStart("t"), -1, -1, -1, -1, -1, teenDic);
        addToVietNameseTeenCode("u", getCodePointAtStart("u"), getCodePointAtStart("ù"), getCodePointAtStart("ú"), getCodePointAtStart("ủ"), getCodePointAtStart("ũ"), getCodePointAtStart("ụ"), teenDic);
        addToVietNameseTeenCode("u", getCodePointAtStart("ư"), getCodePointAtStart("ừ"), getCodePointAtStart("ứ"), getCodePointAtStart("ử"), getCodePointAtStart("ữ"), getCodePointAtStart("ự"), teenDic);
        addToVietNameseTeenCode("\\/", getCodePointAtStart("v"), -1, -1, -1, -1, -1, teenDic);
        addToVietNameseTeenCode("><", getCodePointAtStart("x"), -1, -1, -1, -1, -1, teenDic);
        addToVietNameseTeenCode("y", getCodePointAtStart("y"), -1, -1, -1, -1, -1, teenDic);
    }

    /**
     * Mutable pair of a word's current text and whether teen-code encoding has finished with it;
     * the other styles ignore the flag.
     */
    private static class WordsState {
        public WordsState(String text, boolean isEncoded) {
            this.text = text;
            this.isEncoded = isEncoded;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public boolean isEncoded() {
            return isEncoded;
        }

        public void setEncoded(boolean encoded) {
            isEncoded = encoded;
        }

        private String text;
        private boolean isEncoded;

        @Override
        public String toString() {
            // Debug form showing the text and the flag.
            return "WordsState{" +
                    "text='" + text + '\'' +
                    ", isEncoded=" + isEncoded +
                    '}';
        }
    }
}
