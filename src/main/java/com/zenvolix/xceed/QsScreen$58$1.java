package com.zenvolix.xceed;

class QsScreen$58$1 implements Ui.OnBack {
    final QsScreen$58 this$1;

    QsScreen$58$1(QsScreen$58 outer) {
        this$1 = outer;
    }

    @Override
    public void back() {
        // Back from the logs page returns to the admin home screen.
        this$1.this$0.showAdmin();
    }
}
