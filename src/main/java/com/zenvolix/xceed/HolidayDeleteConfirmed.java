package com.zenvolix.xceed;

/**
 * Runs once the user confirms. It submits the stored form for the page and then reloads.
 */
class HolidayDeleteConfirmed implements Runnable {
    final HolidayDeleteClick owner;

    HolidayDeleteConfirmed(HolidayDeleteClick outer) {
        this.owner = outer;
    }

    @Override
    public void run() {
        this.owner.screen.adminSubmit(this.owner.del, null, this.owner.page, new HolidayDeleteDone(this));
    }
}
