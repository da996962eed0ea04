package com.zenvolix.xceed;

import android.view.View;
import android.widget.EditText;

import java.net.URLEncoder;

class QsScreen$56$3 implements View.OnClickListener {
    final QsScreen$56 this$1;
    final EditText val$q;

    QsScreen$56$3(QsScreen$56 outer, EditText query) {
        this$1 = outer;
        val$q = query;
    }

    @Override
    public void onClick(View v) {
        String q = val$q.getText().toString().trim();
        this$1.this$0.userQuery = q;
        // The trimmed query is stored so the reloaded page refills the box; an empty query loads
        // the unfiltered list.
        this$1.this$0.showUsers("users.php" + (q.isEmpty() ? "" : "?q=" + URLEncoder.encode(q)));
    }
}
