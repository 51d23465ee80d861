/*
 * Pairs a title string with a checked flag; the title starts null and the flag starts false.
 */
package settings;

public class CheckedTitle {

    private String title;
    private boolean checked;

    public String getTitle() {
        return title;
    }

    public boolean getChecked(){
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked; 
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
