package tv.fun.instructions.widget;

import android.view.View;

// Notified when the selected tab changes
public interface TabSelectListener {

    /**
     * Called only when focus moves to a different tab; prePosition is the index before the move.
     */
    void onItemSelected(View view, int prePosition, int curPosition);
}
