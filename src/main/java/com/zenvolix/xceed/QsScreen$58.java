package com.zenvolix.xceed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Builds the operation-log admin page from the response passed to ok. The path given to the
 * constructor is not read here.
 */
class QsScreen$58 implements QsScreen.Done {
    final QsScreen this$0;
    final String val$path;

    QsScreen$58(QsScreen screen, String path) {
        this.this$0 = screen;
        this.val$path = path;
    }

    @Override
    public void ok(Object obj) {
        Qs.Resp resp = (Qs.Resp) obj;
        QsScreen qsScreen = this.this$0;
        qsScreen.mode = "admin_logs";
        List<String[]> logs = Qs.parseLogs(resp.html);
        LinearLayout layout = qsScreen.newPage("سجل العمليات", logs.size() + " في هذه الصفحة", new QsScreen$58$1(this), new QsScreen$58$2(this));
        LinearLayout searchRow = Ui.row(this.this$0.act);
        EditText field = this.this$0.edit("بحث في العمليات", 1, false, false);
        // A stored query is restored into the field. An empty one leaves the field blank so its
        // hint shows.
        if (!this.this$0.logQuery.isEmpty()) {
            field.setText(this.this$0.logQuery);
        }
        // Zero width with weight 1 lets the field take whatever is left after the 8 dp spacer and
        // the 72 dp button.
        searchRow.addView(field, new LinearLayout.LayoutParams(0, -2, 1.0f));
        searchRow.addView(new View(this.this$0.act), new LinearLayout.LayoutParams(T.dp(this.this$0.act, 8.0f), 1));
        searchRow.addView(this.this$0.button("بحث", 1, new QsScreen$58$3(this, field)), new LinearLayout.LayoutParams(T.dp(this.this$0.act, 72.0f), -2));
        Ui.fullWidth(searchRow, layout);
        Ui.gap(this.this$0.act, layout, 10.0f);
        LinearLayout typeRow = Ui.row(this.this$0.act);
        for (String[] type : new String[][]{new String[]{"", "الكل"}, new String[]{"ticket", "تذاكر"}, new String[]{"user", "مستخدمون"}, new String[]{"admin", "أدمن"}, new String[]{"settings", "إعدادات"}}) {
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.setMarginStart(T.dp(this.this$0.act, 8.0f));
            // The selected chip swaps its fill and text colors and uses the deep purple outline.
            boolean selected = this.this$0.logType.equals(type[0]);
            typeRow.addView(this.this$0.chip(type[1], selected ? T.SURFACE : T.PURPLE_DEEP, selected ? T.PURPLE_DEEP : T.SURFACE, selected ? T.PURPLE_DEEP : T.PURPLE_LINE, new QsScreen$58$4(this, type)), params);
        }
        HorizontalScrollView scroll = new HorizontalScrollView(this.this$0.act);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        scroll.addView(typeRow, new FrameLayout.LayoutParams(-2, -2));
        Ui.fullWidth(scroll, layout);
        // The clear-all chip is shown only when the page carries a form containing clear_all.
        Qs.Form clearForm = QsScreen.formWith(resp.html, "clear_all");
        if (clearForm != null) {
            LinearLayout clearRow = Ui.row(this.this$0.act);
            clearRow.setPadding(0, T.dp(this.this$0.act, 9.0f), 0, 0);
            clearRow.addView(this.this$0.chipRowAction("مسح كل السجل", true, new QsScreen$58$5(this, clearForm)));
            Ui.fullWidth(clearRow, layout);
        }
        Ui.gap(this.this$0.act, layout, 10.0f);
        List<String[]> blocks = Qs.blocks(resp.html, "ticket-card");
        // Delete forms are matched to logs by index. A log past the number of ticket-card blocks
        // gets no delete action.
        for (int i = 0; i < logs.size(); i++) {
            String[] log = (String[]) logs.get(i);
            Qs.Form deleteForm = null;
            if (i < blocks.size()) {
                deleteForm = QsScreen.formWith(((String[]) blocks.get(i))[1], "action");
            }
            LinearLayout card = Ui.panel(this.this$0.act);
            Ui.fullWidth(T.tv(this.this$0.act, log[0], 11.0f, -15788246, 800), card);
            StringBuilder builder = new StringBuilder();
            // An empty log[1] is dropped along with its " · " separator.
            builder.append(log[1].isEmpty() ? "" : log[1] + " · ");
            builder.append(QsScreen.L(log[2]));
            TextView time = T.tv(this.this$0.act, builder.toString(), 9.0f, T.MUTED, 700);
            time.setPadding(0, T.dp(this.this$0.act, 4.0f), 0, 0);
            Ui.fullWidth(time, card);
            if (deleteForm != null) {
                TextView deleteAction = T.tv(this.this$0.act, "حذف السطر", 9.0f, -4645860, 800);
                deleteAction.setPadding(0, T.dp(this.this$0.act, 8.0f), 0, T.dp(this.this$0.act, 2.0f));
                deleteAction.setOnClickListener(new QsScreen$58$6(this, deleteForm));
                Ui.fullWidth(deleteAction, card);
            }
            Ui.fullWidth(card, layout);
            Ui.gap(this.this$0.act, layout, 7.0f);
        }
        // A page with no logs shows a placeholder panel instead of cards.
        if (logs.isEmpty()) {
            LinearLayout empty = Ui.panel(this.this$0.act);
            empty.addView(T.tv(this.this$0.act, "لا يوجد سجلات", 11.0f, T.MUTED, 700));
            Ui.fullWidth(empty, layout);
        }
        // The pager goes after the cards and the admin note comes last.
        this.this$0.addPager(layout, resp.html, "admin/logs.php", new QsScreen$58$7(this));
        layout.addView(this.this$0.adminNote());
    }
}
