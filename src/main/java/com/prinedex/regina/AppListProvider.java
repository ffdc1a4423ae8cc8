/*
 * Supplies the app list's pages: the item count is the app page count that loadAppList captures,
 * and each page object is filled with the app list and its index. Page images are built on demand
 * by the JIT image provider, which asks the element's image maker for one page's icons.
 * loadAppList must run before content is applied so that mApps is set.
 */
package com.prinedex.regina;

import android.graphics.Bitmap;

import com.prinedex.tiffany.world.TFContentProvider;
import com.prinedex.tiffany.world.TFItemProvider;
import com.prinedex.tiffany.world.TFModel;
import com.prinedex.tiffany.world.TFObject;

import java.util.List;

public class AppListProvider extends TFContentProvider {
    private ElementAppList mElementAppList;
    private int mItemCount;

    private List<AppInfo> mApps;
    private int mAppCount;

    private TFItemProvider.JitImageProvider mJitImageProvider = new TFItemProvider.JitImageProvider(){
        @Override
        public Bitmap getImage(int itemIndex, int faceIndex) {
            // faceIndex is ignored, so each face of a page gets the same icon image.
            return mElementAppList.getAppListImageMaker().getAppIcons(mApps, itemIndex);
        }
    };

    public AppListProvider(ElementAppList elementAppList) {
        mElementAppList = elementAppList;
        setJitImageProvider(mJitImageProvider);
    }

    protected void setItemCount(int itemCount) {
        mItemCount = itemCount;
    }

    @Override
    public int getItemCount() {
        return mItemCount;
    }

    public void loadAppList() {
        mApps = mElementAppList.getAppInfos();
        mAppCount = mElementAppList.getAppCount();

        setItemCount(mElementAppList.getAppPageCount());
    }

    @Override
    protected void applyContent(TFObject object, int index) {
        if (mElementAppList.getAppPageCount() > 0) {
        	// Objects whose page index is -1 are left untouched, and invisible pages have their
        	// image cleared instead of built.
        	if (((AppList) object).getPageIndex() != -1) {
                ((AppList) object).setAppInfos(mApps, mAppCount);
                ((AppList) object).setPageIndex(index);

                if (object.isVisible()) {
                    ((TFModel) object).setImageResource(
                            0,
                            mJitImageProvider.getImage(index, 0));
                } else {
                    ((TFModel) object).setImageResource(0, null, null);
                }
        	}
		}
    }
}
