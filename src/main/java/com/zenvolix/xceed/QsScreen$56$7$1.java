package com.zenvolix.xceed;

import java.util.LinkedHashMap;
import java.util.Map;

class QsScreen$56$7$1 implements Runnable {
    final QsScreen$56$7 this$2;

    QsScreen$56$7$1(QsScreen$56$7 outer) {
        this$2 = outer;
    }

    @Override
    public void run() {
        // Send only the pressed button's name/value pair so the server knows which action ran.
        Map<String, String> v = new LinkedHashMap<>();
        Qs.Btn b = this$2.val$b;
        v.put(b.name, b.value);
        this$2.this$1.this$0.adminSubmit(this$2.val$u.actForm, v, "users.php", new QsScreen$56$7$1$1(this));
    }
}
