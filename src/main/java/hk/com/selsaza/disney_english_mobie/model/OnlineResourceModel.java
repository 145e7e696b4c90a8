/*
 * Builds, once at construction, a table from three preset codes to video URLs made as URL_PREFIX +
 * code + URL_SUFFIX; code 309, for example, maps to the prefix followed by "309.mp4".
 */
package hk.com.selsaza.disney_english_mobie.model;

import android.util.SparseArray;

public class OnlineResourceModel {

    private static final String URL_PREFIX = "http://media.example/disney_english/dictionary/section_2_people/feelings_and_emotions/";
    private static final String URL_SUFFIX = ".mp4";
    private static final int[] PRESET_CODES = new int[]{309, 314, 341};

    private SparseArray<String> mUrlSparseArray = new SparseArray<>();

    public OnlineResourceModel() {
        init();
    }

    private void init() {
        for (int i = 0; i < PRESET_CODES.length; i++) {
            mUrlSparseArray.put(PRESET_CODES[i], URL_PREFIX + PRESET_CODES[i] + URL_SUFFIX);
        }
    }

    /**
     * Returns the live table, so a put by any caller changes it for every holder.
     */
    public SparseArray<String> getUrlSparseArray() {
        return mUrlSparseArray;
    }
}
