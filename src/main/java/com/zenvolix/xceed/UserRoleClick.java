package com.zenvolix.xceed;

import android.view.View;

class UserRoleClick implements View.OnClickListener {
    final UsersPage owner;
    final Qs.UserRow user;

    UserRoleClick(UsersPage outer, Qs.UserRow user) {
        this.owner = outer;
        this.user = user;
    }

    @Override
    public void onClick(View v) {
        // Opens the role dialog for this user, passing the current page path along.
        owner.screen.roleDialog(user, owner.path);
    }
}
