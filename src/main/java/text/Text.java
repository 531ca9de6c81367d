package text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Text {
    private Text() {}

    /** The lines of s, split on \r\n, \n or \r. */
    public static List<String> l(String s) {
        return Arrays.asList(s.split("\r\n|\n|\r", -1));
    }

    /** s without leading and trailing white space. */
    public static CharSequence v(CharSequence s) {
        return s.toString().trim();
    }

    /** The part of s before the first ch, or all of s. */
    public static String s(String s, char ch) {
        int index = s.indexOf(ch);
        return index < 0 ? s : s.substring(0, index);
    }

    /** The part of s before the last ':', or all of s. */
    public static String t(String s) {
        int index = s.lastIndexOf(':');
        return index < 0 ? s : s.substring(0, index);
    }

    /** s without a leading open and trailing close when it has both. */
    public static String w(String s, char open, char close) {
        if (s.length() >= 2 && s.charAt(0) == open && s.charAt(s.length() - 1) == close) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    /** s split on each of the delimiters. */
    public static List<String> p(String s, char[] delimiters) {
        List<String> parts = new ArrayList<>();
        String delimiterText = new String(delimiters);
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            if (delimiterText.indexOf(s.charAt(i)) >= 0) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts;
    }

    /** The first n characters of s. */
    public static String u(int n, String s) {
        return s.substring(0, Math.min(n, s.length()));
    }
}
