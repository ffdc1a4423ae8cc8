/*
 * Static helpers for a 3D launcher: converting between screen pixels and a 3D coordinate space,
 * building icon bitmaps, managing wallpaper and backup files, showing toasts, and logging debug
 * data. The coordinate pairs are inverses: the 3D side measures both axes in fractions of screen
 * width, with the origin at the centre of the area below the status bar. Icon thumbnails and
 * drawable conversion share one static Canvas, and the icon size is loaded lazily from resources
 * on first use. A single static Toast is reused, so repeated messages replace one another instead
 * of queuing.
 */
package com.prinedex.regina;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.prinedex.tiffany.world.TFModel;
import com.prinedex.tiffany.world.TFUtils;
import com.prinedex.tiffany.world.TFWorld;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class RUtils {
    private static final String TAG = "RUtils";
    
    /**
     * Shared drawing surface reused by createIconThumbnail and convertDrawableToBitmap; each call
     * retargets it with setBitmap before drawing.
     */
    static private Canvas sCanvas = new Canvas();
    
    public static final int BUILD_TYPE_MANUFACTURER = 1;
    public static final int BUILD_TYPE_MODEL = 2;
    
    public static final int INTENT_TYPE_CONTACTS = 1;
    public static final int INTENT_TYPE_SETTINGS = 2;
    
    private static Toast mToast = null;
    /**
     * Sentinel -1 means not yet loaded; createIconThumbnail fills it from resources on first use.
     */
    private static int sIconSize = -1;
    
    /**
     * Reads the target thumbnail edge in pixels; call again to reload it if the resource value
     * changes.
     */
    public static void setInitIconSize(Context c) {
        sIconSize = c.getResources().getDimensionPixelSize(R.dimen.shortcut_icon_width);
    }

    public static int getScreenWidthAvailable(Context c) {
        return c.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Full display height less the status bar, so every Y conversion treats the area below the
     * status bar as the screen.
     */
    public static int getScreenHeightAvailable(Context c) {
        return c.getResources().getDisplayMetrics().heightPixels - TFUtils.getStatusBarHeight(c);
    }
    
    /**
     * Measures the camera's z location minus the given offset and passes it, with the world's view
     * size, to the shared factor calculation.
     */
    public static float calcRealWorldFactor(TFWorld world, float distanceFromStartingPoiont) {
        int screenWidth = world.getViewWidth();
        int screenHeight = world.getViewHeight();
        return TFUtils.calcRealWorldFactor(world, screenWidth, screenHeight,
        
                world.getCamera().getLocation(2)-distanceFromStartingPoiont);
    }
    
    /**
     * Fraction of the offset camera distance that remains between camera and target. With the
     * camera at z 10, offset 0 and target 2, the result is 8/10 = 0.8. A camera z equal to the
     * offset divides by zero, giving infinity or NaN.
     */
    public static float calcCorrectionRatio(Context c, TFWorld world, float distanceFromStartingPoiont, float targetZ) {
        float cameraLocationZ = world.getCamera().getLocation(2)-distanceFromStartingPoiont;
        
        float distance = cameraLocationZ - targetZ;
        return distance/cameraLocationZ;
    }
    
    /**
     * Maps a pixel column to a width fraction centred on zero. With width 480, x 120 gives 0.25 -
     * 0.5 = -0.25, and x 0 and 480 give -0.5 and 0.5.
     */
    public static float convertTo3DPosX(Context c, int x) {
        float screenWidth = getScreenWidthAvailable(c);
        float tiffanyX = ( x/screenWidth ) - 0.5f;
        
        return tiffanyX;
    }
    
    public static float convertTo3DPosX(Context c, TFWorld world, int x, float originZ) {
        float tiffanyX = convertTo3DPosX(c, x);
        // Dividing by the reciprocal is the same as multiplying the view width by the real-world
        // factor at that depth.
        float factor = world.getViewWidth() / ( 1.0f / calcRealWorldFactor(world, originZ) );
        return tiffanyX * factor;
    }

    /**
     * Y grows upward from the centre of the available height, measured in width fractions. With
     * width 480 and available height 800, the centre is 400/480 ≈ 0.833; y 0 gives 0.833 and y 400
     * gives 0.
     */
    public static float convertTo3DPosY(Context c, int y) {
        float ySize = convertTo3DSize(c, y);
        // The halving is integer division, so an odd available height loses half a pixel before
        // conversion.
        float yLength = convertTo3DSize(c, getScreenHeightAvailable(c)/2);
        
        return yLength - ySize;
    }
    
    public static float convertTo3DPosY(Context c, TFWorld world, int y, float originZ) {
        float tiffanyY = convertTo3DPosY(c, y);
        float factor = world.getViewWidth() / ( 1.0f / calcRealWorldFactor(world, originZ) );
        return tiffanyY * factor;
    }
    
    /**
     * Both overloads divide by screen width, so vertical sizes are in width units too, which keeps
     * the 3D space isotropic.
     */
    public static float convertTo3DSize(Context c, int size) {
        int screenWidth = getScreenWidthAvailable(c);
        return 1.0f * size / screenWidth;
    }
    
    public static float convertTo3DSize(Context c, float size) {
        int screenWidth = getScreenWidthAvailable(c);
        return 1.0f * size / screenWidth;
    }

   private static float prvConverTo2DSize(Context c, float size) {
        return getScreenWidthAvailable(c) * size ;
    }
    
    public static int convertTo2DSize(Context c, float size) {
        // Adding 0.5 before the int cast rounds positive sizes to the nearest pixel.
        return (int)(prvConverTo2DSize(c, size) + 0.5f);
    }
    
    /**
     * Inverse of convertTo3DPosX: -0.25 on a 480-wide screen gives 240 - 120 = 120.
     */
    public static float _convertTo2DPosX(Context c, float x) {
        float rasterX = prvConverTo2DSize(c, x);
        return (getScreenWidthAvailable(c)/2.0f) + rasterX;
    }
    
    /**
     * Inverse of convertTo3DPosY, but the half height here is a float, so odd heights can differ
     * by half a pixel from the forward conversion.
     */
    public static float _convertTo2DPosY(Context c, float y) {
        float rasterY = prvConverTo2DSize(c, y);
        return (getScreenHeightAvailable(c)/2.0f) - rasterY;
    }
    
    public static int convertTo2DPosX(Context c, float x) {
        return (int)(_convertTo2DPosX(c, x) + 0.5f);
    }
    
    public static int convertTo2DPosY(Context c, float y) {
        return (int)(_convertTo2DPosY(c, y) + 0.5f);
    }

    
    public static Drawable getDefaultIcon(Context c) {
        return c.getPackageManager().getDefaultActivityIcon();
    }
    
    /**
     * The context must be the ReginaLauncher activity or the cast throws. A stored path whose file
     * no longer exists is reported as null, so callers see a missing file as no wallpaper.
     */
    public static String getWallpaperFileName(Context c, int workspaceUID) {

        ReginaLauncher mainActivity = (ReginaLauncher)c;
        ReginaPreference pref = mainActivity.getReginaPref();
        String filename = pref.getWallpaper(workspaceUID);
       
        if ( filename != null ) {
            File file = new File(filename);

            if ( !file.exists() ) {
                filename = null;
            }
        }
        
        return filename;    
    }
    
    /**
     * Deletes the stored wallpaper, then the matching "_4.png" file. The result reflects only the
     * second deletion, so it can be false even when the main file was removed.
     */
    public static boolean removeWallpaperFiles(Context c, int workspaceUID){
    	
    	boolean res = false;
    	
    	String wallpaperFileName = RUtils.getWallpaperFileName(c, workspaceUID);
    	
    	if(wallpaperFileName != null && wallpaperFileName.length() > 0){
    		Log.d(TAG, "[removeWallpaper()]wallpaperFileName=" + wallpaperFileName);    		
    		File deleteFile1 = null;
    		if(wallpaperFileName != null){
        		deleteFile1 = new File(wallpaperFileName);
    			deleteFile1.delete();
    		}

    		// replace swaps every ".png" occurrence, so "/files/w.png" becomes "/files/w_4.png".
    		String wallpaperThumbFileName = wallpaperFileName.replace(".png", "_4.png");
    		
    		Log.d(TAG, "[removeWallpapers()]wallpaperThumbFileName=" + wallpaperThumbFileName);
    		
    		if(wallpaperThumbFileName != null){
    			File deleteFile2 = new File(wallpaperThumbFileName);
    			res = deleteFile2.delete();
    		}
    	}
		return res;
    }
    
	/**
	 * Deletes only the "_4.png" variant and keeps the main wallpaper file.
	 */
	public static boolean removeWallpaperThumb(Context c, int workspaceUID){
    	boolean res = false;
    	String wallpaperFileName = RUtils.getWallpaperFileName(c, workspaceUID);
    	if(wallpaperFileName != null){
    		wallpaperFileName = wallpaperFileName.replace(".png", "_4.png");
    		Log.d(TAG, "[removeWallpaperThumb()]wallpaperFileName=" + wallpaperFileName);    		
    		File deleteFile = new File(wallpaperFileName);
    		res = deleteFile.delete();
    	}
		return res;
	}
	
    
    public static void setTouchedFaceColor(TFModel model, TouchedColor color) {
    
         
        // Exact float comparison: only a mask of 1.0 on all three channels counts as no tint and
        // clears masking; any other value applies the three channel masks.
        if ( color.mRedMask == 1.0f &&
                color.mGreenMask == 1.0f &&
                color.mBlueMask == 1.0f ) {
            model.unsetColorMasking();
        }
        else {
            model.setColorMasking(color.mRedMask, color.mGreenMask, color.mBlueMask);
                    
        }
    }
    
    public static String formatDate (Date date, int style) {

        Date aDate = date;
        
        // With no date given, builds today's date from Calendar fields; the time part comes from
        // the new Date, which date-only styles do not print.
        if (aDate == null) {
            aDate = new Date();
            Calendar c = Calendar.getInstance();
            aDate.setYear(c.get(Calendar.YEAR) - 1900);
            aDate.setMonth(c.get(Calendar.MONTH));
            aDate.setDate(c.get(Calendar.DAY_OF_MONTH));
        }

        // style is one of the DateFormat constants such as SHORT or LONG, formatted in the locale
        // ResourceCare supplies.
        DateFormat df = DateFormat.getDateInstance ( style, ResourceCare.getLocale());
        return df.format(aDate);
        
    }

    public static String formatDate ( Date date, String pattern) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, ResourceCare.getLocale() );
        return formatter.format(date);
    }
    
    /**
     * Draws a three-part horizontal line into bmp: left cap at x, a middle slice stretched to
     * fill, and right cap ending at column length. With x 0, length 200 and 10-pixel caps, the
     * left cap covers 0 to 10, the middle 10 to 190 and the right cap starts at 190.
     */
    public static void drawHLine(Context c, Bitmap bmp, int x, int y, int length) {
        
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        Resources r = c.getResources();
        Bitmap left = decodeResource(r, R.drawable.h_line_left);
        Bitmap middle = decodeResource(r, R.drawable.h_line_middle);
        Bitmap right = decodeResource(r, R.drawable.h_line_right);
        
        // middleEnd is an absolute column that ignores x, so the right cap always ends at column
        // length.
        int middleEnd = length - right.getWidth();
        canvas.drawBitmap(left, x, y, paint);
        
        Rect src = new Rect (0, 0, middle.getWidth(), middle.getHeight());
        Rect dst = new Rect (left.getWidth() + x, y, middleEnd, y + middle.getHeight());
        canvas.drawBitmap(middle, src, dst, paint);

        
        canvas.drawBitmap(right, middleEnd, y, paint);
        
    }
    
    public static void printSystemProperties () {
        
        Properties p = System.getProperties();
        String key;
        
        // Each JVM system property goes to RLog.d as one key/value line.
        for (Enumeration<Object> e = p.keys(); e.hasMoreElements() ; ) {
            key = (String)e.nextElement();
            Object value = p.get(key);
            RLog.d (TAG, "KEY=" + key + " VALUE=" + (String)value, true);
        }
        
    }
    
    /**
     * Returns a Bitmap representing the thumbnail of the specified Drawable.
     * The size of the thumbnail is defined by the dimension
     * R.dimen.shortcut_icon_width.
     * 
     * @param context The application's context.
     * @param icon The drawable to get a thumbnail for.
     * 
     * @return A thumbnail for the specified drawable.
     */
    public static Bitmap createIconThumbnail(Context context, Drawable icon) {
        // Lazy load, so the first call needs a Context that can read the dimension resource.
        if(sIconSize==-1) {
            setInitIconSize(context);
        }
        
        // The static canvas is shared, so the lock keeps two threads from retargeting it mid-draw.
        synchronized (sCanvas) { // we share the statics :-(
            int width = sIconSize;
            int height = sIconSize;
            

            // Forces PaintDrawable to report the thumbnail size, so the intrinsic-size check below
            // keeps it at full size.
            if (icon instanceof PaintDrawable) {
                PaintDrawable painter = (PaintDrawable) icon;
                painter.setIntrinsicWidth(width);
                painter.setIntrinsicHeight(height);
            } else if (icon instanceof BitmapDrawable) {
                // Ensure the bitmap has a density.
                BitmapDrawable bitmapDrawable = (BitmapDrawable) icon;
                Bitmap bitmap = bitmapDrawable.getBitmap();
                // A bitmap with no density would be drawn unscaled; targeting the display metrics
                // makes its intrinsic size density-aware.
                if (bitmap.getDensity() == Bitmap.DENSITY_NONE) {
                    bitmapDrawable.setTargetDensity(context.getResources().getDisplayMetrics());
                }
            }

            int sourceWidth = icon.getIntrinsicWidth();
            int sourceHeight = icon.getIntrinsicHeight();
            // Drawables without an intrinsic size (value 0 or less) fill the full square.
            if (sourceWidth > 0 && sourceHeight > 0) {
                // There are intrinsic sizes. Assume icon is setting
                // minimun size.
                if (width >= sourceWidth && height >= sourceHeight) {
                    // Only icons smaller on both axes keep their own size. With size 72, a 50x50
                    // icon stays 50x50, while a 72x50 icon fails the strict test and is drawn at
                    // 72x72.
                    if(sourceWidth < width && sourceHeight < height){
                    	width = sourceWidth;
                    	height = sourceHeight;
                    }
                }
                else {
                    // icon is bigger than launcher's default size.
                    float ratio = (float) sourceWidth / sourceHeight;
            
                    if (sourceWidth > sourceHeight) {
                        height = (int) (width / ratio);
                    } else if (sourceHeight > sourceWidth) {
                        width = (int) (height * ratio);
                    }
                }
            }

            final Bitmap bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            
            final Canvas canvas = sCanvas;
            canvas.setBitmap(bitmap);
           
            // Must "restore" that state before drawing the next icon
            Rect oldRect = icon.getBounds();
            icon.setBounds(0, 0, width, height);
            icon.draw(canvas);
            icon.setBounds(oldRect);

            return bitmap;
        }
    }

    /**
     * Returns a Bitmap representing the original size of specified Drawable.
     * 
     * This method is not thread-safe and should be invoked on the UI thread
     * only.
     * 
     * @param drawable The drawable to convert.
     * 
     * @return A bitmap of the drawable's intrinsic size.
     */
    public static Bitmap convertDrawableToBitmap(Drawable drawable) {
        // Uses the drawable's intrinsic size; a size of 0 or less makes createBitmap throw
        // IllegalArgumentException.
        final Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        
        // Shares the static canvas without taking its lock, and leaves the drawable's bounds set
        // to its intrinsic size.
        final Canvas canvas = sCanvas;
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public static Toast showToast (Context c, String msg) {
        return showToast(c, msg, Toast.LENGTH_SHORT);
    }

    public static Toast showToast (Context c, String msg, int duration) {
        // The first call creates the single Toast with that context; later calls update its text
        // and duration.
        if (mToast == null) {
            mToast = Toast.makeText(c, msg, duration);
        }
        else {
            mToast.setText(msg);
            mToast.setDuration(duration);
        }

        // If the previous message is still on screen, it is cancelled first so the new one
        // replaces it.
        if (mToast.getView().getWindowVisibility() == View.VISIBLE) {
            mToast.cancel();
        }
        
        mToast.show();
        return mToast;
    }    
    
    /**
     * Shortens str to fit maxWidth with a ".." suffix. With maxWidth 100 and a dot pair 8 pixels
     * wide, breakText counts the leading characters that fit in 92 pixels; if fewer than all fit,
     * they are kept and ".." appended.
     */
    public static String getEllipsisString(String str, Paint paint, int maxWidth) {
        String filteredStr;
        
        Rect bound = new Rect(); 
        String ellipsis = "..";
        paint.getTextBounds(ellipsis, 0, ellipsis.length(), bound);
        int filteredLen = paint.breakText(str, true, maxWidth - bound.width(), null);
        if (filteredLen != str.length()) {
            filteredStr = str.substring(0, filteredLen) + ellipsis;
        } else {
            filteredStr = str;
        }

        return filteredStr;
    }

    /**
     * Joins values up to the first zero: {1, 2, 0, 3} gives "12". An empty array or a leading zero
     * gives "", and negative values keep their minus sign.
     */
    public static String convertIntArrayToString(int[] intArray){
    	boolean hasArrayBody = false;
    	StringBuilder strPass = new StringBuilder();

		for(int i=0; i<intArray.length; i++){
			if(intArray[i] != 0){
				strPass.append(intArray[i]);
				hasArrayBody = true;
			}
			else{
				break;
			}
		}
		return (hasArrayBody == true) ? strPass.toString() : "";
    }
    
    public static void logBuildInfo() {
    	Log.d(TAG, "##### BUILD INFORMATION START #####");
    	Log.d(TAG, "##### BOARD="+Build.BOARD);
    	Log.d(TAG, "##### BRAND="+Build.BRAND);
    	Log.d(TAG, "##### CPU_ABI="+Build.CPU_ABI);
    	Log.d(TAG, "##### DEVICE="+Build.DEVICE);
    	Log.d(TAG, "##### DISPLAY="+Build.DISPLAY);
    	Log.d(TAG, "##### FINGERPRINT="+Build.FINGERPRINT);
    	Log.d(TAG, "##### HOST="+Build.HOST);
    	Log.d(TAG, "##### ID="+Build.ID);
    	Log.d(TAG, "##### MANUFACTURER="+Build.MANUFACTURER);
    	Log.d(TAG, "##### MODEL="+Build.MODEL);
    	Log.d(TAG, "##### PRODUCT="+Build.PRODUCT);
    	Log.d(TAG, "##### TAGS="+Build.TAGS);
    	Log.d(TAG, "##### TYPE="+Build.TYPE);
    	Log.d(TAG, "##### USER="+Build.USER);
    	Log.d(TAG, "##### TIME="+Build.TIME);
    	Log.d(TAG, "##### VERSION.CODENAME="+Build.VERSION.CODENAME);
    	Log.d(TAG, "##### VERSION.INCREMENTAL="+Build.VERSION.INCREMENTAL);
    	Log.d(TAG, "##### VERSION.RELEASE="+Build.VERSION.RELEASE);
    	Log.d(TAG, "##### VERSION.SDK="+Build.VERSION.SDK);
    	Log.d(TAG, "##### VERSION.SDK_INT="+Build.VERSION.SDK_INT);
    	Log.d(TAG, "##### BUILD INFORMATION E N D #####");
    }
    
    /**
     * Only the two BUILD_TYPE constants are handled; any other type returns null.
     */
    public static String getBuildInfo(int type) {
    	String result = null;
    	
    	switch(type) {
    	case RUtils.BUILD_TYPE_MANUFACTURER:
    		result = Build.MANUFACTURER;
    		break;
    	case RUtils.BUILD_TYPE_MODEL:
    		result = Build.MODEL;
    	}
    	
    	return result;
    }

    /**
     * Checks package existence.
     * 
     * @param pm PackageManager instance.
     * @param packageName Package name for judgement of existence.
     * @return Returns 'true' if the package exists, otherwise returns 'false'.
     */
	public static boolean existPackage(PackageManager pm, String packageName, int listFlags) {
	        // Existence is decided by whether getPackageInfo throws NameNotFoundException;
	        // listFlags is passed through unchanged.
	        boolean result = false;
	        
	        try {
	            pm.getPackageInfo(packageName, listFlags);
	            result = true;
	        } catch (PackageManager.NameNotFoundException e) {
	        	result = false;
	        }
	        
	        return result;
	}
    
    /**
     * Checks if DB and Preference backup file exists.
     */
    public static boolean existBackupFile(Context c) {
        String prefName = null;
        // Both the database copy and the preferences XML, named from a string resource plus
        // ".xml", must sit at the external storage root for a backup to count.
        File externalDBFile = new File(Environment.getExternalStorageDirectory(), "regina_launcher.db");
        prefName = c.getString(R.string.regina_pref_name);
        prefName += ".xml";
        File externalPrefFile = new File(Environment.getExternalStorageDirectory(), prefName);
        return externalDBFile.exists() && externalPrefFile.exists();
    }
    
    /**
     * Same check as isSDCardMounted, but also shows a long toast when storage is not mounted;
     * read-only mounts also count as not ready.
     */
    public static boolean isSDCardPrepared(Context c) {
        boolean retval = true;
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            retval = false;
            Toast.makeText(c, R.string.rls_toast_msg_sdcard_not_prepared, Toast.LENGTH_LONG).show();
        }
        return retval;
    }
    
    public static boolean isSDCardMounted(Context c) {
        boolean retval = true;
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            retval = false;
        }
        return retval; 
    }
    
    /**
     * Copies specified file to new file. 
     * 
     * @param In input file
     * @param Out output file
     * @throws IOException
     */
    public static void copyFile(File In, File Out) throws IOException {
        // The input channel is opened outside the try, so failing to open the input throws before
        // anything needs closing.
        FileChannel inChannel = new FileInputStream(In).getChannel();
        FileChannel outChannel = null;
        
        try {
            outChannel = new FileOutputStream(Out).getChannel();
            // Copies the whole source in one transferTo call, starting at offset 0.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            // Both channels are closed in finally, so an exception while opening the output or
            // copying still releases the input.
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }
    
    /**
     * Copies specified files to new files.
     * 
     * @param In input file
     * @param Out output file
     * @return returns false if input and output are the same file
     * @throws IOException
     */
    public static boolean copyFiles(String In, String Out) throws IOException {
        File inFile = new File(In);
        File outFile = new File(Out);
        return RUtils.copyFiles(inFile, outFile);
    }
    
    /**
     * Copies specified files to new files.
     * 
     * @param In input file
     * @param Out output file
     * @return returns false if input and output are the same file
     * @throws IOException
     */
    public static boolean copyFiles(File In, File Out) throws IOException {
        // Compares abstract paths, so two different path strings for the same file are not
        // detected.
        if (In.equals(Out)) {
            return false;
        }
        // Recursively mirrors a directory tree; missing target directories are made one level at a
        // time, and nested results are ignored.
        if (In.isDirectory()) {
            if (!Out.exists()) {
                Out.mkdir();
            }
            
            String[] files = In.list();
            // list() returns null when the directory cannot be read, which is turned into an
            // IOException.
            if (files == null) {
                throw new IOException("cannot list " + In);
            }

            for (int i = 0; i < files.length; i++) {
                copyFiles(new File(In, files[i]), new File(Out, files[i]));      
            }
       } else {
           // A missing non-directory source is skipped, and the method still returns true.
           if (In.exists()) {
        	   copyFile(In, Out);  
           }
       }
       return true;
    }
    
    /**
     * Deletes files that matched specified filter.
     * fileNameFilter is optional.
     * 
     * @param deletePath
     * @param fileNameFilter
     */
    public static void deleteFiles(String deletePath,
            FilenameFilter fileNameFilter) {
        // Null or empty path is a no-op; a null filter lists every entry.
        if ((deletePath == null) || (deletePath.length() <= 0)) {
            return;
        }
        File path = new File(deletePath);
        File[] pathFiles = path.listFiles(fileNameFilter);
        // A missing directory also yields null here, so it ends quietly.
        if ((pathFiles == null) || (pathFiles.length <= 0)) {
            return;
        }
        // Only regular files directly inside the directory are deleted; subdirectories are not
        // entered.
        for (File file : pathFiles) {
            if (file.isFile() && file.exists()) {
                file.delete();
            }
        }
    }
    
    public static Bitmap decodeResource(Resources resources, int resourceID) {
        return BitmapFactory.decodeResource(resources, resourceID);
    }
    
    /**
     * Uses a fixed 2/3 factor instead of the device density, treating the pixel value as measured
     * at density 1.5: 90 px becomes 60.
     */
    public static float toDip(int pixel) {
        return pixel * 2.0f / 3.f;
    }
    
    /**
     * Scales by display density and rounds: 60 dip at density 2.0 gives 120 pixels.
     */
    public static int toPixel(Context c, float dip) {
        float dpi = c.getResources().getDisplayMetrics().density;
        return (int) (dip * dpi + 0.5f);
    }

    /**
     * Rescales a pixel value from density 1.5 to this device: 90 px becomes 60 dip, then 120 px at
     * density 2.0, and stays 90 at density 1.5.
     */
    public static int convertPixelByDensity(Context c, int inpixel) {
        return RUtils.toPixel(c, RUtils.toDip(inpixel));
    }

    public static Bitmap reduceBitmap(Bitmap src, int reduceRatio, int dstWidth, int dstHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = reduceRatio;

        // Scales src to the requested size with filtering off, giving nearest-neighbour sampling.
        return Bitmap.createScaledBitmap(src, dstWidth, dstHeight, false);
    }
    
    /**
     * Checks if package is installed by query with package name.
     */
    public static boolean isInstalledApp(Context c, String packageName, String className) {
        // Builds an explicit ACTION_MAIN intent for the component; the app counts as installed
        // when at least one activity resolves.
        Intent appSchIntent = new Intent(Intent.ACTION_MAIN, null);
        appSchIntent.setClassName(packageName, className);
        
        PackageManager pm = c.getPackageManager();
        List<ResolveInfo> appList = pm.queryIntentActivities(appSchIntent, 0);

        return appList != null && appList.size() != 0;
    }

	/**
	 * Set to default database of launcher.
	 * @param context Context
	 * @param sharedEditor SharedPreferences.Editor
	 * @return boolean
	 */
	public static boolean setToDefaluts(Context context, SharedPreferences.Editor sharedEditor) {
		
	    // Delete the current database
        String dbPath = Environment.getDataDirectory() + "/data/com.prinedex.regina/databases/regina_launcher.db";
        // The database file is deleted and recreated empty at the same path; a failed create is
        // only printed.
        File deleteFile = new File(dbPath);
        if (deleteFile.exists()) {
            deleteFile.delete();
            try {
                deleteFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    	String wallpaperPath = Environment.getDataDirectory() + "/data/com.prinedex.regina/files/";
    	// Deletes the regular files in the app's files directory, which holds the wallpaper
    	// images.
    	deleteFiles(wallpaperPath, null);
    	
    	// Restart Launcher
        sharedEditor.putBoolean("regina.launcher.restart", true);
        sharedEditor.putBoolean("regina.launcher.settodefaults", true);
        sharedEditor.commit();
		
		return true;
	}
    
	/**
	 * Fills in the caller's intent in place. A null intent or an unknown type leaves it unchanged
	 * and returns false.
	 */
	public static boolean getIntentByType(Context c, Intent actionIntent, int type) {
		boolean result = false;
		
		if(actionIntent != null) {
			switch(type) {
				case RUtils.INTENT_TYPE_CONTACTS: {
					actionIntent.setAction(android.content.Intent.ACTION_VIEW);
					actionIntent.setType("vnd.android.cursor.dir/contact");
					result = true;
					break;
				}
				case RUtils.INTENT_TYPE_SETTINGS: {
						actionIntent.setAction("android.settings.SETTINGS");	
						result = true;
					break;
				}
			};
		}
		
		return result;
	}
	
	/**
	 * Enables each child's drawing cache, leaves it on, and writes it as a PNG named by a
	 * two-digit index (00.png, 01.png, and so on) under a relative "sdcard" path.
	 */
	public static void saveChildBitmapOfViewGroup (ViewGroup vg) {
		int cnt = vg.getChildCount();
		for (int i=0; i<cnt; i++) {
			
			View v = vg.getChildAt(i);
			v.setDrawingCacheEnabled(true);
			Bitmap bmp = v.getDrawingCache();
			TFUtils.saveBitmapToFile(String.format("sdcard/%02d.png", i), bmp, Bitmap.CompressFormat.PNG, 1);
		}
		
		
	}
	
	/**
	 * Draws two 3D-space rectangles on a screen-sized bitmap: rt1 in translucent red, rt2 in
	 * translucent blue, both at alpha 100. The bitmap is saved and then recycled.
	 */
	public static void logRectBitmap (Context c, Object obj, RectF rt1, RectF rt2) {
		
		Bitmap bitmap = Bitmap.createBitmap(
			    		RUtils.getScreenWidthAvailable(c), 
			    		RUtils.getScreenHeightAvailable(c), 
			    		Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        
		Rect rect1 = new Rect (
				RUtils.convertTo2DPosX(c, rt1.left), 
				RUtils.convertTo2DPosY(c, rt1.top), 
				RUtils.convertTo2DPosX(c, rt1.right), 
				RUtils.convertTo2DPosY(c, rt1.bottom));
		
		paint.setColor(Color.argb(100, 255, 0, 0));
		canvas.drawRect(rect1, paint);
		
		Rect rect2 = new Rect (
				RUtils.convertTo2DPosX(c, rt2.left), 
				RUtils.convertTo2DPosY(c, rt2.top), 
				RUtils.convertTo2DPosX(c, rt2.right), 
				RUtils.convertTo2DPosY(c, rt2.bottom));
		paint.setColor(Color.argb(100, 0, 0, 255));
		canvas.drawRect(rect2, paint);
        
		
		String filename = Long.toString(SystemClock.uptimeMillis());
		// File prefix is the text after "@" in obj's toString; with no "@", indexOf gives -1 and
		// the whole string is used.
		String head = obj.toString().substring(obj.toString().indexOf("@")+1);
		TFUtils.saveBitmapToFile(String.format("sdcard/%s_%s.png", head, filename), bitmap, Bitmap.CompressFormat.PNG, 1);
		
		bitmap.recycle();
		
	}
	
	public static void logHeap(Class clazz) {
	    // Native heap figures are divided as doubles and print with two decimals in megabytes.
	    Double allocated = new Double(Debug.getNativeHeapAllocatedSize())/new Double((1048576));
	    Double available = new Double(Debug.getNativeHeapSize())/1048576.0;
	    Double free = new Double(Debug.getNativeHeapFreeSize())/1048576.0;
	    DecimalFormat df = new DecimalFormat();
	    df.setMaximumFractionDigits(2);
	    df.setMinimumFractionDigits(2);
	 
	    Log.d("ReginaLauncher", "debug. =================================");
	    Log.d("ReginaLauncher", "debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free) in [" + clazz.getName().replaceAll("com.myapp.android.", "") + "]");
	    // These runtime figures use integer division before conversion, so they always print as
	    // whole megabytes with ".00".
	    Log.d("ReginaLauncher", "debug.memory: allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory()/1048576)) + "MB of " + df.format(new Double(Runtime.getRuntime().maxMemory()/1048576))+ "MB (" + df.format(new Double(Runtime.getRuntime().freeMemory()/1048576)) +"MB free)");
	 
	    // Two garbage collection requests are issued after logging, so they do not affect the
	    // figures above.
	    System.gc();
	    System.gc();
	}
	
	public static void forceStopPackage(Context c, String packageName) {
		ActivityManager am = (ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE);
		
		// Releases before Gingerbread use restartPackage; newer releases use
		// killBackgroundProcesses, which stops only that package's background processes.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ) {
			am.restartPackage(packageName);
		}
		else {
			am.killBackgroundProcesses(packageName);
		}
	}
	
}
