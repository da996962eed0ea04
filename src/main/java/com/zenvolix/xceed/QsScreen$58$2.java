package com.zenvolix.xceed;

class QsScreen$58$2 implements Runnable {
    final QsScreen$58 this$1;

    QsScreen$58$2(QsScreen$58 outer) {
        this$1 = outer;
    }

    @Override
    public void run() {
        // Refresh action: reloads the logs page at its original path.
        this$1.this$0.showLogs(this$1.val$path);
    }
}
