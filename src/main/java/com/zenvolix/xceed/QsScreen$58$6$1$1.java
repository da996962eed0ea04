package com.zenvolix.xceed;

class QsScreen$58$6$1$1 implements Runnable {
    final QsScreen$58$6$1 this$3;

    QsScreen$58$6$1$1(QsScreen$58$6$1 outer) {
        this$3 = outer;
    }

    @Override
    public void run() {
        // Reload the logs at the path the page was opened with.
        QsScreen$58 page = this$3.this$2.this$1;
        page.this$0.showLogs(page.val$path);
    }
}
