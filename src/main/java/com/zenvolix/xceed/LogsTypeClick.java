package com.zenvolix.xceed;

import android.view.View;

class LogsTypeClick implements View.OnClickListener {
    final LogsPage owner;
    final String[] type;

    LogsTypeClick(LogsPage outer, String[] type) {
        this.owner = outer;
        this.type = type;
    }

    @Override
    public void onClick(View v) {
        // Reads type[0] at click time, so the array's current value is used.
        owner.screen.logType = type[0];
        owner.screen.showLogs(owner.screen.logUrl());
    }
}
