package tv.fun.instructions.widget;

/**
 * These are listener interfaces that are keyed by item position.
 */
public interface Callbacks {

    interface OnChangeListener {

        void onChanged(int newPosition);
    }

    interface OnFilterListener {

        boolean accept(int position);
    }

    interface OnSelectListener {

        void onSelected(int position);
    }
}
