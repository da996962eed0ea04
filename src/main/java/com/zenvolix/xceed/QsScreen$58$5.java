package com.zenvolix.xceed;

import android.view.View;

class QsScreen$58$5 implements View.OnClickListener {
    final QsScreen$58 this$1;
    final Qs.Form val$cf;

    QsScreen$58$5(QsScreen$58 outer, Qs.Form form) {
        this$1 = outer;
        val$cf = form;
    }

    @Override
    public void onClick(View v4) {
        // Wipes the whole log only after the user confirms.
        this$1.this$0.confirm("مسح كل السجل نهائيًا؟", "مسح الكل", new QsScreen$58$5$1(this));
    }
}
