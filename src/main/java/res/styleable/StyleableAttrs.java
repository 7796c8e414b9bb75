/*
 * Holds fixed integer arrays of attribute identifiers, one per styleable, plus small named
 * integers used as positions or codes. Nothing is computed. The array references are final but
 * their elements are not, so writing into an array changes it for every reader.
 */
package res.styleable;

/**
 * 属性数组及其下标常量（对应attrs.xml中的styleable）
 */
public final class StyleableAttrs {

    //****************************************************

    public static final int indexZero = 0;
    /**
     * Plain positions 0 to 5. indexFive reads the last entry of a six-entry array such as
     * stateListDrawable and is out of range for shorter ones.
     */
    public static final int indexOne = 1;
    public static final int indexTwo = 2;
    public static final int indexThree = 3;
    public static final int indexFour = 4;
    public static final int indexFive = 5;

    /**
     * Only two mode values are named, 0 and 1.
     */
    public static final int modeZero = 0;
    public static final int modeOne = 1;

    /**
     * Four kind values, 0 to 3, with no link in this class to any array.
     */
    public static final int kindZero = 0;
    public static final int kindOne = 1;
    public static final int kindTwo = 2;
    public static final int kindThree = 3;

    //****************************************************

    public static final int[] animatedStateListDrawableCompat = new int[]{
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533
    };

    /**
     * animatedStateListDrawableItem and animatedStateListDrawableTransition both start with
     * 16843161, the single value in stateListDrawableItem.
     */
    public static final int[] animatedStateListDrawableItem = new int[]{
            16842960,
            16843161
    };

    /**
     * Four entries, so indexZero to indexThree are its valid positions.
     */
    public static final int[] animatedStateListDrawableTransition = new int[]{
            16843161,
            16843849,
            16843850,
            16843851
    };

    /**
     * Three entries; the values rise from first to last, as in every array here.
     */
    public static final int[] colorStateListItem = new int[]{
            16843173,
            16843551,
            2130903087
    };

    /**
     * Seven entries, so indexFive and lower all fall inside it.
     */
    public static final int[] fontFamily = new int[]{
            2130903434,
            2130903435,
            2130903436,
            2130903437,
            2130903438,
            2130903439,
            2130903440
    };

    /**
     * Ten entries in ascending order; keep that order when adding one, since positions shift for
     * every later entry.
     */
    public static final int[] fontFamilyFont = new int[]{
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130903432,
            2130903441,
            2130903442,
            2130903443,
            2130904026
    };

    /**
     * Twelve entries, the longest array here.
     */
    public static final int[] gradientColor = new int[]{
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051
    };

    /**
     * Two entries, so only indexZero and indexOne are valid positions.
     */
    public static final int[] gradientColorItem = new int[]{
            16843173,
            16844052
    };
    /**
     * Holds the same six values in the same order as animatedStateListDrawableCompat, so an
     * index gives the same entry in both.
     */
    public static final int[] stateListDrawable = new int[]{
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533
    };
    /**
     * A single entry, so indexZero is its only valid position.
     */
    public static final int[] stateListDrawableItem = new int[]{
            16843161
    };
}
