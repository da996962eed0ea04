package com.zenvolix.xceed;

import android.view.View;
import android.widget.EditText;

class LogsSearch implements View.OnClickListener {
    final LogsPage owner;
    final EditText query;

    LogsSearch(LogsPage outer, EditText query) {
        this.owner = outer;
        this.query = query;
    }

    @Override
    public void onClick(View v) {
        // Store the trimmed search text first, then reload from logUrl().
        owner.screen.logQuery = query.getText().toString().trim();
        owner.screen.showLogs(owner.screen.logUrl());
    }
}
