package com.zenvolix.xceed;

class QsScreen$58$5$1 implements Runnable {
    final QsScreen$58$5 this$2;

    QsScreen$58$5$1(QsScreen$58$5 outer) {
        this$2 = outer;
    }

    @Override
    public void run() {
        // The clear form is submitted as is, with no extra values.
        this$2.this$1.this$0.adminSubmit(this$2.val$cf, null, "logs.php", new QsScreen$58$5$1$1(this));
    }
}
