/*
 * A launcher folder view, inflated from a layout, that lists a folder's items and shows a close
 * button titled with the folder's name. onFinishInflate must run before anything else, because it
 * finds closeButton and folderContent and registers this view as their listener. setFolderInfo
 * then sizes cells for a 4 by 4 grid from the screen size, and loadContents starts a
 * LoadFolderTask for that folder. Item clicks launch activities, and the close button cancels
 * loading, empties the adapter and asks the ReginaLauncher context to close this folder.
 */
package com.prinedex.regina;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

public class LiveFolder extends LinearLayout implements View.OnClickListener,
	View.OnLongClickListener,
	AdapterView.OnItemClickListener,
	AdapterView.OnItemLongClickListener {
	
	private static final String TAG = "LiveFolder";
	
	//////// live folder setting value [start] ////////
	
	/** the number of columns */
	private static final int COLUMN_COUNT = 4;
	
	/** the number of rows */
	private static final int ROW_COUNT = 4;
	
	//////// live folder setting value [end] ////////
	
	private Context context;
	/**
	 * Set only by setFolderInfo and null until then; loadContents, onItemClick and onLongClick all
	 * read it.
	 */
	private FolderInfo folderInfo;
	private Button closeButton;
	/** This folder's list, found in onFinishInflate. */
	AbsListView folderContent;
	/**
	 * The most recently started load, kept so that loadContents, clearItems and onClick can cancel
	 * it.
	 */
	private AsyncTask loadTask;
	/**
	 * Set to true by loadContents; it changes otherwise only through setLoading.
	 */
	private boolean loading;
	/**
	 * Filled in by setFolderInfo, while the content size below stays zero until its setters are
	 * called.
	 */
	private int cellWidth;
	private int cellHeight;
	private int contentWidth;
	private int contentHeight;
	private ResourceHelper resourceHelper;
	
	public LiveFolder(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.loading = false;
		this.cellWidth = 0;
		this.cellHeight = 0;
		this.contentWidth = 0;
		this.contentHeight = 0;
		this.resourceHelper = ResourceHelper.getInstance(context);
	}
	
	
	/**
	 * Inflates with no parent, so the layout's root must be a LiveFolder for the cast to succeed.
	 */
	static LiveFolder create(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
		return (LiveFolder) inflater.inflate(R.layout.live_folder_list_2, null);
	}
	
	public void setCellWidth(int cellWidth) {
		this.cellWidth = cellWidth;
	}
	
	public int getCellWidth() {
		return this.cellWidth;
	}
	
	public void setCellHeight(int cellHeight) {
		this.cellHeight = cellHeight;
	}
	
	public int getCellHeight() {
		return this.cellHeight;
	}
	
	public void setContentWidth(int contentWidth) {
		this.contentWidth = contentWidth;
	}
	
	public int getContentWidth() {
		return this.contentWidth;
	}
	
	public void setContentHeight(int contentHeight) {
		this.contentHeight = contentHeight;
	}
	
	public int getContentHeight() {
		return this.contentHeight;
	}
	
	public FolderInfo getFolderInfo() {
		return this.folderInfo;
	}
	
	/**
	 * closeButton must already exist, so this works only after inflation; a null folderInfo throws
	 * at getTitle.
	 */
	public void setFolderInfo(FolderInfo folderInfo) {
		this.folderInfo = folderInfo;
		closeButton.setText(this.folderInfo.getTitle());
		
		//////// live folder [start] ////////
		
		//////// set cell width ////////
		int screenWidth = ScreenUtils.getScreenWidth(this.context);
		// Passes the column count, the cell_width dimension in pixels and the screen width to
		// ScreenUtils.getCellSize, which decides how they combine; the height below does the same
		// with rows.
		this.setCellWidth(ScreenUtils.getCellSize(COLUMN_COUNT, this.resourceHelper.getDimensionPixels(R.dimen.cell_width), screenWidth));
		//////// set cell height ////////
		int screenHeight = ScreenUtils.getScreenHeight(this.context);
		this.setCellHeight(ScreenUtils.getCellSize(ROW_COUNT, this.resourceHelper.getDimensionPixels(R.dimen.cell_height), screenHeight));
		
		//////// live folder [end] ////////
	}
	
	public void loadContents() {
		
		setLoading(true);
		
		//////// run folder loading task [start] ////////
		
		if (this.loadTask != null && this.loadTask.getStatus() == AsyncTask.Status.RUNNING) {
			this.loadTask.cancel(true);
		}
		
		// execute returns the task itself, so loadTask refers to the new load, which receives the
		// folder as a one-element array.
		this.loadTask = new LoadFolderTask(this).execute(new FolderInfo[] { this.folderInfo });
		
		//////// run folder loading task [end] ////////
		
	}
	
	public void setLoading(boolean loading) {
		this.loading = loading;
	}
	
	public boolean isLoading() {
		return this.loading;
	}
	
	public void refreshLayout() {
		folderContent.requestLayout();
	}
	
	void clearItems() {
		if (this.loadTask != null &&
			this.loadTask.getStatus() == AsyncTask.Status.RUNNING) {
			this.loadTask.cancel(true);
		}
		
		//////// clear items in list ////////
		FolderAdapter adapter = (FolderAdapter) folderContent.getAdapter();
		if (adapter != null) {
			adapter.clearItems();
		}
	}
	
	/**
	 * Throws if no adapter has been set on the list yet.
	 */
	void notifyContentChanged() {
		((BaseAdapter) folderContent.getAdapter()).notifyDataSetChanged();
	}
	
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		folderContent = (AbsListView) findViewById(R.id.folder_content);
		folderContent.setOnItemClickListener(this);
		folderContent.setOnItemLongClickListener(this);
		
		closeButton = (Button) findViewById(R.id.folder_close);
		closeButton.setOnClickListener(this);
		closeButton.setOnLongClickListener(this);
	}
	
	
	/////////////////////////////////////////////////////////////////
	///////////////////////////* content *////////////////////////
	/////////////////////////////////////////////////////////////////
	
	@Override
	public boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
		// Returning false leaves long clicks on items unconsumed.
		return false;
	}
	
	@Override
	public void onItemClick(AdapterView adapterView, View view, int position, long id) {
		// Each item view must carry an ItemTag, or the cast fails.
		ItemTag itemTag = (ItemTag) view.getTag();
		
		if (itemTag.isLiveItem) {
			Intent intent = this.folderInfo.getBaseIntent();
			if (intent != null) {
				Intent open = new Intent(intent);
				// Appends the item id to the base intent's URI as a path segment, so "…/items"
				// with id 42 becomes "…/items/42"; the base intent must carry data.
				open.setData(intent.getData().buildUpon().appendPath(Long.toString(itemTag.id)).build());
				this.context.startActivity(open);
			}
		} else {
			// Ordinary items start their own intent, and an item without one does nothing.
			if (itemTag.intent != null) {
				context.startActivity(itemTag.intent);
			}
		}
	}
	
	/////////////////////////////////////////////////////////////////
	/////////////////////////* close button *//////////////////////
	/////////////////////////////////////////////////////////////////
	
	@Override
	public void onClick(View v) {
		// Same cancel-and-clear steps as clearItems, done before the launcher closes the folder.
		if (this.loadTask != null && this.loadTask.getStatus() == AsyncTask.Status.RUNNING) {
			this.loadTask.cancel(true);
		}
		
		//////// clear items in list ////////
		FolderAdapter adapter = (FolderAdapter) folderContent.getAdapter();
		if (adapter != null) {
			adapter.clearItems();
		}
		
		((ReginaLauncher) this.context).closeFolder(this);
	}
	
	/**
	 * Closes the folder and passes its info to the launcher's long-click handling; unlike onClick
	 * it neither cancels loading nor clears items, and returns false.
	 */
	@Override
	public boolean onLongClick(View v) {
		((ReginaLauncher) this.context).closeFolder(this);
		((ReginaLauncher) this.context).handleFolderLongClick(this.folderInfo);
		return false;
	}
	
}
