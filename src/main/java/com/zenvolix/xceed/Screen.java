/*
 * Page contract; by default back presses aren't consumed and a refresh calls done at once.
 */
package com.zenvolix.xceed;

import android.view.View;

public interface Screen {
    View view();
    void onShow();
    void onHide();
    default boolean onBack() { return false; }
    default void onRefresh(Runnable done) { done.run(); }
}
