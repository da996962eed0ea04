package com.zenvolix.xceed;

class LogsRefresh implements Runnable {
    final LogsPage owner;

    LogsRefresh(LogsPage outer) {
        this.owner = outer;
    }

    @Override
    public void run() {
        // Refresh action: reloads the logs page at its original path.
        owner.screen.showLogs(owner.path);
    }
}
