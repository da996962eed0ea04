/*
 * Click listener for the users page's CSV export chip; it hands the tap to the screen's user
 * export.
 */
package com.zenvolix.xceed;

import android.view.View;

class UsersExport implements View.OnClickListener {
    final UsersPage owner;

    UsersExport(UsersPage outer) {
        this.owner = outer;
    }

    @Override
    public void onClick(View v) {
        owner.screen.exportUsers();
    }
}
