package com.zenvolix.xceed;

import android.view.View;

/**
 * Confirms a delete, ban or unban before submitting the chosen action button.
 */
class QsScreen$56$7 implements View.OnClickListener {
    final QsScreen$56 this$1;
    final boolean val$isDel;
    final boolean val$unban;
    final Qs.Btn val$b;
    final Qs.UserRow val$u;

    QsScreen$56$7(QsScreen$56 outer, boolean isDel, boolean unban, Qs.Btn button, Qs.UserRow user) {
        this$1 = outer;
        val$isDel = isDel;
        val$unban = unban;
        val$b = button;
        val$u = user;
    }

    @Override
    public void onClick(View v) {
        // Delete is checked before unban, so a button matching both is confirmed as delete.
        boolean del = val$isDel;
        String message = del ? "حذف الحساب ده نهائيًا؟" : (val$unban ? "فك الحظر عن الحساب ده؟" : "حظر الحساب ده؟");
        this$1.this$0.confirm(message, del ? "حذف" : (val$unban ? "فك الحظر" : "حظر"), new QsScreen$56$7$1(this));
    }
}
