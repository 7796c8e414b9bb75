package util;

import java.text.Normalizer;
import java.util.regex.Pattern;

/**
 * Turns text into the form that app search compares: diacritics removed, so "Café" matches
 * "cafe" once both are lower-cased.
 */
public class TextConverter {
    private static final TextConverter INSTANCE = new TextConverter();
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");

    private TextConverter() {
    }

    public static TextConverter getInstance() {
        return INSTANCE;
    }

    /** Null gives "". */
    public String convert(String text) {
        if (text == null) {
            return "";
        }
        return MARKS.matcher(Normalizer.normalize(text, Normalizer.Form.NFD)).replaceAll("");
    }
}
