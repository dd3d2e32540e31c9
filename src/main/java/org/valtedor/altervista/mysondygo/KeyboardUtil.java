package org.valtedor.altervista.mysondygo;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * Keeps the focused field of a view above the soft keyboard. A full-screen window does not resize
 * for the keyboard, so the view's bottom is padded by the height the keyboard covers.
 */
public class KeyboardUtil {

    public KeyboardUtil(Activity act, final View contentView) {
        final View decorView = act.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                // The visible frame ends where the keyboard begins.
                decorView.getWindowVisibleDisplayFrame(r);
                int covered = decorView.getResources().getDisplayMetrics().heightPixels - r.bottom;
                if (covered < 0) covered = 0;
                if (contentView.getPaddingBottom() != covered) {
                    contentView.setPadding(0, 0, 0, covered);
                }
            }
        });
    }

    /**
     * Hides the soft keyboard from the focused view, if any.
     */
    public static void hideKeyboard(Activity act) {
        View focused = act.getCurrentFocus();
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) act.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }
}
