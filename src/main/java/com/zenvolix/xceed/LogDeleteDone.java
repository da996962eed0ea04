package com.zenvolix.xceed;

class LogDeleteDone implements Runnable {
    final LogDeleteConfirmed owner;

    LogDeleteDone(LogDeleteConfirmed outer) {
        this.owner = outer;
    }

    @Override
    public void run() {
        // Reload the logs at the path the page was opened with.
        LogsPage page = owner.owner.owner;
        page.screen.showLogs(page.path);
    }
}
