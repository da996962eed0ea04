package com.zenvolix.xceed;

/**
 * Refresh action: reloads the users page at the path it was opened with.
 */
class QsScreen$56$2 implements Runnable {
    final QsScreen$56 this$1;

    QsScreen$56$2(QsScreen$56 outer) {
        this$1 = outer;
    }

    @Override
    public void run() {
        this$1.this$0.showUsers(this$1.val$path);
    }
}
