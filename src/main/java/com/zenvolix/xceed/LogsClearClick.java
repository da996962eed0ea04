package com.zenvolix.xceed;

import android.view.View;

class LogsClearClick implements View.OnClickListener {
    final LogsPage owner;
    final Qs.Form clearForm;

    LogsClearClick(LogsPage outer, Qs.Form form) {
        this.owner = outer;
        this.clearForm = form;
    }

    @Override
    public void onClick(View v) {
        // Wipes the whole log only after the user confirms.
        owner.screen.confirm("مسح كل السجل نهائيًا؟", "مسح الكل", new LogsClearConfirmed(this));
    }
}
