package com.zenvolix.xceed;

import android.view.View;

class LogDeleteClick implements View.OnClickListener {
    final LogsPage owner;
    final Qs.Form deleteForm;

    LogDeleteClick(LogsPage outer, Qs.Form form) {
        this.owner = outer;
        this.deleteForm = form;
    }

    @Override
    public void onClick(View v) {
        // Deletes a single log entry, only after the user confirms.
        owner.screen.confirm("حذف السطر ده من السجل؟", "حذف", new LogDeleteConfirmed(this));
    }
}
