package com.zenvolix.xceed;

import android.view.View;

class UsersClearSearch implements View.OnClickListener {
    final UsersPage owner;

    UsersClearSearch(UsersPage outer) {
        this.owner = outer;
    }

    @Override
    public void onClick(View v) {
        // Clearing the query first also hides the clear chip on reload.
        owner.screen.userQuery = "";
        owner.screen.showUsers("users.php");
    }
}
