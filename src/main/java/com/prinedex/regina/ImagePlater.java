/*
 * Renders the 2D bitmaps that TFPanel objects receive through setImageResource(0, ...). A shortcut
 * image places an icon at the top centre, either copied as is or scaled to the platform app icon
 * size. Below the icon, a rounded text strip runs from getShortcutTextTop() to the bottom edge,
 * and the optional label is drawn on it. The two createShortCutImage overloads share this layout
 * and differ only in whether the icon starts as a Drawable or a Bitmap. paintCustomPanel lets a
 * PaintPanelDelegate draw into a new bitmap of any size, and plateTrash uses it to centre a trash
 * graphic.
 */
package com.prinedex.regina;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.prinedex.tiffany.world.TFPanel;

/** TFPanel 에 올릴 2D image 생성을 전담한다 
 */
public class ImagePlater {
	private static final String TAG = "ImagePlater";
	
	private static final Bitmap.Config BMP_CONFIG = Bitmap.Config.ARGB_8888;
	
	/**
	 * Callback for paintCustomPanel. It gets a canvas backed by a new bitmap and an anti-aliased
	 * Paint, and must finish drawing before it returns, because the bitmap goes to the panel right
	 * after.
	 */
	public interface PaintPanelDelegate {
		public void paintPanel(Canvas canvas, Paint paint);
	}
	
	private ResourceCare mResCare;
	private ReginaLauncher mReginaLauncher;
	private ReginaPreference mReginaPref;
	
	/**
	 * Scratch rectangles reused by both createShortCutImage overloads for the scaled icon draw.
	 * They are overwritten on each call.
	 */
	private Rect mSrcRect = new Rect();
	private Rect mDstRect = new Rect();
	
	public ImagePlater(ReginaLauncher reginaLauncher) {
        mReginaLauncher = reginaLauncher;
        mResCare = ResourceCare.getResourceCare(mReginaLauncher);
        mReginaPref =  mReginaLauncher.getReginaPref();
    }
	
	/** Shortcut Image 생성을 위한 함수 
	 * @param targetPanel
	 * @param drawable
	 * @param label
	 */
	public void plateShortcut(TFPanel targetPanel, Drawable drawable, String label) {
		Bitmap bmp = createShortCutImage(drawable, label);
		// When setImageResource returns true the bitmap is recycled, so it must not be used after
		// that.
		if (targetPanel.setImageResource(0, bmp)) {
			bmp.recycle();
		}
	}
	
	/** Shortcut Image 생성을 위한 함수 
	 * @param drawable
	 * @param label
	 * @return Shortcut Image 
	 */
	public Bitmap createShortCutImage(Drawable drawable, String label) {
		int shortcutWidth = getShortcutWidth();
		int shortcutHeight = getShortcutHeight();
		int textTop = getShortcutTextTop();		
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		int appIconHeight = mResCare.getDimensionI (android.R.dimen.app_icon_size);
		int appIconWidth = appIconHeight;
		
		// The drawable is first rasterised at its intrinsic size so the check below compares real
		// pixel sizes. setBounds is required because a Drawable's default bounds are empty.
		Bitmap tempBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), 
				drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		
		Canvas tempCanvas = new Canvas(tempBitmap);
		
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawable.draw(tempCanvas);

		Bitmap bmpTarget = Bitmap.createBitmap(shortcutWidth, shortcutHeight, BMP_CONFIG);

		Canvas canvas = new Canvas(bmpTarget);

		// An icon that is already app_icon_size square is copied 1:1, centred horizontally; with
		// canvas width 64 and icon 48 the left edge is 8. Any other size is scaled into that
		// square, which stretches a non-square source.
		if (tempBitmap.getWidth() == appIconWidth && tempBitmap.getHeight() == appIconHeight) {
			canvas.drawBitmap(tempBitmap, (canvas.getWidth() - tempBitmap.getWidth())/2,
					0, paint);
		}
		else {
			mSrcRect.set(0, 0, tempBitmap.getWidth(), tempBitmap.getHeight());
			int dstLeft = (canvas.getWidth() - appIconWidth)/2;
			int dstTop = 0;
			mDstRect.set(dstLeft, dstTop, dstLeft + appIconWidth, dstTop + appIconHeight);
			canvas.drawBitmap(tempBitmap, mSrcRect, mDstRect, paint);
		}

		paint.setTextSize(mResCare.getDimensionI(R.dimen.shortcut_text_size));

		int textBackColor = mResCare.getColor(R.color.icon_text_back);
		paint.setColor(textBackColor);
		canvas.drawRoundRect(new RectF(0, textTop, canvas.getWidth(), canvas.getHeight()),
				mResCare.getDimensionF(R.dimen.shortcut_text_back_round), 
				mResCare.getDimensionF(R.dimen.shortcut_text_back_round), paint);

		if (label != null) {
			// ascent() is negative, so this is the distance from the strip top to the baseline,
			// rounded up. An ascent of -11.2 gives 12.
			final int baseline = (int)Math.ceil(-paint.ascent());
			final int textLeftMargin = mResCare.getDimensionI(R.dimen.shortcut_text_margin);

			float textWidth = 0;
			float[] textWidths = new float[label.length()];
			paint.getTextWidths(label, textWidths);

			for (float width : textWidths) {
				textWidth += width;
			}

			int textColor = mResCare.getColor(R.color.icon_text);
			int diffWidth = canvas.getWidth() - textLeftMargin;

			// A label that does not fit between the left margin and the right edge is left-aligned
			// and faded instead of centred. With width 64 and margin 4 the limit is 60, so a label
			// 62 wide takes this branch.
			if (textWidth >= diffWidth) {
				// With null positions the five colours are spaced evenly. The text stays solid up
				// to 75% of the width, then blends into the strip colour at the right edge.
				final Shader textFade = new LinearGradient(0.0f, 0.0f, canvas.getWidth(), 0.0f,
						new int[] { textColor, textColor, textColor, textColor, textBackColor }, null,
						Shader.TileMode.CLAMP);
				paint.setShader(textFade);
				paint.setTextAlign(Paint.Align.LEFT);
				paint.setColor(textColor);

				canvas.drawText(label, textLeftMargin, textTop + baseline, paint);
			} else {
				paint.setColor(textColor);
				paint.setTextAlign(Paint.Align.CENTER);

				canvas.drawText(label, shortcutWidth/2, textTop + baseline, paint);
			}
		}
		
		return bmpTarget;
	}
	
	/** Shortcut Image 생성을 위한 함수 
	 * @param iconAtlas
	 * @param label
	 * @return Shortcut Image 
	 */
	public Bitmap createShortCutImage(Bitmap iconAtlas, String label) {
		int shortcutWidth = getShortcutWidth();
		int shortcutHeight = getShortcutHeight();
		int textTop = getShortcutTextTop();		

		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		int appIconHeight = mResCare.getDimensionI (android.R.dimen.app_icon_size);
		int appIconWidth = appIconHeight;
		
		Bitmap bmpTarget = Bitmap.createBitmap(shortcutWidth, shortcutHeight, BMP_CONFIG);

		Canvas canvas = new Canvas(bmpTarget);
		
		

		// Same layout as the Drawable overload, but the bitmap is drawn directly with no temporary
		// copy, and it is not recycled here.
		if (iconAtlas.getWidth() == appIconWidth && iconAtlas.getHeight() == appIconHeight) {
			canvas.drawBitmap(iconAtlas, (canvas.getWidth() - iconAtlas.getWidth())/2,
					0, paint);
		}
		else {
			mSrcRect.set(0, 0, iconAtlas.getWidth(), iconAtlas.getHeight());
			int dstLeft = (canvas.getWidth() - appIconWidth)/2;
			int dstTop = 0;
			mDstRect.set(dstLeft, dstTop, dstLeft + appIconWidth, dstTop + appIconHeight);
			canvas.drawBitmap(iconAtlas, mSrcRect, mDstRect, paint);
		}

		paint.setTextSize(mResCare.getDimensionI(R.dimen.shortcut_text_size));

		int textBackColor = mResCare.getColor(R.color.icon_text_back);
		paint.setColor(textBackColor);
		canvas.drawRoundRect(new RectF(0, textTop, canvas.getWidth(), canvas.getHeight()),
				mResCare.getDimensionF(R.dimen.shortcut_text_back_round), 
				mResCare.getDimensionF(R.dimen.shortcut_text_back_round), paint);

		if (label != null) {
			final int baseline = (int)Math.ceil(-paint.ascent());
			final int textLeftMargin = mResCare.getDimensionI(R.dimen.shortcut_text_margin);

			float textWidth = 0;
			float[] textWidths = new float[label.length()];
			paint.getTextWidths(label, textWidths);

			for (float width : textWidths) {
				textWidth += width;
			}

			int textColor = mResCare.getColor(R.color.icon_text);
			int diffWidth = canvas.getWidth() - textLeftMargin;

			if (textWidth >= diffWidth) {
				final Shader textFade = new LinearGradient(0.0f, 0.0f, canvas.getWidth(), 0.0f,
						new int[] { textColor, textColor, textColor, textColor, textBackColor }, null,
						Shader.TileMode.CLAMP);
				paint.setShader(textFade);
				paint.setTextAlign(Paint.Align.LEFT);
				paint.setColor(textColor);

				canvas.drawText(label, textLeftMargin, textTop + baseline, paint);
			} else {
				paint.setColor(textColor);
				paint.setTextAlign(Paint.Align.CENTER);

				canvas.drawText(label, shortcutWidth/2, textTop + baseline, paint);
			}
		}
		
		return bmpTarget;
	}
	
	/**
	 * Unlike plateShortcut, this method never recycles the bitmap, whatever setImageResource
	 * returns.
	 */
	public void paintCustomPanel(TFPanel targetPanel, PaintPanelDelegate painter, int panelWidth, int panelHeight) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		Bitmap bmpTarget = Bitmap.createBitmap(panelWidth, panelHeight, BMP_CONFIG);

		Canvas canvas = new Canvas(bmpTarget);
		
		painter.paintPanel(canvas, paint);

		
		targetPanel.setImageResource(0, bmpTarget);
	}
	
	/** Trash Image 생성을 위한 함수
	 * @param targetPanel
	 * @param panelWidth
	 * @param panelHeight
	 * @param isInverse inverse 이미지 사용 여부
	 */
	public void plateTrash(TFPanel targetPanel, int panelWidth, int panelHeight, final boolean isInverse) {
	
		paintCustomPanel(targetPanel, new PaintPanelDelegate() {
			@Override
			public void paintPanel(Canvas canvas, Paint paint) {
				final int canvas_width = canvas.getWidth();
				final int canvas_height = canvas.getHeight();

				// The graphic is decoded on every call and centred. One larger than the panel gets
				// negative offsets and is clipped.
				Bitmap bg_image = RUtils.decodeResource(mReginaLauncher.getResources(),
						isInverse ? R.drawable.trash_inverse : R.drawable.trash);  
				
				canvas.drawBitmap(bg_image, 
						(canvas_width - bg_image.getWidth())/2, (canvas_height - bg_image.getHeight())/2, paint);
			}
		}, panelWidth, panelHeight);
	}
	
	
	/**
	 * Icon width plus the inner margin on both sides; margin 8 and icon 48 give 64.
	 */
	public int getShortcutWidth() {
		int sc_width = mResCare.getDimensionI (R.dimen.shortcut_inner_margin) * 2;
		sc_width += mResCare.getDimensionI(R.dimen.shortcut_icon_width);
		return sc_width;
	}
	
	/**
	 * The square width plus separator and text height; 64, 4 and 20 give 88.
	 */
	public int getShortcutHeight() {
		int sc_width = getShortcutWidth();
		int sc_height = sc_width;
		sc_height += mResCare.getDimensionI (R.dimen.shortcut_separator);
		sc_height += mResCare.getDimensionI (R.dimen.shortcut_text_height);
		return sc_height;
	}
	
	
	/**
	 * Reads the default icon's intrinsic size, not the app_icon_size dimension used when drawing
	 * shortcuts.
	 */
	public int getIconWidth() {
		Drawable icon = RUtils.getDefaultIcon(mReginaLauncher);
		return icon.getIntrinsicWidth();
	}
	
	public int getIconHeight() {
		Drawable icon = RUtils.getDefaultIcon(mReginaLauncher);
		return icon.getIntrinsicHeight();
	}
	
	/**
	 * Multiplying by a div of 1 leaves the width unchanged, so the strip starts below the square
	 * area plus separator: 64 + 4 = 68.
	 */
	public int getShortcutTextTop() {
		int sc_width = getShortcutWidth();		
		double div = 1;		
		int textTop = (int) (sc_width * div);		
		textTop += mResCare.getDimensionI (R.dimen.shortcut_separator);
		return textTop;		
	}	
	
}
