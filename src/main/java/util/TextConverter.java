package util;

/**
 * Turns an app name into the text that app search compares with the query. Names are compared
 * as they are shown; a missing name compares as "".
 */
public class TextConverter {
    private static final TextConverter INSTANCE = new TextConverter();

    private TextConverter() {
    }

    public static TextConverter getInstance() {
        return INSTANCE;
    }

    public String convert(String text) {
        return text == null ? "" : text;
    }
}
