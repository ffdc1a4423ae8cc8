package com.prinedex.regina;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The 2D layer of one workspace, inflated from R.layout.workspace_screen. It holds the host views
 * of the workspace's Android widgets, each placed where its element sits on screen.
 */
public class WorkspaceView extends ViewGroup {
	public WorkspaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** RGWorkspace hands over the launcher; the view needs nothing from it. */
	public void setMainActivity(ReginaLauncher mainActivity) {
	}

	public void dispatchDisplayVisibility(boolean visible) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child instanceof ReginaAppWidgetHostView)
				((ReginaAppWidgetHostView) child).onDisplayVisibilityChanged(visible);
		}
	}

	/**
	 * The size is taken from the spec whatever its mode, since ElementLocator.refreshLayout
	 * passes plain pixel sizes, which read as UNSPECIFIED. Children get their LayoutParams size.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			int left = 0;
			int top = 0;
			if (child instanceof ReginaAppWidgetHostView) {
				ElementAndroidWidget owner = ((ReginaAppWidgetHostView) child).getOwner();
				if (owner != null) {
					left = owner.getLeft2D();
					top = owner.getTop2D();
				}
			}
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}
}
