/*
 * Keeps two in-memory lookup tables keyed by int: one from a code to an inner table of MediaItem,
 * and one from a code to a list of ints. The nested static classes describe a layered layout: a
 * Header with signature, version and reserved field, then a Body of LangBlocks, each holding
 * Codes, and each Code holding ResourceItems given by type, offset and length. isValidSignature
 * compares a read signature with the fixed SIGNATURE.
 */
package hk.com.selsaza.disney_english_mobie.model;

import android.util.SparseArray;

import java.util.List;

public class CodeInfoMapModel {

    private static final String SIGNATURE = "DYCXVPBD";
    private static final String TAG = CodeInfoMapModel.class.getSimpleName();

    /**
     * These values are the ones ResourceItem.type takes, as listed in its own comment.
     */
    public static final int FILE_TYPE_UNKNOWN = 0;
    public static final int FILE_TYPE_IMAGE = 1;
    public static final int FILE_TYPE_AUDIO = 2;
    public static final int FILE_TYPE_VIDEO = 3;
    public static final int FILE_TYPE_PLUGIN = 4;
    public static final int FILE_TYPE_ONLINE_PLUGIN = 5;

    /**
     * The getters return these live instances, so callers that fill them share them with clearAll;
     * the setters swap the references, and clearAll then empties whatever was set last.
     */
    private SparseArray<SparseArray<MediaItem>> mCodeMap = new SparseArray<>();
    private SparseArray<List<Integer>> mCodeListMap = new SparseArray<>();

    public SparseArray<SparseArray<MediaItem>> getCodeMap() {
        return mCodeMap;
    }

    public void setCodeMap(SparseArray<SparseArray<MediaItem>> codeMap) {
        mCodeMap = codeMap;
    }

    public SparseArray<List<Integer>> getCodeListMap() {
        return mCodeListMap;
    }

    public void setCodeListMap(SparseArray<List<Integer>> codeListMap) {
        mCodeListMap = codeListMap;
    }

    /**
     * Case-sensitive exact match; a null argument throws NullPointerException because equals is
     * called on it.
     */
    public static boolean isValidSignature(String signature) {
        return signature.equals(SIGNATURE);
    }

    /**
     * Clears in place, so tables obtained earlier through the getters are emptied too.
     */
    public void clearAll() {
        mCodeMap.clear();
        mCodeListMap.clear();
    }

    public static class Header {
        /**
         * 标志，固定为DYCXVPBD
         */
        public String signature;
        /**
         * 版本号
         */
        public int version;
        /**
         * 保留字
         */
        public short reserved;
    }

    public static class Body {
        /**
         * 语言个数
         */
        public int langCount;

        /**
         * 语言数据块列表
         */
        public List<LangBlock> langList;
    }

    public static class LangBlock {
        /**
         * 语言编号
         */
        public int langNo;
        /**
         * 编码个数
         */
        public int codeCount;
        /**
         * 编码数据块列表
         */
        public List<Code> codeList;
    }

    public static class Code {
        /**
         * 编码
         */
        public int code;

        /**
         * 资源个数
         */
        public int resCount;

        /**
         * 资源列表
         */
        public List<ResourceItem> resList;
    }

    public static class ResourceItem {
        /**
         * 资源类型
         * 0-未知；
         * 1-图片；
         * 2-音频；
         * 3-视频；
         * 4-插件；
         * 5-在线插件
         */
        public int type;

        /**
         * 偏移位置
         */
        public long offset;

        /**
         * 文件长度
         */
        public long len;
    }

    /**
     * The value type stored in the inner tables of mCodeMap.
     */
    public static class MediaItem {
        public String path;
        public List<ResourceItem> resList;
    }
}
