package widget;

/**
 * A view that scrolls its own content sideways, so that a pager around it can ask whether a
 * horizontal drag belongs to the view before it turns the page.
 */
public interface Scrollable {

    /**
     * Whether the content can scroll in this direction: negative towards its left edge (the finger
     * moves right), positive towards its right edge.
     */
    boolean canScroll(int direction);
}
