package com.zenvolix.xceed;

/**
 * Back action for the users page; returns to the admin home screen.
 */
class QsScreen$56$1 implements Ui.OnBack {
    final QsScreen$56 this$1;

    QsScreen$56$1(QsScreen$56 outer) {
        this$1 = outer;
    }

    @Override
    public void back() {
        this$1.this$0.showAdmin();
    }
}
