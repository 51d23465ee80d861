/*
 * Wraps one string value, null until setValue is called.
 */
package settings;

public class PhotoItem {

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
