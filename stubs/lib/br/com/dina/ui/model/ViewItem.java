// Stand-in for br.com.dina's UITableView library (ViewItem): one ready-made row of the table.
package br.com.dina.ui.model;

import android.view.View;

public class ViewItem {

	private final View view;

	public ViewItem(View view) {
		this.view = view;
	}

	public View getView() {
		return view;
	}
}
