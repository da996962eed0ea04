package com.zenvolix.xceed;

import android.view.View;
import android.widget.EditText;

class QsScreen$58$3 implements View.OnClickListener {
    final QsScreen$58 this$1;
    final EditText val$q;

    QsScreen$58$3(QsScreen$58 outer, EditText query) {
        this$1 = outer;
        val$q = query;
    }

    @Override
    public void onClick(View v) {
        // Store the trimmed search text first, then reload from logUrl().
        this$1.this$0.logQuery = val$q.getText().toString().trim();
        this$1.this$0.showLogs(this$1.this$0.logUrl());
    }
}
