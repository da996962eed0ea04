package com.zenvolix.xceed;

import android.view.View;

class QsScreen$58$6 implements View.OnClickListener {
    final QsScreen$58 this$1;
    final Qs.Form val$del;

    QsScreen$58$6(QsScreen$58 outer, Qs.Form form) {
        this$1 = outer;
        val$del = form;
    }

    @Override
    public void onClick(View v6) {
        // Deletes a single log entry, only after the user confirms.
        this$1.this$0.confirm("حذف السطر ده من السجل؟", "حذف", new QsScreen$58$6$1(this));
    }
}
