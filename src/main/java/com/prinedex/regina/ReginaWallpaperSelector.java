/*
 * Lets the user browse a theme package's wallpapers and save the chosen one to shared preferences.
 * onCreate takes the theme title and package from the intent extras; the adapter's constructor
 * then loads that package's resources and probes numbered drawable names to fill two index-aligned
 * lists of full-size and thumbnail ids. The gallery shows thumbnails, a selection previews the
 * full-size image at the same index, and the button writes the package, the resource id and a
 * flag. The adapter has to be built after mThemePackage is set, because its constructor reads it
 * and assigns mThemeRes.
 */
package com.prinedex.regina;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;

public class ReginaWallpaperSelector extends Activity {

    private static final String TAG = "ReginaWallpaperSelector";
    private static boolean LOG_FLAG = false;

    private Gallery mWallpaperGallery;
    private ImageView mWallpaperImage;
    private ResourceCare mResCare;

    /**
     * Full-size ids, read by position for the preview and for saving; the gallery count comes from
     * the thumbnail list, so the theme is expected to supply as many full-size images as
     * thumbnails.
     */
    private ArrayList<Integer> mArrayOriginResId;
    private ArrayList<Integer> mArrayThumbResId;

    private String mThemePackage;
    private String mThemeTitle;

    private int mWallpaperIconWidth;
    private int mWallpaperIconHeight;

    private Button mSetWallpaperButton;

    /**
     * Resources of the theme package, assigned in the adapter constructor; stays null when the
     * package is empty or not installed, in which case both lists are empty and nothing reads it.
     */
    private Resources mThemeRes;

    private SharedPreferences mSharedPref;
    /**
     * One editor serves every click; each click commits its own puts.
     */
    private SharedPreferences.Editor mSharedEditor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallpaper_list);

        mArrayOriginResId = new ArrayList<Integer>();
        mArrayThumbResId = new ArrayList<Integer>();

        // open shared preferences
        Context context = this.getApplicationContext();
        mSharedPref = context.getSharedPreferences(getString(R.string.regina_pref_name), Context.MODE_PRIVATE);
        mSharedEditor = mSharedPref.edit();

        mResCare = ResourceCare.getResourceCare(this);
        mWallpaperIconWidth = mResCare.getDimensionI(R.dimen.theme_wallpaper_icon_width);
        mWallpaperIconHeight = mResCare.getDimensionI(R.dimen.theme_wallpaper_icon_height);
        // theme title and package come from the first non-empty extra
        Bundle bundle = this.getIntent().getExtras();
        // The first key with a non-empty name is taken as the title and its value as the package
        // name; Bundle key order is unspecified, so with several such keys the choice is not
        // fixed.
        for (String key : bundle.keySet()) {
            if (key.length() > 0) {
                mThemeTitle = key;
                mThemePackage = (String)bundle.get(key);
                break;
            }
        }

        mWallpaperGallery = (Gallery) findViewById(R.id.wallpaperGallery);
        // Set the spacing between items in the Gallery
        mWallpaperGallery.setSpacing(1);

        // Show the selected wallpaper in the preview image
        mWallpaperGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // The selected position indexes the full-size list, not the thumbnails the gallery
                // shows.
                Integer resId = mArrayOriginResId.get(position);
                mWallpaperImage.setImageDrawable(mThemeRes.getDrawable(resId));
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Set the adapter to our custom adapter (below)
        mWallpaperGallery.setAdapter(new WallpaperImageAdapter(this));

        // ImageView
        mWallpaperImage = (ImageView) findViewById(R.id.wallpaperImage);

        mSetWallpaperButton = (Button) findViewById(R.id.setWallpaperButton);
        mSetWallpaperButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A theme with no wallpapers leaves nothing selected, so nothing is set.
                if (mWallpaperGallery.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
                    return;
                }
                // write wallpaper package name
                mSharedEditor.putString("regina.theme.wallpaper.package", mThemePackage);

                // write image resource id
                int idx = mWallpaperGallery.getSelectedItemPosition();
                // The same position indexes the full-size list, so what is saved is the image
                // shown in the preview.
                int resId = mArrayOriginResId.get(idx);
                mSharedEditor.putInt("regina.theme.wallpaper.resid", resId);

                // Marks that a theme wallpaper has been chosen, alongside the package and resource
                // id written above.
                mSharedEditor.putBoolean("regina.theme.wallpaper.flag", true);
                // commit writes synchronously before the confirmation toast appears.
                mSharedEditor.commit();

                RUtils.showToast(ReginaWallpaperSelector.this
                        , getString(R.string.theme_wallpaper_setting_done_msg));
            }
        });
    }

    private class WallpaperImageAdapter extends BaseAdapter {
        private Context mContext;
        int mWallpaperImageBackground;

        public WallpaperImageAdapter(Context c) {
            mContext = c;
            TypedArray attr = ReginaWallpaperSelector.this.
                            obtainStyledAttributes(R.styleable.WallpaperSelector);
            // Background taken from index 0 of the WallpaperSelector styleable; 0 when the
            // attribute is unset, and setBackgroundResource(0) then leaves the item without a
            // background.
            mWallpaperImageBackground = attr.getResourceId(0, 0);
            attr.recycle();

            // An empty package name skips loading completely, leaving an empty gallery.
            if(mThemePackage.length() > 0) {
                int cnt = 0;
                String drawableName = null;
                String drawableType = null;
                int identifier;
                try {
                    PackageManager pm = getPackageManager();
                    mThemeRes = pm.getResourcesForApplication(mThemePackage);
                }catch(PackageManager.NameNotFoundException e) {
                    // The theme package is not installed: both lists stay empty.
                    return;
                }
                // collect full-size wallpapers until the first missing index
                do {
                    // Names are the tag followed by the index, so a tag t gives t0, t1, t2 and so
                    // on; the loop ends at the first missing index, so if t0, t1 and t3 exist only
                    // t0 and t1 are collected.
                    drawableName = String.format("%s%d"
                                ,mContext.getString(R.string.theme_wallpaper_name_tag)
                                ,cnt);
                    drawableType = mContext.getString(R.string.theme_wallpaper_type);

                    identifier = mThemeRes.getIdentifier(
                                       drawableName, drawableType, mThemePackage);

                    // getIdentifier returns 0 for a name it cannot find, and that zero both skips
                    // the add and ends the loop.
                    if(identifier != 0x0) {
                        mArrayOriginResId.add(new Integer(identifier));
                    }
                    cnt++;
                }while(identifier != 0x0);

                // collect thumbnails ("s" suffix) until the first missing index
                cnt = 0;
                do {
                    // Thumbnails use the same numbering with an "s" suffix, such as t0s and t1s,
                    // and stop at the first gap in the same way.
                    drawableName = String.format("%s%ds"
                                ,mContext.getString(R.string.theme_wallpaper_name_tag)
                                ,cnt);
                    drawableType = mContext.getString(R.string.theme_wallpaper_type);

                    identifier = mThemeRes.getIdentifier(
                                       drawableName, drawableType, mThemePackage);

                    if(identifier != 0x0) {
                        mArrayThumbResId.add(new Integer(identifier));
                    }
                    cnt++;
                }while(identifier != 0x0);
            }
        }

        public int getCount() {
            // The thumbnail list sets how many items the gallery shows.
            return mArrayThumbResId.size();
        }

        public Object getItem(int position) {
            // Items carry no object or id; the selection listener and the button work from the
            // position alone.
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A view is built only when no convertView is supplied; a supplied one is returned
            // unchanged.
            if (convertView == null) {
                ImageView i = new ImageView(mContext);

                Integer resId = mArrayThumbResId.get(position);
                // Guards against a zero id, which does not name any drawable.
                if(resId != 0) {
                    i.setImageDrawable(mThemeRes.getDrawable(resId));
                }
                i.setLayoutParams(new Gallery.LayoutParams(mWallpaperIconWidth, mWallpaperIconHeight));

                // The preferred Gallery item background
                i.setBackgroundResource(mWallpaperImageBackground);

                return i;
            }
            return convertView;
        }
    }
}
