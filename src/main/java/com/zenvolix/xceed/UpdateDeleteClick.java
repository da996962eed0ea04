/*
 * Click handler that asks the screen to confirm deleting an update, handing itself to
 * UpdateDeleteConfirmed so that step can reach the kept screen, form and page.
 */
package com.zenvolix.xceed;

import android.view.View;

class UpdateDeleteClick implements View.OnClickListener {
    final QsScreen screen;
    final Qs.Form del;
    final String page;

    UpdateDeleteClick(QsScreen screen, Qs.Form form, String page) {
        this.screen = screen;
        this.del = form;
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        this.screen.confirm("حذف التحديث ده؟", "حذف", new UpdateDeleteConfirmed(this));
    }
}
