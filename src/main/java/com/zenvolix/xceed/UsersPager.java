package com.zenvolix.xceed;

class UsersPager implements QsScreen.Done {
    final UsersPage owner;

    UsersPager(UsersPage outer) {
        this.owner = outer;
    }

    @Override
    public void ok(Object vv) {
        // Pager callback: the value is the new page path to load.
        owner.screen.showUsers((String) vv);
    }
}
