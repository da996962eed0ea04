/*
 * Click handler that asks the screen to confirm deleting a holiday, handing itself to
 * HolidayDeleteConfirmed so that step can reach the kept screen, form and page.
 */
package com.zenvolix.xceed;

import android.view.View;

class HolidayDeleteClick implements View.OnClickListener {
    final QsScreen screen;
    final Qs.Form del;
    final String page;

    HolidayDeleteClick(QsScreen screen, Qs.Form form, String page) {
        this.screen = screen;
        this.del = form;
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        this.screen.confirm("تحذف العطلة دي؟ تقدر ترجعها من المحذوفة.", "حذف", new HolidayDeleteConfirmed(this));
    }
}
