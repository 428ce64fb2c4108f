/*
 * Holds an array of strings and a current index, and steps through them with wrap-around. The
 * get*Index methods only compute the neighbouring index without moving. nextText and previousText
 * move the index and return the new entry. With a null or empty array the text methods return
 * null.
 */
package com.obrilor.castapp.ui.view;

public class TextCycler {
    private String[] values;
    private int index;

    public TextCycler(String[] value, int index) {
        this.values = value;
        // An index at or past the end falls back to 0. For example, 3 values with index 5 starts
        // at 0.
        if (this.values != null && this.values.length > index)
            this.index = index;
        else
            this.index = 0;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        if (this.values != null && this.values.length > index)
            this.index = index;
    }

    public int getNextIndex() {
        // At index 2 of 3 values, 3 is not less than 3, so the result wraps to 0.
        if (this.values != null && this.values.length > this.index + 1)
            return index + 1;
        return 0;
    }

    public int getPreviousIndex() {
        if (this.index - 1 >= 0)
            return this.index - 1;
        // At index 0 with 3 values this returns 2. With a null or empty array it returns 0.
        return this.values != null && this.values.length > 0 ? this.values.length - 1 : 0;
    }

    public String getCurrentText() {
        if (this.values != null && this.values.length > this.index)
            return this.values[this.index];
        return null;
    }

    public String nextText() {
        if (this.values != null && this.values.length > 0) {
            // Moves from the last entry back to the first. For example, index 2 of 3 values
            // becomes 0.
            this.index = this.index + 1 >= this.values.length ? 0 : this.index + 1;
            return this.values[this.index];
        }
        return null;
    }

    public String previousText() {
        if (this.values != null && this.values.length > 0) {
            // Moves from the first entry to the last. For example, index 0 of 3 values becomes 2.
            this.index = this.index - 1 >= 0 ? this.index - 1 : this.values.length - 1;
            return this.values[this.index];
        }
        return null;
    }
}
