/*
 * Shows one emoticon set as a six-column grid of images and reports taps to a listener.
 * newInstance() injects the ChatDataSource and the listener. onCreateView() first restores the set
 * from the saved Bundle, then builds the grid; the inner adapter copies the fragment's items when
 * it is created, so the restore has to come first. Each tap passes the item's position, keyword,
 * type and the Emoticon itself to the listener. onSaveInstanceState() stores the set so that it
 * survives recreation.
 */
package com.torvedor.talkbox.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import unnamed.AppGlobals;
import unnamed.ChatDataSource;
import unnamed.Emoticon;

public class EmoMenuFragment extends Fragment {
	public interface OnEmoSelectedListener{
		public void onItemSelected(int position, String keyword, int type, Emoticon emotion);
	}
	private static final String CONTENT_KEY = "TestFragment:Content";

	private OnEmoSelectedListener listener;

	
	/**
	 * Fields are set directly rather than through arguments, and only items is saved in the
	 * Bundle, so a fragment the system recreates has no listener and its taps are ignored.
	 */
	public static EmoMenuFragment newInstance(ChatDataSource items, OnEmoSelectedListener listener, int position) {
		EmoMenuFragment f = new EmoMenuFragment();
		f.items = items;
		f.listener = listener;
		return f;
	}
	public class EmoMenuAdapter extends BaseAdapter{
		/**
		 * Copied once at construction, so the adapter keeps whatever list the fragment held at
		 * that moment.
		 */
		private ChatDataSource items = EmoMenuFragment.this.items;
		Context context;
		public EmoMenuAdapter(Context context){
			this.context = context;
		}
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv;
			// Recycled cells are reused as they are; only a new cell gets wrap-content size,
			// FIT_XY scaling and 2px padding.
			if(convertView==null){
				
				iv = new ImageView(context);
				iv.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.WRAP_CONTENT, GridView.LayoutParams.WRAP_CONTENT));
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setPadding(2, 2, 2, 2);
			}else{
				iv = (ImageView)convertView;
			}
			iv.setImageDrawable(items.get(position).getDrawable());
			return iv;
		}
		
	}
	private ChatDataSource items;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Restore the emoticon set saved by onSaveInstanceState() when the fragment is recreated.
		if (savedInstanceState != null && savedInstanceState.containsKey(CONTENT_KEY)) {
			items = (ChatDataSource) savedInstanceState.getSerializable(CONTENT_KEY);
		}
		
		GridView rootView = new GridView(getActivity());
		rootView.setPadding(AppGlobals.dpToPx(5), AppGlobals.dpToPx(5), AppGlobals.dpToPx(5), AppGlobals.dpToPx(5));
		rootView.setVerticalSpacing(AppGlobals.dpToPx(12));
		rootView.setHorizontalSpacing(AppGlobals.dpToPx(0));
		// Six columns of at least 60dp are stretched to fill the width, and the whole grid sits in
		// a LinearLayout 140dp high.
		rootView.setNumColumns(6);
		rootView.setColumnWidth(AppGlobals.dpToPx(60));
		rootView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		rootView.setGravity(Gravity.CENTER);
		rootView.setAdapter(new EmoMenuAdapter(getActivity()));
		rootView.setOnItemClickListener( new OnItemClickListener() {

	        @Override
	        public void onItemClick(AdapterView<?> parent, View view,
	                int position, long id) {
	        	// A null listener, as after system recreation, makes taps do nothing.
	        	if(listener!=null){
	        		listener.onItemSelected(position, items.get(position).getKeyword(), items.get(position).getType(),items.get(position));
	        	}
	        }
	    });
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppGlobals.dpToPx(140)));
		layout.setGravity(Gravity.CENTER);
		layout.addView(rootView);
		return layout;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The set is stored as a Serializable under CONTENT_KEY, the same key onCreateView()
		// checks when it restores.
		outState.putSerializable(CONTENT_KEY, items);
		super.onSaveInstanceState(outState);
	}
}
