package com.zenvolix.xceed;

import android.view.View;

class QsScreen$58$4 implements View.OnClickListener {
    final QsScreen$58 this$1;
    final String[] val$t;

    QsScreen$58$4(QsScreen$58 outer, String[] types) {
        this$1 = outer;
        val$t = types;
    }

    @Override
    public void onClick(View v) {
        // Reads t[0] at click time, so the array's current value is used.
        this$1.this$0.logType = val$t[0];
        this$1.this$0.showLogs(this$1.this$0.logUrl());
    }
}
