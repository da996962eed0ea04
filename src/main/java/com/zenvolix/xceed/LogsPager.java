package com.zenvolix.xceed;

class LogsPager implements QsScreen.Done {
    final LogsPage owner;

    LogsPager(LogsPage outer) {
        this.owner = outer;
    }

    @Override
    public void ok(Object vv) {
        // Pager callback: the value is the logs path to load next.
        owner.screen.showLogs((String) vv);
    }
}
