/*
 * Holds an option's display text, its position number and whether it is selected, with getters and
 * setters and no further logic.
 */
package settings;

public class OptionItem {
    private String text;
    private int position;
    private boolean selected;

    public int getPosition() {
        return position;
    }

    public String getText() {
        return text;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setText(String text) {
        this.text = text;
    }
}
