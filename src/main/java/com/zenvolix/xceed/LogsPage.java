package com.zenvolix.xceed;

import android.text.InputType;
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
class LogsPage implements QsScreen.Done {
    final QsScreen screen;
    final String path;

    LogsPage(QsScreen screen, String path) {
        this.screen = screen;
        this.path = path;
    }

    @Override
    public void ok(Object v) {
        Qs.Resp resp = (Qs.Resp) v;
        screen.mode = "admin_logs";
        List<String[]> logs = Qs.parseLogs(resp.html);
        LinearLayout layout = screen.newPage("سجل العمليات", logs.size() + " في هذه الصفحة", new LogsBack(this), new LogsRefresh(this));
        LinearLayout searchRow = Ui.row(screen.act);
        EditText field = screen.edit("بحث في العمليات", InputType.TYPE_CLASS_TEXT, false, false);
        // A stored query is restored into the field. An empty one leaves the field blank so its
        // hint shows.
        if (!screen.logQuery.isEmpty()) {
            field.setText(screen.logQuery);
        }
        // Zero width with weight 1 lets the field take whatever is left after the 8 dp spacer and
        // the 72 dp button.
        searchRow.addView(field, new LinearLayout.LayoutParams(0, -2, 1.0f));
        searchRow.addView(new View(screen.act), new LinearLayout.LayoutParams(T.dp(screen.act, 8.0f), 1));
        searchRow.addView(screen.button("بحث", 1, new LogsSearch(this, field)), new LinearLayout.LayoutParams(T.dp(screen.act, 72.0f), -2));
        Ui.fullWidth(searchRow, layout);
        Ui.gap(screen.act, layout, 10.0f);
        LinearLayout typeRow = Ui.row(screen.act);
        for (String[] type : new String[][]{{"", "الكل"}, {"ticket", "تذاكر"}, {"user", "مستخدمون"}, {"admin", "أدمن"}, {"settings", "إعدادات"}}) {
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.setMarginStart(T.dp(screen.act, 8.0f));
            // The selected chip swaps its fill and text colors and uses the deep purple outline.
            boolean selected = screen.logType.equals(type[0]);
            typeRow.addView(screen.chip(type[1], selected ? T.SURFACE : T.PURPLE_DEEP, selected ? T.PURPLE_DEEP : T.SURFACE, selected ? T.PURPLE_DEEP : T.PURPLE_LINE, new LogsTypeClick(this, type)), params);
        }
        HorizontalScrollView scroll = new HorizontalScrollView(screen.act);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        scroll.addView(typeRow, new FrameLayout.LayoutParams(-2, -2));
        Ui.fullWidth(scroll, layout);
        // The clear-all chip is shown only when the page carries a form containing clear_all.
        Qs.Form clearForm = QsScreen.formWith(resp.html, "clear_all");
        if (clearForm != null) {
            LinearLayout clearRow = Ui.row(screen.act);
            clearRow.setPadding(0, T.dp(screen.act, 9.0f), 0, 0);
            clearRow.addView(screen.chipRowAction("مسح كل السجل", true, new LogsClearClick(this, clearForm)));
            Ui.fullWidth(clearRow, layout);
        }
        Ui.gap(screen.act, layout, 10.0f);
        List<String[]> blocks = Qs.blocks(resp.html, "ticket-card");
        // Delete forms are matched to logs by index. A log past the number of ticket-card blocks
        // gets no delete action.
        for (int i = 0; i < logs.size(); i++) {
            String[] log = logs.get(i);
            Qs.Form deleteForm = null;
            if (i < blocks.size()) {
                deleteForm = QsScreen.formWith(blocks.get(i)[1], "action");
            }
            LinearLayout card = Ui.panel(screen.act);
            Ui.fullWidth(T.tv(screen.act, log[0], 11.0f, T.TEXT, 800), card);
            // An empty log[1] is dropped along with its " · " separator.
            TextView time = T.tv(screen.act, (log[1].isEmpty() ? "" : log[1] + " · ") + QsScreen.L(log[2]), 9.0f, T.MUTED, 700);
            time.setPadding(0, T.dp(screen.act, 4.0f), 0, 0);
            Ui.fullWidth(time, card);
            if (deleteForm != null) {
                TextView deleteAction = T.tv(screen.act, "حذف السطر", 9.0f, T.ROSE_TEXT, 800);
                deleteAction.setPadding(0, T.dp(screen.act, 8.0f), 0, T.dp(screen.act, 2.0f));
                deleteAction.setOnClickListener(new LogDeleteClick(this, deleteForm));
                Ui.fullWidth(deleteAction, card);
            }
            Ui.fullWidth(card, layout);
            Ui.gap(screen.act, layout, 7.0f);
        }
        // A page with no logs shows a placeholder panel instead of cards.
        if (logs.isEmpty()) {
            LinearLayout empty = Ui.panel(screen.act);
            empty.addView(T.tv(screen.act, "لا يوجد سجلات", 11.0f, T.MUTED, 700));
            Ui.fullWidth(empty, layout);
        }
        // The pager goes after the cards and the admin note comes last.
        screen.addPager(layout, resp.html, "admin/logs.php", new LogsPager(this));
        layout.addView(screen.adminNote());
    }
}
