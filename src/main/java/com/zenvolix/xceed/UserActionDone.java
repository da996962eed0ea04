package com.zenvolix.xceed;

class UserActionDone implements Runnable {
    final UserActionConfirmed owner;

    UserActionDone(UserActionConfirmed outer) {
        this.owner = outer;
    }

    @Override
    public void run() {
        // After the submit, reload the page path the list was opened with.
        UsersPage page = owner.owner.owner;
        page.screen.showUsers(page.path);
    }
}
