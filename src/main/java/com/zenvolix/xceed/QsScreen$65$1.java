package com.zenvolix.xceed;

/**
 * Runs once the user confirms. It submits the stored form for the page and then reloads.
 */
class QsScreen$65$1 implements Runnable {
    final QsScreen$65 owner;

    QsScreen$65$1(QsScreen$65 outer) {
        this.owner = outer;
    }

    @Override
    public void run() {
        this.owner.screen.adminSubmit(this.owner.del, null, this.owner.page, new QsScreen$65$1$1(this));
    }
}
