/*
 * Shows a list of items. The handler holds the title, the items and an optional feed address. Its
 * ListFragment builds one text row per item in handler_list, and tapping a row navigates through
 * that item's handler.
 */
package com.lanmetra.thechurchapp.handlers.list;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.List;

/** A plain list of items ({"type":"list","title":...,"items":[...]} or from "feedUrl"); tapping one opens it. */
public class ListHandler extends NavigationHandler {

	@Expose
	private String title;

	@Expose
	public Uri feedUrl;

	@Expose
	public List<NavigationItem> items;

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public Uri getFeedUri() {
		return feedUrl;
	}

	@Override
	protected HandlerFragment createFragment() {
		return new ListFragment(this);
	}

	public static class ListFragment extends HandlerFragment {

		public ListFragment() {}

		@SuppressLint("ValidFragment")
		public ListFragment(ListHandler handler) {
			super(handler);
		}

		@Override
		public int getLayoutResourceId() {
			return R.layout.handler_list;
		}

		@Override
		public void initializeContent() {
			// Rows are rebuilt from scratch on each call; removeAllViews keeps repeated calls from
			// adding duplicate rows.
			ListHandler list = (ListHandler) handler;
			if (list.title != null) setTitle(list.title);
			// The title is set even before a view exists, but the rows need the view, so nothing
			// more happens without it.
			if (getView() == null) return;
			ViewGroup container = getView().findViewById(R.id.list_items);
			container.removeAllViews();
			// A null or empty item list shows one list_empty row that has no click listener.
			if (list.items == null || list.items.isEmpty()) {
				addRow(container, getString(R.string.list_empty));
			}
			else for (NavigationItem item : list.items) {
				// Passes error_content_is_unavailable as the error text and 0 as flags.
				addRow(container, item.title).setOnClickListener(v -> NavigationHandler.navigateOrShowError(item.navigationHandler, requireActivity(), R.string.error_content_is_unavailable, 0));
			}
			showContent();
		}

		/**
		 * Inflates with attachToRoot false so the row gets the container's layout params. It then
		 * adds the row itself and returns it for the listener.
		 */
		private TextView addRow(ViewGroup container, String text) {
			TextView row = (TextView) getLayoutInflater().inflate(R.layout.handler_list_row, container, false);
			row.setText(text);
			container.addView(row);
			return row;
		}
	}
}
