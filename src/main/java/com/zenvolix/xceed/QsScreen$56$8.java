package com.zenvolix.xceed;

class QsScreen$56$8 implements QsScreen.Done {
    final QsScreen$56 this$1;

    QsScreen$56$8(QsScreen$56 outer) {
        this$1 = outer;
    }

    @Override
    public void ok(Object vv) {
        // Pager callback: the value is the new page path to load.
        this$1.this$0.showUsers((String) vv);
    }
}
