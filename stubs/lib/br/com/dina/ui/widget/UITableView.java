// Stand-in for br.com.dina's UITableView library (UITableView): a grouped, bordered column of rows that reports the clicked row's index.
package br.com.dina.ui.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import br.com.dina.ui.model.ViewItem;

public class UITableView extends LinearLayout {

	public interface ClickListener {
		void onClick(int index);
	}

	private final List<ViewItem> items = new ArrayList<ViewItem>();
	private ClickListener clickListener;

	public UITableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		float density = context.getResources().getDisplayMetrics().density;
		GradientDrawable group = new GradientDrawable();
		group.setColor(0xffffffff);
		group.setStroke((int) density, 0xffbdbdbd);
		group.setCornerRadius(8 * density);
		GradientDrawable divider = new GradientDrawable();
		divider.setColor(0xffbdbdbd);
		divider.setSize(1, (int) density);
		setBackground(group);
		setDividerDrawable(divider);
		setShowDividers(SHOW_DIVIDER_MIDDLE);
		int margin = (int) (8 * density);
		setPadding(0, margin / 2, 0, margin / 2);
	}

	public void setClickListener(ClickListener listener) {
		clickListener = listener;
	}

	public void addViewItem(ViewItem item) {
		items.add(item);
	}

	public void clear() {
		items.clear();
		removeAllViews();
	}

	/** Shows the added rows; a click on row i calls the listener with i. */
	public void commit() {
		removeAllViews();
		for (int i = 0; i < items.size(); i++) {
			final int index = i;
			View row = items.get(i).getView();
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (clickListener != null) {
						clickListener.onClick(index);
					}
				}
			});
			addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}
}
