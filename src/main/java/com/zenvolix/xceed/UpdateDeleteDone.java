/*
 * Runnable that reopens the admin page kept on the click handler, reached through two owner links,
 * passing null as the second argument.
 */
package com.zenvolix.xceed;

class UpdateDeleteDone implements Runnable {
    final UpdateDeleteConfirmed owner;

    UpdateDeleteDone(UpdateDeleteConfirmed outer) {
        this.owner = outer;
    }

    @Override
    public void run() {
        this.owner.owner.screen.showAdminPage(this.owner.owner.page, null);
    }
}
