package com.zenvolix.xceed;

import android.view.View;

class QsScreen$56$6 implements View.OnClickListener {
    final QsScreen$56 this$1;
    final Qs.UserRow val$u;

    QsScreen$56$6(QsScreen$56 outer, Qs.UserRow user) {
        this$1 = outer;
        val$u = user;
    }

    @Override
    public void onClick(View v) {
        // Opens the role dialog for this user, passing the current page path along.
        this$1.this$0.roleDialog(val$u, this$1.val$path);
    }
}
