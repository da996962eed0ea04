package com.zenvolix.xceed;

import android.view.View;

class QsScreen$56$4 implements View.OnClickListener {
    final QsScreen$56 this$1;

    QsScreen$56$4(QsScreen$56 outer) {
        this$1 = outer;
    }

    @Override
    public void onClick(View v) {
        // Clearing the query first also hides the clear chip on reload.
        this$1.this$0.userQuery = "";
        this$1.this$0.showUsers("users.php");
    }
}
