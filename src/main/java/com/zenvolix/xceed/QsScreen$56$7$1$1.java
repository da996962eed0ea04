package com.zenvolix.xceed;

class QsScreen$56$7$1$1 implements Runnable {
    final QsScreen$56$7$1 this$3;

    QsScreen$56$7$1$1(QsScreen$56$7$1 outer) {
        this$3 = outer;
    }

    @Override
    public void run() {
        // After the submit, reload the page path the list was opened with.
        QsScreen$56 page = this$3.this$2.this$1;
        page.this$0.showUsers(page.val$path);
    }
}
