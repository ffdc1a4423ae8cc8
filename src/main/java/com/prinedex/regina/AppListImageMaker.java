package com.prinedex.regina;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.List;

/**
 * AppList image maker class.
 */
public class AppListImageMaker {

	public static final int SELECTED_IMAGE = 0;
	public static final int UNSELECTED_IMAGE = 1;
	/**
	 * Shared by every instance. Each draw rebinds it with setBitmap, so two draws at once on
	 * different threads would write into each other's bitmaps.
	 */
	private static Canvas sCanvas = new Canvas();

	// components
	// set by constructor
	private int mAppListRow = 4; 	// the number of row
	private int mAppListCol = 4; 	// the number of column

	// references
	private ReginaLauncher mReginaLauncher; 			        // the reference of the launcher
	private ResourceCare mRes;
	private Rect mSrcRect = new Rect();							// this rect is used in drawing canvas
	private Rect mDstRect = new Rect();							// this rect is used in drawing canvas

	// variables
	private int mScreenWidth;
	private int mScreenHeight;

	private int mShortCutSidePadding;
	private int mShortCutTopPadding;

	private int mWidth;
	private int mHeight;

	private int mShortCutWidth;
	private int mShortCutHeight;

	/**
	 * the constructor
	 * 
	 * @param reginaLauncher the main-activity
	 * @param row the number of row
	 * @param col the number of column
	 */
	public AppListImageMaker( ReginaLauncher reginaLauncher, int row, int col) {

		mReginaLauncher = reginaLauncher;
		mRes = ResourceCare.getResourceCare(mReginaLauncher);
		mAppListRow = row;
		mAppListCol = col;

		mScreenWidth = RUtils.getScreenWidthAvailable(mReginaLauncher);
		mScreenHeight = RUtils.getScreenHeightAvailable(mReginaLauncher);

		mShortCutSidePadding = mRes.getDimensionI(R.dimen.applist_inner_side_padding);
		mShortCutTopPadding = mRes.getDimensionI(R.dimen.applist_inner_top_padding);

		// The getters read screen width and paddings, so those must be set first.
		mShortCutWidth = getShortcutWidth();
		mShortCutHeight = getShortcutHeight();
		mWidth = getAppListWidth();
		mHeight = getAppListHeight();
	}

	public int getAppListWidth()
	{
		int margin = mRes.getDimensionI( R.dimen.applist_side_margin );
		// For example, a 480 wide screen with a margin of 20 gives 440.
		return mScreenWidth - margin*2;
	}	

	public int getAppListHeight()
	{
		// The height is mAppListRow shortcut heights plus one padding between each pair.
		return getShortcutHeight()*mAppListRow + mShortCutTopPadding*(mAppListRow-1);
	}

	/**
	 * return the width of a shortcut on the display
	 * @return the width of a shortcut on the display
	 */
	public int getShortcutWidth()
	{
		int separatorSize = (getAppListWidth() - ((mAppListCol-1)*mShortCutSidePadding));

		// Any remainder is dropped. For example, (440 - 3*10) / 4 = 102.
		return separatorSize / mAppListCol ;
	}
	/**
	 * return the height of a shortcut on the display.
	 * the shortcut has such a structure: icon + sperator + text
	 * @return the height of a shortcut on the display
	 */
	public int getShortcutHeight()
	{
		int width = getShortcutWidth();
		// A square icon area as wide as the shortcut, then the separator, then two text lines,
		// each with margin and padding.
		return width + mRes.getDimensionI( R.dimen.shortcut_separator )
				+ mRes.getDimensionI( R.dimen.applist_icon_text_size )*2
				+ mRes.getDimensionI( R.dimen.applist_icon_text_inner_margin )*2
				+ mRes.getDimensionI( R.dimen.applist_icon_text_inner_padding )*2;
	}

	/**
	 * return the top of text of the shortcut icon.
	 * 
	 * @return the top of text of the shortcut icon
	 */
	public int getShortcutTextTop() {
		// Text begins below the square icon area and the separator.
		return (int)(getShortcutWidth()*1.0)
				+ mRes.getDimensionI( R.dimen.shortcut_separator );
	}	

	/**
	 * draw the image of the icon on a new bitmap of the size of a shortcut.
	 * @param infoOfApp the app info to draw
	 * @param imageMode SELECTED_IMAGE or UNSELECTED_IMAGE
	 * @return the image of the icon
	 */
	public Bitmap getAppIcon( AppInfo infoOfApp, int imageMode )
	{
		// A new bitmap is made on every call and the caller receives it.
		Bitmap bitmapOfIcon = Bitmap.createBitmap( mShortCutWidth, 
				mShortCutHeight, Bitmap.Config.ARGB_8888);
		Canvas canvasOfSelectedIcon = sCanvas;
		canvasOfSelectedIcon.setBitmap( bitmapOfIcon );

		String appName = infoOfApp.title.toString();
		Bitmap bitmapOfApp = mReginaLauncher.getAppInfoManager().getBitmap(infoOfApp, false);

		drawOnCanvas( canvasOfSelectedIcon, bitmapOfApp, appName, 0, 0, imageMode );

		return bitmapOfIcon;
	}

	/**
	 * draw the image of the given appInfos of a page.
	 * the returned bitmap is actually used for panel.
	 * @param informationOfApps the container of app info
	 * @param pageIndex the index of the page
	 * @return the image of the given appInfos, always AppListImageMaker.mWidth x AppListImageMaker.mHeight
	 */
	public Bitmap getAppIcons( List<AppInfo> informationOfApps, int pageIndex )
	{
		Bitmap bitmapOfIcons = Bitmap.createBitmap( mWidth, 
				mHeight, Bitmap.Config.ARGB_8888);

		Canvas canvasOfSelectedIcon = sCanvas;
		canvasOfSelectedIcon.setBitmap( bitmapOfIcons );

		int numberOfShortcut = informationOfApps.size(); 

		// Caps the count at the end of the requested page plus one.
		if( mAppListRow*mAppListCol*(pageIndex + 1) + 1 < numberOfShortcut )
			numberOfShortcut = mAppListRow*mAppListCol*(pageIndex + 1) + 1;

		// Make the grid array of App list
		int el = mAppListRow*pageIndex*mAppListCol;	// starting index of given page

		for( int row = 0; row < mAppListRow; ++row )	// row
		{
			for( int col = 0; col < mAppListCol; ++col )	// col
			{
				// Stops at the first slot past the count, leaving the rest of a short last page
				// blank. The break only ends the column loop, and each later row breaks at once.
				if( el + col + mAppListCol*row >= numberOfShortcut )
					break;

				AppInfo informationOfApp = informationOfApps.get( el + col + mAppListCol*row );
				String appName = informationOfApp.title.toString();

				Bitmap bitmapOfApp = mReginaLauncher.getAppInfoManager().getBitmap(informationOfApp, true);

				drawOnCanvas( canvasOfSelectedIcon, bitmapOfApp, appName, col, row, AppListImageMaker.UNSELECTED_IMAGE );
			}
		}	// row

		return bitmapOfIcons;
	}	

	/**
	 * draw the image of the icon on the given canvas.
	 * @param canvasSelectedIcon the canvas to draw on
	 * @param bitmapOfApp the bitmap what you want to draw
	 * @param appName the application name
	 * @param posX the column of the drawing
	 * @param posY the row of the drawing
	 * @param mode SELECTED_IMAGE or UNSELECTED_IMAGE
	 * 
	 */
	public void drawOnCanvas( Canvas canvasSelectedIcon, Bitmap bitmapOfApp, String appName,
			int posX, int posY, int mode )
	{
		// offset of text field in canvas
		int offsetTF = getShortcutTextTop();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		int dim = mRes.getDimensionI(android.R.dimen.app_icon_size);
		int targetWidth = dim;
		int targetHeight = dim;

		// X Y
		int parmX = (mShortCutWidth + mShortCutSidePadding)*posX;
		int parmY = (mShortCutHeight + mShortCutTopPadding)*posY;

		// Moves the origin to the cell. It is undone by the last line of this method, and any
		// early return in between would leave the shared canvas shifted for the next draw.
		canvasSelectedIcon.translate(parmX, parmY);

		if( mode == AppListImageMaker.SELECTED_IMAGE )
		{
			// draw round rect under icon
			Paint paintOfCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
			paintOfCircle.setARGB(255, 117, 152, 41);
			RectF roundRect = new RectF(0.0f,1.0f, mShortCutWidth, mShortCutHeight);	// four value is 'Left, Top, Right, Bottom'
			canvasSelectedIcon.drawRoundRect( roundRect, 15.0f, 15.0f, paintOfCircle );
		}

		// Icons already at app_icon_size are drawn unscaled. Other sizes are scaled into the same
		// dim x dim square. Either way the icon is centered horizontally with its bottom at
		// mShortCutWidth. For example, width 102 and dim 72 give x 15 and top 30.
		if( bitmapOfApp.getWidth() == targetWidth &&
				bitmapOfApp.getHeight() == targetHeight )
		{
			canvasSelectedIcon.drawBitmap( bitmapOfApp, 
					(mShortCutWidth - bitmapOfApp.getWidth())/2, 
					mShortCutWidth - targetHeight,
					paint );
		}
		else
		{
			mSrcRect.set(0, 0, bitmapOfApp.getWidth(), bitmapOfApp.getHeight()); 	
			mDstRect.set((mShortCutWidth - targetWidth)/2, 
					mShortCutWidth - targetHeight,
					((mShortCutWidth - targetWidth)/2) + targetWidth,
					mShortCutWidth);
			// draw app class icon to canvas
			canvasSelectedIcon.drawBitmap(bitmapOfApp, mSrcRect, mDstRect, paint);
		}

		// set attribute of text field
		paint.setTextSize(mRes.getDimensionI( R.dimen.shortcut_text_size ) );

		int marginOfX = mRes.getDimensionI( R.dimen.shortcut_text_margin );
		// split name of application
		String[] textOfLines = new String[2]; 	// this means that an application name has max two lines
		boolean isTowLines = false;

		int margin = mRes.getDimensionI( R.dimen.applist_icon_text_inner_margin );
		int padding = mRes.getDimensionI( R.dimen.applist_icon_text_inner_padding );
		int textSize = mRes.getDimensionI( R.dimen.applist_icon_text_size );

		// Lines are limited to the shortcut width less four text margins.
		getIconNames( appName, textOfLines, mShortCutWidth - marginOfX*4 );

		// getIconNames always sets both entries, so textOfLines[1] is never null here.
		if( !textOfLines[1].equals("") && (textOfLines.length > 0) )
		{
			isTowLines = true;
		}			

		if( mode == AppListImageMaker.UNSELECTED_IMAGE ) // paint bg when it's in unselected mode
		{
			// draw a round rect for background of text
			paint.setColor( mRes.getColor( R.color.icon_text_back ) );
			// The background covers one or two text lines. It is drawn only in unselected mode.
			float bottom = (isTowLines) ? ((textSize*2) + offsetTF + (margin*2) + padding) 
			:((textSize) + offsetTF + (margin*2));         
			RectF roundRect = new RectF(0.0f,(float)offsetTF , mShortCutWidth, bottom);

			// draw round rect
			canvasSelectedIcon.drawRoundRect( roundRect, mRes.getDimensionF(R.dimen.shortcut_text_back_round), 
					mRes.getDimensionF( R.dimen.shortcut_text_back_round ), paint);
		}

		// draw text in an area of text-field
		paint.setColor( mRes.getColor( R.color.icon_text ) );
		paint.setTextAlign(Paint.Align.CENTER);
		// ceil of the negated ascent is the distance from the top of a line to its baseline.
		int y = (int) Math.ceil(-paint.ascent());
		canvasSelectedIcon.drawText( textOfLines[0], mShortCutWidth/ 2 , offsetTF + y + margin, paint);

		if( isTowLines )
		{
			y = y*2;
			// The second baseline is two ascents plus padding below the text top.
			canvasSelectedIcon.drawText(textOfLines[1], mShortCutWidth/ 2 , y + offsetTF + margin + padding, paint);
		}

		canvasSelectedIcon.translate(-parmX, -parmY);
	}

	/**
	 * split the App name below the icon, because the applications can have too long name
	 * @param appName to split
	 * @param resultArray the array what this method will fill with the two lines
	 * @param maximunWidth the maximum width of a line
	 */
	public void getIconNames(String appName, String[] resultArray, int maximunWidth )
	{
		// it calculates the number of column that application name can be displayed
		TextPaint textpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textpaint.setTextSize(mRes.getDimensionI( R.dimen.shortcut_text_size ));

		// One width per char. An empty name leaves both lines empty.
		float[] oneCharToshow = new float[appName.length()]; 	// the array of widths of the character to show
		textpaint.getTextWidths(appName, oneCharToshow);

		float sumOfOneCharToshow = 0.0f;
		int fivot = 0;
		// fivot counts chars up to and including the one that reaches the limit.
		for( float w : oneCharToshow ) 
		{
			sumOfOneCharToshow += w;
			fivot++;
			if( sumOfOneCharToshow >= maximunWidth )
				break;
		}

		String firsLineText = appName.substring(0, fivot);
		String secondLineNameText = "";

		// Prefers breaking at the last space, except one at position 0.
		if( firsLineText.length() != appName.length() && firsLineText.lastIndexOf(" ") > 0 )
		{
			secondLineNameText = appName.substring(firsLineText.lastIndexOf(" ") + 1, appName.length() );
			firsLineText = firsLineText.substring(0, firsLineText.lastIndexOf(" "));
		}
		else
			secondLineNameText = appName.substring(firsLineText.length(), appName.length() );

		// Whatever is left after the first line always becomes the second line, ellipsized to the
		// same width. With 10 px chars and a limit of 80, "Alarm Clock Tools" gives "Alarm" and an
		// ellipsized "Clock Tools".
		if( (appName.length() - firsLineText.length()) > 0 )// Name can't be contained to two lines 
		{
			secondLineNameText = appName.substring(firsLineText.length(), appName.length() );

			// Drops the single space left at the break.
			if( secondLineNameText.indexOf(" ") == 0 )
				secondLineNameText = secondLineNameText.substring(1, secondLineNameText.length() );

			secondLineNameText = TextUtils.ellipsize(secondLineNameText, textpaint, maximunWidth, 
					TextUtils.TruncateAt.END).toString();
		}

		resultArray[0] = firsLineText;
		resultArray[1] = secondLineNameText;
	}

}
