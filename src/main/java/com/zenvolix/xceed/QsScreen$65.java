package com.zenvolix.xceed;

import android.view.View;

/**
 * The click only opens a confirmation dialog. Nothing is submitted until the user confirms.
 */
class QsScreen$65 implements View.OnClickListener {
    final QsScreen screen;
    final Qs.Form del;
    final String page;

    QsScreen$65(QsScreen screen, Qs.Form form, String str) {
        this.screen = screen;
        this.del = form;
        this.page = str;
    }

    @Override
    public void onClick(View view) {
        this.screen.confirm("حذف التحديث ده؟", "حذف", new QsScreen$65$1(this));
    }
}
