package text;

import java.util.regex.Pattern;

public final class Regex {
    public final Pattern d;

    public Regex(String pattern) {
        this.d = Pattern.compile(pattern);
    }
}
