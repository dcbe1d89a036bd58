/*
 * An abstract paging list wraps a platform list view in a frame and fills rows through subclass
 * hooks: getItemLayoutId gives the row layout, setupItem binds each item and getHeaderView adds an
 * optional header. setItems must be given a list that can grow before paging runs. Rendering the
 * last row asks getLoader's loader for five more items on a background task. The new items are
 * appended on the UI thread and the adapter is then refreshed.
 */
package com.Seltario.TapToTalk.Widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.Seltario.TapToTalk.Interface.IProgressWatcher;
import com.Seltario.TapToTalk.Interface.Loader;
import com.Seltario.TapToTalk.Util.Invoker;
import com.Seltario.TapToTalk.Util.Task;

import java.util.List;

public abstract class ListView<T> extends FrameLayout{
	android.widget.ListView listView;
	BaseAdapter baseAdapter;
	List<T> items;
	Loader<T> loader;
	/**
	 * Set while a page request is in flight, so repeated last-row renders cannot start overlapping
	 * loads.
	 */
	boolean isLoading = false;
	/**
	 * Set after a null or empty page; from then on checkLoadNext returns at once.
	 */
	boolean noresult = false;
	public interface OnItemClicked<T> {
		public void clicked(int pos, T item);
	}
	OnItemClicked<T> onItemClicked;
	IProgressWatcher progressIndicator;
	public ListView(Context context) {
		super(context);
		listView = new android.widget.ListView(context);
		addView(listView,new FrameLayout.LayoutParams(android.widget.ListView.LayoutParams.FILL_PARENT, android.widget.ListView.LayoutParams.FILL_PARENT));
		baseAdapter = new BaseAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v;
				// Recycled rows keep their old content, so setupItem must reset every field it
				// touches.
				if(convertView!=null ){
					v = convertView;
				}else{
					LayoutInflater inflater = LayoutInflater.from(getContext());
					v = inflater.inflate(
							getItemLayoutId(), null);
				}
				setupItem(position, items.get(position), v);
				// reaching the last item triggers loading of the next page
				if(position == items.size()-1){
					checkLoadNext();
				}
				return v;
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public Object getItem(int position) {
				return items.get(position);
			}
			
			@Override
			public int getCount() {
				// Returns zero before setItems, so the list shows nothing and getView is not
				// called.
				return items == null ? 0 :items.size();
			}
		};
		View header = getHeaderView();
		if(header!=null){
			// Adding the header before setAdapter makes the list wrap the adapter, so header rows
			// come before item rows.
			listView.addHeaderView(header,null, false);
		}
		listView.setAdapter(baseAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				if(onItemClicked!=null){
					// pos counts header rows, but the item is looked up through the list's own
					// adapter, which skips past the header.
					onItemClicked.clicked(pos, (T) ((Adapter)parent.getAdapter()).getItem(pos));
				}
				
			}
		});
	}
	public void setOnItemClicked(OnItemClicked<T> onItemClicked){
		this.onItemClicked = onItemClicked;
	}
	public void setProgressIndicator(IProgressWatcher indicator){
		this.progressIndicator = indicator;
	}
	public void setDeviderHeight(int height){
		listView.setDividerHeight(height);
	}
	private void checkLoadNext() {
		
		// The loader is fetched again on each check; with a null loader no paging happens.
		loader = getLoader();
		if(loader!=null){
			if(isLoading || noresult)return;
			isLoading = true;
			Invoker.invoke(new Task<Void, List<T>>() {

				@Override
				public List<T> operate(Void... passIn) {
					// The offset is the current item count, e.g. with 10 items this requests items
					// 10 to 14.
					return loader.loadNext(baseAdapter.getCount(), 5);
				}

				@Override
				public void updateUI(List<T> result) {
					isLoading = false;
					if(result==null || result.size()==0){
						noresult = true;
						return;
					}
					items.addAll(result);
					refreshListView();
				}

				@Override
				public void handleErrorInUI(Throwable t) {
					// A failed page may be asked for again at the next check.
					isLoading = false;
				}
			}, (progressIndicator!=null? progressIndicator : new IProgressWatcher(){

				@Override
				public void onTaskBegins() {
					
				}

				@Override
				public void onTaskEnds() {
					
				}
				
			}), new Void[]{null});
		}
	}
	protected View getHeaderView() {
		return null;
	}
	protected int getItemLayoutId() {
		return 0;
	}
	protected void setupItem(int pos,T item, View view) {
	}
	public void setItems(List<T> items){
		this.items = items;
		checkLoadNext();
	}
	public void refreshListView(){
		if(baseAdapter!=null){
			baseAdapter.notifyDataSetChanged();
		}
	}
	protected  Loader<T> getLoader(){
		return null;
	}

}
