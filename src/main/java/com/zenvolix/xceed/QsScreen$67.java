package com.zenvolix.xceed;

import android.view.View;

/**
 * The click only opens a confirmation dialog. The message says the holiday can be restored from
 * the deleted list.
 */
class QsScreen$67 implements View.OnClickListener {
    final QsScreen screen;
    final Qs.Form del;
    final String page;

    QsScreen$67(QsScreen screen, Qs.Form form, String str) {
        this.screen = screen;
        this.del = form;
        this.page = str;
    }

    @Override
    public void onClick(View view) {
        this.screen.confirm("تحذف العطلة دي؟ تقدر ترجعها من المحذوفة.", "حذف", new QsScreen$67$1(this));
    }
}
