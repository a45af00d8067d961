/*
 * Returns a new StringBuilder that already holds the given string.
 */
package util.string;

public class StringBuilderFactory {
    public static StringBuilder newStringBuilder(String string) {
        StringBuilder sb = new StringBuilder();
        sb.append(string);
        return sb;
    }
}
