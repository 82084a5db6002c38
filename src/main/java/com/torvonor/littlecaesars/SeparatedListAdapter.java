package com.torvonor.littlecaesars;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * The base of TokensListAdapter, which nothing constructs. No section is ever added to it, so it
 * is an empty list.
 */
public class SeparatedListAdapter extends BaseAdapter {

	public SeparatedListAdapter(Context context) {
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
