/*
 * Shows up to ten saved search keywords as a list and opens a property listing for the keyword
 * tapped. A background task reads the keywords from default shared preferences into dName and sets
 * lastCount. On completion, appendRecord copies them into mName, and an endless adapter is built
 * over a list of row indexes; each row reads its text from mName by position. The static inflater
 * is also set by that task, so rows can only be built after it has run.
 */
package hk.obvotix.propertyhk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class PropHis extends ABListActivity {
	
	/**
	 * Static, so every instance shares it. The background task assigns it before the adapter
	 * exists.
	 */
	private static LayoutInflater inflater;
	private Activity activity;
	/**
	 * Staging array filled by the background task. appendRecord copies it into mName and then
	 * drops it.
	 */
	private String[] dName;
	/**
	 * Keys are this prefix followed by an index from 0 to 9, so the first record is read from
	 * prophis_record0.
	 */
	final String propHisPrefix = "prophis_record";
	final int recordCount = 10;
	
	private InitTask initTask;
	ArrayList<String> mName = new ArrayList<String>();
	/**
	 * Number of staged records in dName waiting to be appended; zero means there is nothing to
	 * add.
	 */
	int lastCount = 0;	

	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prophis);
		activity=this;
		
		initTask = new InitTask();
		initTask.execute(this);
	}
	
	@Override
	public void onDestroy()	{
		setListAdapter(null);
		super.onDestroy();
	}

	/**
	 * Must run only after dName has been filled, and only once per fill, because it clears dName.
	 * Both callers check lastCount > 0 first.
	 */
	public void appendRecord() {
		for (int i=0; i<lastCount; i++) {
			mName.add(dName[i]);
		}
		dName = null;
		return;
	};	
	/**
	 * The wrapped adapter holds row indexes, not keywords. The keyword for a row is looked up in
	 * mName by its position.
	 */
	class ListAdapter extends EndlessAdapter {
		ListAdapter(ArrayList<Integer> list) {
			super(new ArrayAdapter<Integer>(PropHis.this, R.layout.prophisitem, R.id.textName, list));
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			return(getLayoutInflater().inflate(R.layout.prophisitem, parent, false));
		}
		
		@Override	
		public View getView(int position, View convertView, ViewGroup parent) {
			// Positions past the wrapped count are left to the superclass.
			if (position < getWrappedAdapter().getCount()) {
				View rowView = convertView;
		        ViewHolder holder = null;
		
				if (rowView == null) {
					rowView = inflater.inflate(R.layout.prophisitem, parent, false);
		
					holder = new ViewHolder();
					holder.textName = (TextView) rowView.findViewById(R.id.textName);
					holder.tablerowItem = rowView.findViewById(R.id.tablerowItem);
			
					rowView.setTag(holder);
				} else {
					holder = (ViewHolder) rowView.getTag();
				}
				holder.textName.setText(mName.get(position));
				Utils.adjustTextSizeToFit(holder.textName, 280, 15, mName.get(position));
	            // Index 9 is the last row because the list holds recordCount = 10 rows.
	            if (position == 0) {
	            	holder.tablerowItem.setBackgroundResource(R.drawable.group_header);
	            } else if (position == 9) {
	            	holder.tablerowItem.setBackgroundResource(R.drawable.group_footer);
	            } else {
		            holder.tablerowItem.setBackgroundResource(R.drawable.group_body);
	            }		
				return(rowView);
			}
			return(super.getView(position, convertView, parent));
		}
		
		@Override
		protected boolean cacheInBackground() {
			// Zeroing lastCount and returning false stages nothing new, so the guard in
			// appendCachedData skips the append.
			lastCount=0;			
			return(false);
		}		
		@Override
		protected void appendCachedData() {
			if (lastCount>0) {
				// New indexes continue from the current count. For example, 10 existing rows plus
				// 3 staged records would add 10, 11 and 12.
				ArrayAdapter<Integer> a=(ArrayAdapter<Integer>)getWrappedAdapter();
				appendRecord();
				int count=a.getCount();
				for (int num = 0; num < lastCount; num++) {
					a.add(count+num);
				}	
			}
		}
	}
	
	public static class ViewHolder {
		public TextView textName;
		public View tablerowItem;
	}

	protected class InitTask extends AsyncTask<Context, Integer, String> {

		@Override
		protected String doInBackground(Context... ctx) {
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			dName = new String[recordCount];
	    	SharedPreferences sharedPrefs =	PreferenceManager.getDefaultSharedPreferences(activity);
	    	
			for (int i=0; i<recordCount; i++) {
				// A missing key yields an empty string, so all ten slots are filled even when
				// fewer searches were saved.
				dName[i] = sharedPrefs.getString(propHisPrefix+i, "");
		    }
			
			lastCount = recordCount;
			return "COMPLETE";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	    	super.onProgressUpdate(progress);
	    }
		
		@Override
	    protected void onCancelled() {
			super.onCancelled();			
	    }
			
		@Override
        protected void onPostExecute(final String result) {
        	super.onPostExecute(result);
        	findViewById(R.id.layoutLoading).setVisibility(View.GONE);
        	ListView lv = (ListView) findViewById(android.R.id.list);
        	lv.setVisibility(View.VISIBLE);
			ArrayList<Integer> list=new ArrayList<Integer>();
			// After the task, lastCount is 10 here, which gives row indexes 0 to 9.
			if (lastCount>0) {
				appendRecord();
				for (int i = 0; i < lastCount; i++) {
					list.add(i);
				}
			}
			setListAdapter(new ListAdapter(list));
            
	        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()	{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        		// Ignores taps on any row beyond the keyword list.
	        		if (position < mName.size()) {
	            		String search = mName.get(position);
						
						// Empty slots from unused preference keys open nothing.
						if(search.length() > 0) {
							Intent i = new Intent(PropHis.this, PropList.class);
							Bundle b = new Bundle();
							b.putString("keyword", search);

							i.putExtras(b);						
							startActivity(i);
						}
					}
				}
	        });
        }
	}
}
