/*
 * Holds the text lines of one stamp entry along with a title and a sequence number; toString joins
 * the three text lines into one string.
 */
package app.stamp;

public class StampText {
    private int sequence;
    private String topLine;
    private String title;
    private String bottomLine;
    private String middleLine;

    public int getSequence() {
        return sequence;
    }

    public String getTopLine() {
        return topLine;
    }

    public String getTitle() {
        return title;
    }

    public String getMiddleLine() {
        return middleLine;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setTopLine(String topLine) {
        this.topLine = topLine;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBottomLine(String bottomLine) {
        this.bottomLine = bottomLine;
    }

    public void setMiddleLine(String middleLine) {
        this.middleLine = middleLine;
    }

    @Override
    public String toString() {
        // Each non-null line is followed by a blank line, and title and sequence are left out: top
        // A and bottom C give A, blank, C, blank, while all null gives an empty string.
        String text = "";

        if (topLine != null)
            text = topLine + "\n\n";

        if (middleLine != null)
            text += middleLine + "\n\n";

        if (bottomLine != null)
            text += bottomLine + "\n\n";

        return text;
    }
}
