package com.zenvolix.xceed;

import android.view.View;

class QsScreen$56$5 implements View.OnClickListener {
    final QsScreen$56 this$1;

    QsScreen$56$5(QsScreen$56 outer) {
        this$1 = outer;
    }

    @Override
    public void onClick(View v) {
        // Export chip handler; hands off to the screen's CSV export.
        this$1.this$0.exportUsers();
    }
}
