package com.cymelia.mobileprint.fragments;

import android.annotation.SuppressLint;
import android.view.View;

import com.cymelia.mobileprint.DocumentListAdapter;

import java.util.List;

/**
 * Base for fragments that list documents of type T. The inner Runnables let view and adapter
 * updates be posted as tasks.
 */
public abstract class BaseDocumentFragment<T> extends BaseFragment {
	@SuppressLint("NewApi")
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	    super.setUserVisibleHint(isVisibleToUser);
	}
	
	/**
	 * Toggle views.
	 *
	 * @param swap the boolean
	 * @param dataView the view shown when swap is true
	 * @param emptyView the view shown when swap is false
	 */
	protected void toggleViews(boolean swap, View dataView, View emptyView) {
		// Exactly one of the two views is visible afterwards.
		dataView.setVisibility(swap ? View.VISIBLE : View.GONE);
		emptyView.setVisibility(swap ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Gets the controller.
	 *
	 * @return the controller
	 */
	protected abstract DocumentListAdapter<T> getController();

	/**
	 * Load content.
	 */
	protected abstract void loadContent();	
	
	/**
	 * The Class ViewVisibilityTask.
	 */
	protected class ViewVisibilityTask implements Runnable {
		
		/** The display list. */
		private boolean displayList = true;
		
		/** The list view. */
		private View listView = null;
		
		/** The empty view. */
		private View emptyView = null;
		
		/**
		 * Instantiates a new view visibility task.
		 *
		 * @param visible the boolean
		 * @param dataView the view shown when visible is true
		 * @param emptyView the view shown when visible is false
		 */
		public ViewVisibilityTask(boolean visible, View dataView, View emptyView){
			this.displayList = visible;
			this.listView = dataView;
			this.emptyView = emptyView;
		}

		@Override
		public void run() {
			toggleViews(this.displayList, this.listView, this.emptyView);
		}
	}
	
	/**
	 * The Class StringPairTask.
	 */
	protected class StringPairTask implements Runnable {
		/**
		 * Holds the two strings passed in order to updateEntry.
		 */
		private String[] pair = null;
		
		/**
		 * Instantiates a new string pair task.
		 *
		 * @param str1 the string 1
		 * @param str2 the string 2
		 */
		public StringPairTask(String str1, String str2){
			this.pair = new String[]{str1, str2};
		}

		@Override
		public void run() {
			getController().markUploadFailed(pair[0], pair[1]);
		}
	}
	
	/**
	 * Hands a list to the controller, or toggles the views when the list is empty.
	 */
	protected class ListLoadTask implements Runnable {
		
		/** The list to load. */
		private List<T> list = null;
		
		/** The list view. */
		private View listViewId = null;
		
		/** The empty view. */
		private View emptyViewId = null;
		
		/**
		 * Instantiates a new list load task.
		 *
		 * @param list the list to load
		 * @param listViewId the view shown when the list is empty
		 * @param emptyViewId the view shown when the list has items
		 */
		public ListLoadTask(List<T> list, View listViewId, View emptyViewId){
			this.list = list;
			this.listViewId = listViewId;
			this.emptyViewId = emptyViewId;
		}

		@Override
		public void run() {
			// A null list and an empty list are handled alike. With items, swap is false, so the
			// second view is shown and the first hidden, as the constructor's parameter docs
			// describe.
			if(!(this.list==null || this.list.isEmpty())) {
				toggleViews(false, this.listViewId, this.emptyViewId);
				
				DocumentListAdapter<T> adapt = getController();
				// The items are set before refresh, so the refresh shows the new list.
				adapt.setItems(this.list);
				adapt.refresh();
			} else {
				toggleViews(true, this.listViewId, this.emptyViewId);
			}
		}
	}
}
