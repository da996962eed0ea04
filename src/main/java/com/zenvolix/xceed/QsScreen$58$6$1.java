package com.zenvolix.xceed;

class QsScreen$58$6$1 implements Runnable {
    final QsScreen$58$6 this$2;

    QsScreen$58$6$1(QsScreen$58$6 outer) {
        this$2 = outer;
    }

    @Override
    public void run() {
        // The row's delete form is submitted as is, with no extra values.
        this$2.this$1.this$0.adminSubmit(this$2.val$del, null, "logs.php", new QsScreen$58$6$1$1(this));
    }
}
