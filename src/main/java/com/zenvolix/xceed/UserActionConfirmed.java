/*
 * Runs after a user action is confirmed, submitting that user's action form to users.php with only
 * the clicked button's name and value, then reporting to UserActionDone.
 */
package com.zenvolix.xceed;

import java.util.LinkedHashMap;
import java.util.Map;

class UserActionConfirmed implements Runnable {
    final UserActionClick owner;

    UserActionConfirmed(UserActionClick outer) {
        this.owner = outer;
    }

    @Override
    public void run() {
        Map<String, String> v = new LinkedHashMap<>();
        Qs.Btn b = owner.button;
        v.put(b.name, b.value);
        owner.owner.screen.adminSubmit(owner.user.actForm, v, "users.php", new UserActionDone(this));
    }
}
