package com.zenvolix.xceed;

/**
 * Refresh action: reloads the users page at the path it was opened with.
 */
class UsersRefresh implements Runnable {
    final UsersPage owner;

    UsersRefresh(UsersPage outer) {
        this.owner = outer;
    }

    @Override
    public void run() {
        owner.screen.showUsers(owner.path);
    }
}
