/*
 * Holds a label, an index, an id and a date format string for one entry; each accessor reads or
 * writes one field with no validation, and both numbers start at zero.
 */
package settings;

public class DateFormatEntry {
    private String label;
    private int index;

    public String getLabel() {
        return label;
    }
    public int getIndex() {
        return index;
    }
    public void setLabel(String label) {
        this.label = label;
    }
    public void setIndex(int index) {
        this.index = index;
    }
    private int id;
    private String dateFormat;

    public int getId() {
        return id;
    }
    public String getDateFormat() {
        return dateFormat;
    }
    public void setId(int id) {
        this.id = id;
    }
    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }
}
