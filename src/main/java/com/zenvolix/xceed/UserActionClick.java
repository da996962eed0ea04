package com.zenvolix.xceed;

import android.view.View;

/**
 * Confirms a delete, ban or unban before submitting the chosen action button.
 */
class UserActionClick implements View.OnClickListener {
    final UsersPage owner;
    final boolean isDel;
    final boolean unban;
    final Qs.Btn button;
    final Qs.UserRow user;

    UserActionClick(UsersPage outer, boolean isDel, boolean unban, Qs.Btn button, Qs.UserRow user) {
        this.owner = outer;
        this.isDel = isDel;
        this.unban = unban;
        this.button = button;
        this.user = user;
    }

    @Override
    public void onClick(View v) {
        // Delete is checked before unban, so a button matching both is confirmed as delete.
        String message = isDel ? "حذف الحساب ده نهائيًا؟" : (unban ? "فك الحظر عن الحساب ده؟" : "حظر الحساب ده؟");
        owner.screen.confirm(message, isDel ? "حذف" : (unban ? "فك الحظر" : "حظر"), new UserActionConfirmed(this));
    }
}
