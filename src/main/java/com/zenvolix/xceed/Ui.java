/*
 * Static builders for the app's screen pieces: rows, columns, panels, form fields, labels, section
 * titles, badges, a page header and a notification bell. Rows, columns and panels are Box
 * instances set to right-to-left layout, so the first child added sits on the right edge. Box
 * picks a default child width from its orientation. Other builders build on these: field and
 * sectionTitle start from row, and pageHead adds bellButton only when the Context is a
 * MainActivity. Each builder returns a new view that the caller attaches, except fullWidth and
 * gap, which add to the given parent.
 */
package com.zenvolix.xceed;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

// Yerleşim yardımcı yapıtaşları. Layout mekaniği:
//   • satır ve kolonlar: LayoutDirection.RTL
//   • genişliği dolduran ekleme: fullWidth()
//   • sabit yükseklikte boşluk: gap()
//   • panel (kart) gövdesi + başlık şeridi
public class Ui
{
	public static int bellCount;
	public static Runnable onBell;

	public static class Box extends LinearLayout
	{
		public Box(Context c)
		{
			super(c);
		}

		/**
		 * Used when a child is added without params. Columns stretch the child across their width,
		 * while rows keep it at its natural width, so a plain addView works in both. The
		 * orientation is read at add time, so it must be set before children are added, as column,
		 * row and panel do right after construction.
		 */
		@Override
		protected LinearLayout.LayoutParams generateDefaultLayoutParams()
		{
			int w = (getOrientation() == LinearLayout.HORIZONTAL) ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
			return new LinearLayout.LayoutParams(w, LayoutParams.WRAP_CONTENT);
		}
	}

	/**
	 * Creates a small pill-shaped tag. The text and background colors come from the caller, and bc
	 * is passed along with the stroke width of 1.
	 */
	public static TextView badge(Context c, String txt, int fg, int bg, int bc)
	{
		TextView b = T.tv(c, txt, 8.5f, fg, 800);
		b.setBackground(T.boxLine(c, bg, 999, bc, 1));
		b.setPadding(T.dp(c, 7), T.dp(c, 1.5f), T.dp(c, 7), T.dp(c, 1.5f));
		return b;
	}

	// Zil butonu: tıklanınca (MainActivity içindeyse) NotifPanel açılır; okunmamış
	// sayısı 0'dan büyükse sayaç rozeti gösterilir (9'dan fazlası "9+").
	public static View bellButton(Context c, final int unread, int iconColor, int bg, int stroke, int size, final Runnable m)
	{
		Icons ic = new Icons(c, 24, iconColor);
		final FrameLayout wrap = new FrameLayout(c);
		// Clipping is turned off so the badge and its elevation shadow are not cut at the frame's
		// edges.
		wrap.setClipChildren(false);
		wrap.setClipToPadding(false);
		LinearLayout pill = new LinearLayout(c);
		pill.setGravity(Gravity.CENTER);
		pill.setBackground(T.boxLine(c, bg, 13, stroke, 1));
		pill.addView(ic, new LinearLayout.LayoutParams(T.dp(c, 20), T.dp(c, 20)));
		// The click does nothing unless the Context is a MainActivity. The outer frame, not the
		// pill, is what gets passed to NotifPanel.show.
		pill.setOnClickListener(new View.OnClickListener(){public void onClick(View v){if(c instanceof MainActivity)NotifPanel.show((MainActivity)c,wrap);}});
		wrap.addView(pill, new FrameLayout.LayoutParams(T.dp(c, size), T.dp(c, size), Gravity.CENTER));
		if (unread > 0)
		{
			// Counts above 9 show as "9+" so the 18dp-high badge stays narrow. With unread of 0 or
			// less, no badge is added.
			TextView br = T.tv(c, unread > 9 ? "9+" : String.valueOf(unread), 9, 0xFFFFFFFF, 900);
			br.setTag("badge");
			br.setGravity(Gravity.CENTER);
			br.setMaxLines(1);
			br.setBackground(T.boxLine(c, 0xFFDC2626, 9, 0xFFFFFFFF, 1));
			br.setMinWidth(T.dp(c, 18));
			br.setElevation(T.dp(c, 4));
			br.setPadding(T.dp(c, 4), 0, T.dp(c, 4), 0);
			// Gravity.LEFT is absolute rather than start-relative, so the badge stays in the
			// top-left corner even inside the RTL rows that use this button.
			wrap.addView(br, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, T.dp(c, 18), Gravity.TOP | Gravity.LEFT));
		}
		// The frame is 8dp larger than the pill, leaving 4dp around it for the badge to overlap.
		// For example, a size of 36 gives a 44dp frame around a centered 36dp pill. pageHead
		// copies these params, so they must be set before returning.
		wrap.setLayoutParams(new LinearLayout.LayoutParams(T.dp(c, size + 8), T.dp(c, size + 8)));
		return wrap;
	}

	// Dikey içerik kolonu.
	public static LinearLayout column(Context c, int padX, int padT)
	{
		Box l = new Box(c);
		l.setOrientation(LinearLayout.VERTICAL);
		l.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		// The bottom padding is always 18dp, no matter what padT is.
		l.setPadding(T.dp(c, padX), T.dp(c, padT), T.dp(c, padX), T.dp(c, 18));
		return l;
	}

	// Form alanı: metin + isteğe bağlı ikon.
	public static LinearLayout field(Context c, String txt, boolean dim, int icon)
	{
		// Because the row is RTL, the text sits on the right and the optional icon on the left.
		LinearLayout f = row(c);
		f.setBackground(T.boxLine(c, 0xFFF8FAFF, 12, 0x140F172A, 1));
		f.setPadding(T.dp(c, 11), T.dp(c, 9), T.dp(c, 11), T.dp(c, 9));
		TextView t = T.tv(c, txt, 11.5f, dim ? 0xFF9AA5BA : 0xFF0F172A, 700);
		// A width of 0 with weight 1 makes the text take all the row width the icon does not use.
		f.addView(t, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		// An icon value of 0 means no icon is added.
		if (icon != 0) f.addView(new Icons(c, icon, 0xFF7C8AA5), new LinearLayout.LayoutParams(T.dp(c, 14), T.dp(c, 14)));
		return f;
	}

	// Geri butonu geri çağrısı.
	public interface OnBack
	{
		void back();
	}

	// Bir view'i parent'ın içerik genişliğini doldurarak ekle.
	public static void fullWidth(View v, LinearLayout parent)
	{
		parent.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	// Sabit yükseklikte boşluk.
	public static void gap(Context c, LinearLayout parent, float h)
	{
		View v = new View(c);
		// The spacer is only 1px wide, so it adds vertical space without taking horizontal room.
		parent.addView(v, new LinearLayout.LayoutParams(1, T.dp(c, h)));
	}

	// Küçük etiket metni.
	public static TextView label(Context c, String txt)
	{
		TextView t = T.tv(c, txt, 9.5f, 0xFF4A5470, 800);
		t.setPadding(0, 0, 0, T.dp(c, 5));
		return t;
	}

	// Sayfa başlığı: isteğe bağlı geri butonu, başlık, alt başlık ve zil.
	public static LinearLayout pageHead(Context c, String title, String eyebrow, final OnBack back)
	{
		LinearLayout head = row(c);
		head.setPadding(0, T.dp(c, 6), 0, T.dp(c, 10));
		// With a null back callback, no back button or spacer is added, and the title block starts
		// at the row's right edge.
		if (back != null)
		{
			LinearLayout bk = new LinearLayout(c);
			bk.setBackground(T.boxLine(c, 0xFFFFFFFF, 11, 0x140F172A, 1));
			bk.setGravity(Gravity.CENTER);
			bk.setElevation(T.dp(c, 1));
			bk.addView(new Icons(c, 11, 0xFF475069), new LinearLayout.LayoutParams(T.dp(c, 15), T.dp(c, 15)));
			bk.setOnClickListener(new View.OnClickListener(){public void onClick(View v){back.back();}});
			head.addView(bk, new LinearLayout.LayoutParams(T.dp(c, 34), T.dp(c, 34)));
			View sp = new View(c);
			// This adds a fixed 10dp horizontal gap between the back button and the title block.
			head.addView(sp, new LinearLayout.LayoutParams(T.dp(c, 10), 1));
		}
		LinearLayout tx = new LinearLayout(c);
		tx.setOrientation(LinearLayout.VERTICAL);
		tx.addView(T.tv(c, title, 16f, 0xFF0F172A, 900));
		if (eyebrow != null)
			tx.addView(T.tv(c, eyebrow, 10f, 0xFF64748B, 600));
		// The title block gets weight 1, which pushes the bell to the far left of the RTL row.
		head.addView(tx, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		// MainActivity içindeyse okunmamış sayısıyla zil eklenir.
		if (c instanceof MainActivity)
		{
			int n = Notif.unread(c);
			View bell = bellButton(c, n, 0xFF7C3AED, 0xFFFFFFFF, 0x140F172A, 36, null);
			// The params are copied from the bell's own size so that a start margin can be added.
			// In RTL the start is the right side, so this puts an 8dp gap between the title block
			// and the bell.
			LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(bell.getLayoutParams());
			blp.setMarginStart(T.dp(c, 8));
			head.addView(bell, blp);
		}
		return head;
	}

	// Beyaz panel (kart) gövdesi + başlık şeridi.
	public static LinearLayout panel(Context c)
	{
		Box l = new Box(c);
		l.setOrientation(LinearLayout.VERTICAL);
		l.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		l.setBackground(T.popCard(c, 0xFFFFFFFF));
		l.setPadding(T.dp(c, 13), T.dp(c, 13), T.dp(c, 13), T.dp(c, 13));
		T.glow(l, 4);
		T.addBar(c, l, 13);
		return l;
	}

	// Yatay satır (RTL, dikey ortalı).
	public static LinearLayout row(Context c)
	{
		Box r = new Box(c);
		r.setOrientation(LinearLayout.HORIZONTAL);
		r.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		r.setGravity(Gravity.CENTER_VERTICAL);
		return r;
	}

	// Kaydırma çubuğu gizli dikey kaydırıcı.
	public static ScrollView scroller(Context c)
	{
		ScrollView s = new ScrollView(c);
		// With padding clipping off, scrolled content can be drawn in the padding area instead of
		// being cut at it.
		s.setClipToPadding(false);
		s.setVerticalScrollBarEnabled(false);
		return s;
	}

	// Bölüm başlığı (ince çizgi).
	public static LinearLayout sectionTitle(Context c, String txt)
	{
		LinearLayout r = row(c);
		r.setPadding(0, T.dp(c, 4), 0, T.dp(c, 8));
		TextView t = T.tv(c, txt, 12.5f, 0xFF2B3452, 800);
		r.addView(t);

		// Yarı saydam ayraç çizgisi + 9dp boşluk
		View ch = new View(c);
		ch.setBackgroundColor(0x226A3FE0);
		// Width 0 with weight 1 stretches the 1dp line over whatever row width the title text
		// leaves.
		LinearLayout.LayoutParams chp = new LinearLayout.LayoutParams(0, T.dp(c, 1), 1);
		chp.setMarginStart(T.dp(c, 9));
		r.addView(ch, chp);
		return r;
	}
}
