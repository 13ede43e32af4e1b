/*
 * Holds a three-slot string table, filled at class load, that keys are resolved against.
 */
package app.labels;

public class LabelTable {
    public final static String labels[] = new String[3];

    static {
        labels[0] = "";
        labels[1] = "";
        labels[2] = "";
    }

    public static String getLabel(long key) {
        // The result is whatever StringDecoder.decode returns for this key and table.
        return StringDecoder.decode(key, labels);
    }
}
