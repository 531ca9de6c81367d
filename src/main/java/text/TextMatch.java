package text;

public final class TextMatch {
    private TextMatch() {}

    public static boolean c(String first, String second) {
        return first.equalsIgnoreCase(second);
    }

    public static String d(String s, String oldValue, String newValue) {
        return s.replace(oldValue, newValue);
    }

    public static boolean e(String s, String prefix, boolean ignoreCase) {
        return s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }
}
