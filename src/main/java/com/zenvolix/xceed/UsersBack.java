package com.zenvolix.xceed;

/**
 * Back action for the users page; returns to the admin home screen.
 */
class UsersBack implements Ui.OnBack {
    final UsersPage owner;

    UsersBack(UsersPage outer) {
        this.owner = outer;
    }

    @Override
    public void back() {
        owner.screen.showAdmin();
    }
}
