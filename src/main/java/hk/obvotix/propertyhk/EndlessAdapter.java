package hk.obvotix.propertyhk;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps a ListAdapter and adds one pending row after its rows while more may come. Showing that
 * row runs cacheInBackground() off the UI thread, then appendCachedData() on it; appending stops
 * once cacheInBackground() returns false.
 */
public abstract class EndlessAdapter extends BaseAdapter {
	private ListAdapter wrapped;
	private View pendingView = null;
	private boolean keepOnAppending = true;

	public EndlessAdapter(ListAdapter wrapped) {
		this.wrapped = wrapped;
		// Changes in the wrapped adapter are forwarded, so rows added by appendCachedData() show
		// up.
		wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	// The row shown while the next page loads.
	protected abstract View getPendingView(ViewGroup parent);

	// Runs off the UI thread; returns false when no more rows will come.
	protected abstract boolean cacheInBackground();

	// Runs on the UI thread after cacheInBackground(), to add what it fetched.
	protected abstract void appendCachedData();

	public ListAdapter getWrappedAdapter() {
		return wrapped;
	}

	@Override
	public int getCount() {
		// The extra slot is the pending row. It disappears once keepOnAppending turns false.
		if (keepOnAppending)
			return wrapped.getCount() + 1;
		return wrapped.getCount();
	}

	@Override
	public Object getItem(int position) {
		// The pending row's position has no item: it gives null here and -1 as its id.
		if (position >= wrapped.getCount())
			return null;
		return wrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		if (position >= wrapped.getCount())
			return -1;
		return wrapped.getItemId(position);
	}

	// The pending row is never recycled, so it can't come back as a data row's convertView.
	@Override
	public int getItemViewType(int position) {
		if (position == wrapped.getCount())
			return IGNORE_ITEM_VIEW_TYPE;
		return wrapped.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		// The count is not raised for the pending row, because its type is IGNORE_ITEM_VIEW_TYPE.
		return wrapped.getViewTypeCount();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == wrapped.getCount() && keepOnAppending) {
			// Only one AppendTask runs per pending row. Binding the same position again reuses the
			// view and starts nothing.
			if (pendingView == null) {
				pendingView = getPendingView(parent);
				new AppendTask().execute();
			}
			return pendingView;
		}
		return wrapped.getView(position, convertView, parent);
	}

	class AppendTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			return cacheInBackground();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Clearing pendingView lets the next showing of the row start the next fetch.
			// keepOnAppending is set before the refresh, so a false result drops the row.
			keepOnAppending = result;
			pendingView = null;
			appendCachedData();
			notifyDataSetChanged();
		}
	}
}
