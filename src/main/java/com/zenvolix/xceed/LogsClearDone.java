package com.zenvolix.xceed;

class LogsClearDone implements Runnable {
    final LogsClearConfirmed owner;

    LogsClearDone(LogsClearConfirmed outer) {
        this.owner = outer;
    }

    @Override
    public void run() {
        // Reload the logs at the path the page was opened with.
        LogsPage page = owner.owner.owner;
        page.screen.showLogs(page.path);
    }
}
