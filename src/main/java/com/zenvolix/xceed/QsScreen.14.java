package com.zenvolix.xceed;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;

public class QsScreen implements Screen {

    /** A wrapping row layout: places children side by side (mirrored for RTL) and wraps them onto new rows as width runs out. */
    static class Flow extends ViewGroup {
        final int gap;

        Flow(Context c, int gapDp) {
            super(c);
            gap = T.dp(c, gapDp);
        }

        /** Breaks the children into rows for a given width; each row is {first index, end index, row height}. */
        private int[][] rows(int maxW) {
            java.util.List<int[]> out = new java.util.ArrayList<>();
            int start = 0, rowW = 0, rowH = 0, n = getChildCount();
            for (int i = 0; i < n; i++) {
                View child = getChildAt(i);
                int cw = child.getMeasuredWidth(), ch = child.getMeasuredHeight();
                // Requiring rowW > 0 means a child wider than maxW still gets a row of its own
                // instead of leaving an empty row before it.
                if (rowW > 0 && rowW + gap + cw > maxW) {
                    out.add(new int[]{start, i, rowH});
                    start = i;
                    rowW = 0;
                    rowH = 0;
                }
                rowW += (rowW == 0 ? 0 : gap) + cw;
                rowH = Math.max(rowH, ch);
            }
            // With no children this still emits one row {0, 0, 0}, so the measured height is 0.
            out.add(new int[]{start, n, rowH});
            return out.toArray(new int[0][]);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int maxW = r - l;
            boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            int y = 0;
            for (int[] row : rows(maxW)) {
                int x = 0;
                for (int i = row[0]; i < row[1]; i++) {
                    View child = getChildAt(i);
                    int cw = child.getMeasuredWidth(), ch = child.getMeasuredHeight();
                    // This mirrors from the right edge: with maxW 300, x 0 and cw 100, the child
                    // sits at 200..300.
                    int cx = rtl ? maxW - x - cw : x;
                    child.layout(cx, y, cx + cw, y + ch);
                    x += cw + gap;
                }
                // The gap added after the last row has no effect, because onMeasure counts gaps
                // only between rows.
                y += row[2] + gap;
            }
        }

        @Override
        protected void onMeasure(int ws, int hs) {
            int w = MeasureSpec.getSize(ws);
            for (int i = 0; i < getChildCount(); i++) measureChild(getChildAt(i), ws, hs);
            int[][] rows = rows(w);
            int totalH = 0;
            for (int i = 0; i < rows.length; i++) totalH += rows[i][2] + (i > 0 ? gap : 0);
            setMeasuredDimension(resolveSize(w, ws), resolveSize(totalH, hs));
        }
    }

    /** Donut chart: one coloured arc segment per value, with a label in the hole. */
    static class Donut extends View {
        private final int[] colors, vals;
        private final String center;

        Donut(Context c, int[] colors, int[] vals, String center) {
            super(c);
            this.colors = colors;
            this.vals = vals;
            this.center = center;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            float pad = Math.min(w, h) * 0.15f;
            RectF oval = new RectF(pad, pad, w - pad, h - pad);
            Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
            arc.setStyle(Paint.Style.STROKE);
            // With pad equal to the stroke width, half the stroke stays inside: a 200px view has
            // pad 30 and its outer edge at 15.
            arc.setStrokeWidth(Math.min(w, h) * 0.15f);
            int total = 0;
            for (int v : vals) total += v;
            // Returning here skips the centre label too and avoids dividing by zero below.
            if (total <= 0) return;
            // -90 degrees starts the first segment at twelve o'clock; vals {1, 3} give sweeps of
            // 90 and 270.
            float start = -90;
            for (int i = 0; i < vals.length; i++) {
                if (vals[i] <= 0) continue;
                float sweep = 360f * vals[i] / total;
                // colors must be non-empty; fewer colours than values repeat in turn.
                arc.setColor(colors[i % colors.length]);
                // slightly under-sweep for a small gap between segments
                canvas.drawArc(oval, start, Math.max(sweep - 3f, 1.5f), false, arc);
                start += sweep;
            }
            Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
            txt.setColor(0xFF0F172A);
            txt.setTextAlign(Paint.Align.CENTER);
            txt.setTypeface(T.font(getContext(), 900));
            txt.setTextSize(Math.min(w, h) * 0.23f);
            canvas.drawText(center, w / 2f, h / 2f + txt.getTextSize() * 0.34f, txt);
        }
    }

}
