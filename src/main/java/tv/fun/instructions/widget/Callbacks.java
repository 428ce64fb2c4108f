package tv.fun.instructions.widget;

/**
 * Listener interfaces of TvTabIndicator; each is called with a focus direction (View.FOCUS_*).
 */
public interface Callbacks {

    interface OnChangeListener {

        void onChanged(int direction);
    }

    interface OnFilterListener {

        boolean accept(int direction);
    }

    interface OnSelectListener {

        void onSelected(int direction);
    }
}
