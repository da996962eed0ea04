package com.zenvolix.xceed;

class LogsClearConfirmed implements Runnable {
    final LogsClearClick owner;

    LogsClearConfirmed(LogsClearClick outer) {
        this.owner = outer;
    }

    @Override
    public void run() {
        // The clear form is submitted as is, with no extra values.
        owner.owner.screen.adminSubmit(owner.clearForm, null, "logs.php", new LogsClearDone(this));
    }
}
