package com.zenvolix.xceed;

class QsScreen$58$7 implements QsScreen.Done {
    final QsScreen$58 this$1;

    QsScreen$58$7(QsScreen$58 outer) {
        this$1 = outer;
    }

    @Override
    public void ok(Object vv) {
        // Pager callback: the value is the logs path to load next.
        this$1.this$0.showLogs((String) vv);
    }
}
