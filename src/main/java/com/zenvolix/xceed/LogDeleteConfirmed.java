package com.zenvolix.xceed;

class LogDeleteConfirmed implements Runnable {
    final LogDeleteClick owner;

    LogDeleteConfirmed(LogDeleteClick outer) {
        this.owner = outer;
    }

    @Override
    public void run() {
        // The row's delete form is submitted as is, with no extra values.
        owner.owner.screen.adminSubmit(owner.deleteForm, null, "logs.php", new LogDeleteDone(this));
    }
}
