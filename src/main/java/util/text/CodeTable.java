/*
 * Holds a 256-entry int table with public length and position fields.
 */
package util.text;

public class CodeTable {

    public CodeTable(RequestConfig requestConfig) {
        this.table = new int[256];
    }

    public int[] table;
    public int length;

    public int position;
}
