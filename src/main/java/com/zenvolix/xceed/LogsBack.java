package com.zenvolix.xceed;

class LogsBack implements Ui.OnBack {
    final LogsPage owner;

    LogsBack(LogsPage outer) {
        this.owner = outer;
    }

    @Override
    public void back() {
        // Back from the logs page returns to the admin home screen.
        owner.screen.showAdmin();
    }
}
