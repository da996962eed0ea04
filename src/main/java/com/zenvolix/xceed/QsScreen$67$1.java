package com.zenvolix.xceed;

/**
 * Runs once the user confirms. It submits the stored form for the page and then reloads.
 */
class QsScreen$67$1 implements Runnable {
    final QsScreen$67 owner;

    QsScreen$67$1(QsScreen$67 outer) {
        this.owner = outer;
    }

    @Override
    public void run() {
        this.owner.screen.adminSubmit(this.owner.del, null, this.owner.page, new QsScreen$67$1$1(this));
    }
}
