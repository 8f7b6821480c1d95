/*
 * Holds a key and a value; toString joins them with one space, so "a" and "b" give "a b".
 */
package pay.model;

public class StringPair {
    public String key;
    public String value;

    public StringPair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        return (this.key+" "+this.value);
    }
}
