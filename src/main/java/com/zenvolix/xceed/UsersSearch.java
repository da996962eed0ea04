package com.zenvolix.xceed;

import android.view.View;
import android.widget.EditText;

import java.net.URLEncoder;

class UsersSearch implements View.OnClickListener {
    final UsersPage owner;
    final EditText query;

    UsersSearch(UsersPage outer, EditText query) {
        this.owner = outer;
        this.query = query;
    }

    @Override
    public void onClick(View v) {
        String q = query.getText().toString().trim();
        owner.screen.userQuery = q;
        // The trimmed query is stored so the reloaded page refills the box; an empty query loads
        // the unfiltered list.
        owner.screen.showUsers("users.php" + (q.isEmpty() ? "" : "?q=" + URLEncoder.encode(q)));
    }
}
