/*
 * Static string helpers: a null-or-empty check and a 31-based polynomial hash.
 */
package util.text;

import java.util.regex.Pattern;

public class TextUtil {
    static {
        Pattern.compile("([\t\r\n])+");
    }

    public static boolean isNullOrEmpty(String parm) {
        return parm == null || parm.length() <= 0;
    }

    public static int hashString(String elem) {
        int len = elem.length();
        int hash = 0;
        if (len > 0) {
            char[] elemChars = elem.toCharArray();
            for (int charIndex = 0; charIndex < elemChars.length; charIndex++) {
                // The int wraps on overflow. For "ab" the hash is 97*31+98 = 3105. An empty string
                // gives 0, and a null argument throws NullPointerException at length().
                hash = hash * 31 + elemChars[charIndex];
            }
        }
        return hash;
    }
}
