/*
 * Abstract, indexable list of items, each with a title and subtitle.
 */
package tv.fun.instructions.widget;

public abstract class ItemSource {

    public abstract int getCount();

    public abstract String getTitle(int position);

    public abstract String getSubtitle(int position);
}
