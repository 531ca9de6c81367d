package text;

public final class Numbers {
    private Numbers() {}

    /** The whole number that s spells, or null. */
    public static Long b(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
