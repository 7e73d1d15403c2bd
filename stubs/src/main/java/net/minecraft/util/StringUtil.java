// Stand-in for the host (net.minecraft.util): the members the mods call; not the real library.
package net.minecraft.util;

/** Text helpers. */
public final class StringUtil {
    private StringUtil() {
    }

    /** The text without the characters chat does not allow (section sign, control characters, delete). */
    public static String filterText(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c != '\u00a7' && c >= ' ' && c != 127) {
                out.append(c);
            }
        }
        return out.toString();
    }
}
