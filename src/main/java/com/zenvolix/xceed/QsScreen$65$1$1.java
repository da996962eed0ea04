package com.zenvolix.xceed;

/**
 * Runs after the delete is submitted and reloads the same admin page.
 */
class QsScreen$65$1$1 implements Runnable {
    final QsScreen$65$1 owner;

    QsScreen$65$1$1(QsScreen$65$1 outer) {
        this.owner = outer;
    }

    @Override
    public void run() {
        this.owner.owner.screen.showAdminPage(this.owner.owner.page, null);
    }
}
