/*
 * A value holder set once in its constructor; a list that displays it through toString shows the
 * count only when it is above zero.
 */
package com.ixlevan.android.titlebar;

/** One entry of a title bar's drop-down filter: its title, its filter index and its unread count. */
public class DropDownItem {

    public final String title;
    public final int index;
    public final int count;

    public DropDownItem(String title, int index, int count) {
        this.title = title;
        this.index = index;
        this.count = count;
    }

    /** "Voice (3)" when there is something unread, else the title alone. */
    @Override
    public String toString() {
        // Example: count 3 gives "Voice (3)", while 0 or a negative count gives "Voice".
        return count > 0 ? title + " (" + count + ")" : title;
    }
}
