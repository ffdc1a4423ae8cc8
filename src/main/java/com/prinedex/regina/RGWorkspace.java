/*
 * Builds one launcher workspace as a node in the TF scene graph, with a child holder that carries
 * a full-size wallpaper panel, a hidden wallpaper thumbnail panel and a hidden element panel whose
 * image comes from a snapshot of the workspace's elements. Elements live in mElementArrList.
 * attachElement, detachElement and removeElement keep that list, each element's scene object and
 * the thumbnail in step, and some of that work is posted to a Handler or to the UI thread.
 * Runnables can be queued under an id and are run once, in insertion order, by
 * dispatchPendingEvent. resume and pause are forwarded only to ElementReginaWidget elements, and
 * the workspace UID is kept in reserved parameter slot 0.
 */
package com.prinedex.regina;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;

import com.prinedex.tiffany.world.TFHolder;
import com.prinedex.tiffany.world.TFModel;
import com.prinedex.tiffany.world.TFObject;
import com.prinedex.tiffany.world.TFPanel;
import com.prinedex.tiffany.world.TFPlaceHolder;
import com.prinedex.tiffany.world.TFUtils;
import com.prinedex.tiffany.world.TFWorld;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class RGWorkspace extends TFPlaceHolder {
	
	private TFPlaceHolder mMiniature;
	
	private static final boolean LOG_FLAG = false;
	
	private static final int SWING_EFFECT_DURATION = 50;
	private static final int SWING_EFFECT_COUNT = 2;
	private static final int SWING_EFFECT_STEP_COUNT = 2;
	private static final int SWING_EFFECT_TICK = 10;
	private static final int SWING_EFFECT_POSITION = 2;
	private static final int SWING_EFFECT_START_DIRECTION = 1;
	public static final float SWING_EFFECT_DISTANCE = 0.3f;
	
	/**
	 * Scale used for every thumbnail snapshot: 0.5 turns a 720x1280 available screen into a
	 * 360x640 bitmap.
	 */
	public static final float THUMB_SHRINK_RATIO = 0.5f;
	
	private static String TAG = "RGWorkspace";
	
	/**
	 * Passed to RLog as its autoFlag, and RLog writes only when that flag is true, so while this
	 * is false the null-bitmap message is not logged.
	 */
	private static boolean ELEMENT_BITMAP = false;
	
	/**
	 * Set by requestUpdate and cleared by updateThumb, but only when updateThumb actually runs,
	 * which is when the launcher is not loading elements.
	 */
	private boolean mRequestUpdate;
	/**
	 * Starts true and ends true after pause only if at least one widget element was paused.
	 */
	private boolean mPaused = true;
	
	private WallpaperPanel mBackgroundPanel;
	private WallpaperPanel mBackgroundThumbPanel;
	private TFPanel mElementPanel;
	private TFPlaceHolder mPanelElementHolder;
	private ArrayList<Element> mElementArrList;
	
	private Handler mHandler;
	private WorkspaceView mWorkspaceView;
	
	private ReginaLauncher mReginaLauncher;
	
	/**
	 * A LinkedHashMap, so dispatch follows insertion order; putting an id that is already present
	 * replaces its runnable but keeps its first position.
	 */
	private LinkedHashMap<Long, Runnable> mPendingEvent;
	
	/**
	 * Ignores faceIndex and renders a new half-scale snapshot on every call.
	 */
	private TFModel.JitImageProvider mJitImageProvider = new TFModel.JitImageProvider() {
		
		@Override
		public Bitmap getImage( int faceIndex ) {
			return getSnapShot( THUMB_SHRINK_RATIO );
		}
	};
	
	public RGWorkspace(TFWorld world, ReginaLauncher activity, int UID) {
		
		super(false);
		
		// The UID has to be stored before any panel is created, because createBackgroundPanel and
		// createWorkspaceThumbPanel read getUID() for their descriptions.
		prepareReservedParam(1);
		setReservedParam(0, UID);
		
		Log.i(TAG, "Workspace created, " + mDescription);
		
		mPendingEvent = new LinkedHashMap<Long, Runnable>( );
		mWorld = world;
		
		mReginaLauncher = activity;
		
		// Panel & element holder
		mPanelElementHolder = new TFPlaceHolder(true);
		mPanelElementHolder.mDescription = "Panel Element Holder for uid" + UID;
		mPanelElementHolder.attachTo(this);
		
		mBackgroundPanel = createBackgroundPanel();
		mBackgroundPanel.attachTo(mPanelElementHolder);
		// The thumbnail wallpaper panel sits in the same holder as the full one but starts hidden.
		mBackgroundThumbPanel = createBackgroundPanel();
		mBackgroundThumbPanel.attachTo(mPanelElementHolder);
		mBackgroundThumbPanel.setVisibility(false);
		
		
		mElementArrList = new ArrayList<Element>();
		
		// shot panel 
		mElementPanel = createWorkspaceThumbPanel();
		mElementPanel.mDescription = "ElementPanel for uid "+UID;
		mElementPanel.setJitImageProvider(mJitImageProvider);
		mElementPanel.attachTo(mPanelElementHolder);
		mElementPanel.setVisibility(false);
		// Runs last among the panel steps because it needs mReginaLauncher and mElementPanel to be
		// set.
		updateThumb(THUMB_SHRINK_RATIO);
		
		mWorkspaceView = (WorkspaceView) LayoutInflater.from(activity).inflate( R.layout.workspace_screen, null, false );
		mWorkspaceView.setMainActivity( activity );
		
		// A Handler built with no arguments is bound to the Looper of the constructing thread, so
		// the runnables posted in attachElement run on that thread.
		mHandler = new Handler();
		
	}
	
	public void requestUpdate( ) {
		mRequestUpdate = true;
	}
	
	public boolean isRequestedUpdate( ) {
		return mRequestUpdate;
	}
	
	/**
	 * mPaused is cleared even when no widget element exists.
	 */
	public void resume( ) {
		ArrayList<Element> elems = getElementList( );
		for( Element e : elems ) {
			if( e instanceof ElementReginaWidget )
				e.resume( );
		}
		mPaused = false;
	}
	
	public void pause( ) {
		ArrayList<Element> elems = getElementList( );
		int count = 0;
		for( Element e : elems ) {
			if( e instanceof ElementReginaWidget ) {
				e.pause( );
				count++;
			}
		}
		// A workspace with no ElementReginaWidget elements reports not paused after pause().
		if( count > 0 )
			mPaused = true;
		else
			mPaused = false;
	}
	
	public boolean isPaused( ) {
		return mPaused;
	}
	
	public WorkspaceView getWorkspaceView( ) {
		return mWorkspaceView;
	}
	
	/********************************
	 * For background panel 
	 */
	private WallpaperPanel createBackgroundPanel() {
		// The panel is one unit wide and height/width tall: a 720x1280 area gives 1 x 1.78.
		int width = RUtils.getScreenWidthAvailable(mReginaLauncher);
		int height = RUtils.getScreenHeightAvailable(mReginaLauncher);
		float wRatio = 1;
		float hRatio = (float)height / (float)width;
		
		WallpaperPanel panel = new WallpaperPanel( mReginaLauncher, wRatio, wRatio * hRatio );
		panel.setBeautyReflection( true );
		panel.mDescription = "workspace background panel for uid " + getUID( );
		
		return panel;
	}
	
	public void setWallPaper( String fileName ) {
		// Locks on Object.class, so wallpaper changes on all workspaces run one at a time, and
		// also wait on any other code that locks that class.
		synchronized ( Object.class ) {
			// Only a non-empty name ending in ".png" is used as a file; anything else, null
			// included, falls back to the bundled wallpaper drawables.
			if( fileName != null && fileName.length( ) > 0 && fileName.endsWith( ".png" ) ) {
				Log.d( TAG, "[setWallPaper()] fileName=" + fileName );
				mBackgroundPanel.setImageResource( 0, fileName );
				
				// the thumb wallpaper is kept beside the original as <name>_4.png
				String thumbFileName = fileName.replace( ".png", "_4.png" );
				Log.d( TAG, "[setWallPaper()] thumb fileName=" + thumbFileName );
				File thumbFile = new File( thumbFileName );
				if( !thumbFile.exists( ) ) {
					Log.w( TAG, "No thumb file found, create one" );
					BitmapFactory.Options opts = new BitmapFactory.Options( );
					// A sample size of 2 decodes at half width and half height, so 1440x2560
					// becomes 720x1280, a quarter of the pixels. inScaled=false stops density
					// scaling.
					opts.inSampleSize = 2;
					opts.inScaled = false;
					Bitmap thumbImage = BitmapFactory.decodeFile( fileName, opts );
					Log.i( TAG, "Bitmap:" + thumbImage );
					// PNG is lossless, so the quality argument of 0 does not lower the image
					// quality.
					TFUtils.saveBitmapToFile( thumbFileName, thumbImage, Bitmap.CompressFormat.PNG, 0 );
				}
				mBackgroundThumbPanel.setImageResource( 0, thumbFileName );
			} else {
				mBackgroundPanel.setImageResource( 0, mReginaLauncher.getResources( ), R.drawable.wallpaper );
				mBackgroundThumbPanel.setImageResource( 0, mReginaLauncher.getResources( ), R.drawable.wallpaper_4 );
			}
		}
	}
	
	/********************************
	 * For workspace
	 */
	private TFPanel createWorkspaceThumbPanel() {
		int width = RUtils.getScreenWidthAvailable(mReginaLauncher);
		int height = RUtils.getScreenHeightAvailable(mReginaLauncher);
		float wRatio = 1;
		float hRatio = (float)height / (float)width;
		
		TFPanel panel = new TFPanel( wRatio, wRatio * hRatio );
		panel.mDescription = "workspace element panel for uid " + getUID( );
		panel.setBeautyReflection(true);
		return panel;
	}
	
	/**
	 * Builds a separate tree: a root holder with a background holder that holds a panel showing
	 * the current snapshot, and beside it a clone of this workspace. The caller must handle
	 * CloneNotSupportedException thrown by clone().
	 */
	private TFPlaceHolder createWorkspaceMiniature( ) throws CloneNotSupportedException {
	
		TFPlaceHolder workspace = new TFPlaceHolder( false );
		TFPlaceHolder background = new TFPlaceHolder( true );
		workspace.mDescription = "Miniature workspace n clone ";
		background.mDescription = "Miniature workspace background holder";
		
		int width = RUtils.getScreenWidthAvailable(mReginaLauncher);
		int height = RUtils.getScreenHeightAvailable(mReginaLauncher);
		float wRatio = 1;
		float hRatio = (float)height / (float)width;
		
		TFPanel panel = new TFPanel( wRatio, wRatio * hRatio );
		Bitmap mb = getSnapShot( THUMB_SHRINK_RATIO );
		// The snapshot is recycled only when setImageResource reports success.
		if( panel.setImageResource( 0, mb ) ) {
			mb.recycle( );
			mb = null;
		}
		panel.attachTo( background );
		background.attachTo( workspace );
	
		TFHolder clone = (TFHolder) clone( );
		clone.attachTo( workspace );
		
		return workspace;
	}
	
	
	/**
	 * An event stored under an id that already exists replaces the earlier runnable; removeElement
	 * drops the event stored under the element's id.
	 */
	public void addPendingEvent( Long id, Runnable event ) {	
		synchronized ( mPendingEvent ) {
			mPendingEvent.put( id, event );
		}
	}
	
	public boolean hasPendingEvent( ) {
		return mPendingEvent.size( ) > 0;
	}
	
	/**
	 * Runs events in insertion order, then drops them all; an add from another thread waits
	 * until then. A runnable must not add or remove pending events here, or the iterator throws
	 * ConcurrentModificationException.
	 */
	public void dispatchPendingEvent( ) {
		synchronized ( mPendingEvent ) {
			Collection<Runnable> events = mPendingEvent.values( );
			Iterator<Runnable> it = events.iterator( );
			while( it.hasNext( ) )
				it.next( ).run( );
			// Clearing happens only after every runnable has returned, so an exception thrown by
			// one leaves all entries in the map, including those that already ran.
			mPendingEvent.clear( );
		}
	}
	
	public TFPanel getElementPanel( ) {
		return mElementPanel;
	}
	
	public TFPanel getBackgroundThumbPanel( ) {
		return mBackgroundThumbPanel;
	}
	
	public TFPanel getBackgroundPanel( ) {
		return mBackgroundPanel;
	}
	
	public TFPlaceHolder getMiniatureWorkspace( ) {
		return mMiniature;
	}

	/**********************
	 * Element manager
	 */
	
	public boolean attachElement(final Element element) {
		element.switchToElementObject();
		
		mElementArrList.add(element);
		
		TFObject object = element.getObject( );
		
		if( object instanceof TFModel ) {
			if( ((TFModel) object).getParentHolder( ) == null )
				((TFModel) object).attachTo(mPanelElementHolder);
		}
		else {
			if( ((TFHolder) object).getParentHolder( ) == null )
				((TFHolder) object).attachTo( this );
		}
		
		if (element instanceof ElementAndroidWidget) {
			final ElementAndroidWidget widget = (ElementAndroidWidget) element;
			
			// For an Android widget, the host view is added on one Handler turn and the thumbnail
			// is refreshed on a later turn, so the snapshot is taken after the host view is in
			// place.
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					widget.addHostViewToWorkspace();
					mHandler.post( new Runnable( ) {
						
						@Override
						public void run( ) {
							updateThumb( THUMB_SHRINK_RATIO );
							
						}
					} );
				}
			});
			
		} else {
			mHandler.post( new Runnable( ) {
				
				@Override
				public void run( ) {
					updateThumb( THUMB_SHRINK_RATIO );
				}
			} );
		}
		
		TFUtils.dumpFreeMemory( "Attached element" );
		return true;
	}
	
	/**
	 * Reverses attachElement: drops the element from the list, checks that getObject is still the
	 * internal object (otherwise it throws IllegalStateException), switches to the animation
	 * object, detaches the scene object and refreshes the thumbnail at once.
	 */
	public boolean detachElement( final Element element ) {
		
		TFUtils.dumpFreeMemory( "Detach element" );
		
		mElementArrList.remove( element );
		TFObject object = element.getObject( );
		if( object != element.getInternalObject( ) )
			throw new IllegalStateException( "Getting internal object failed" );
		
		element.switchToAnimationObject( );
		
		if( object instanceof TFModel )
			((TFModel) object).detachFrom(mPanelElementHolder, false);
		else
			((TFHolder) object).detachFrom(this, false);
		
		updateThumb( THUMB_SHRINK_RATIO );
		
		return true;
		
	}
	
	/**
	 * Destroys the element, forgets its pending event, detaches its object from the world if it is
	 * in one and, for Android widgets, frees its widget id. Always returns true.
	 */
	public boolean removeElement(final Element element) {
		
		element.onDestroy( );
		
		if (!(element instanceof ElementAndroidWidget))
			element.switchToElementObject( false );
		
		mElementArrList.remove(element);
		// The element id is boxed into a Long because Long.equals compares values, so this matches
		// the key that addPendingEvent stored.
		mPendingEvent.remove( new Long( element.getElementId( ) ) );
		
		TFObject object = element.getObject( );
		if( object.getWorld( ) != null ) {
			if( object instanceof TFModel )
				((TFModel) object).detachFrom(mWorld);
			else
				((TFHolder) object).detachFrom(mWorld);
		}
		
		if (element instanceof ElementAndroidWidget) {
			final ElementAndroidWidget widget = (ElementAndroidWidget) element;
			 
			// Removing the host view is posted to the UI thread, while deleting the widget id on
			// the next statement runs at once on the calling thread.
			mReginaLauncher.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mWorkspaceView.removeView(widget.getHostView( ));
				}
				
			});
			 
			mReginaLauncher.getAppWidgetHost().deleteAppWidgetId( widget.getWidgetId( ) );
			
		}
		
		updateThumb(THUMB_SHRINK_RATIO);
		
		return true;
	}
	
	/**
	 * Linear scan that returns the first Android widget element with a matching id, or null if
	 * none matches.
	 */
	public Element findElementByAppWidgetId( int appWidgetId ) {
		
		int cnt = mElementArrList.size();
		Element element = null;
		Element resultElement = null;
		
		for (int i=0; i<cnt; i++) {
			element = mElementArrList.get(i);
			if (element instanceof ElementAndroidWidget) {
				int elementWidgetId = ((ElementAndroidWidget) element).getWidgetId( );
				if (appWidgetId == elementWidgetId) {
					resultElement = element;
					return resultElement;
				}
			}
		}
		
		return resultElement;
	}
	
	/**
	 * Refreshes icons only for shortcuts whose package is installed on external storage, and
	 * requests one update if any icon was refreshed.
	 */
	public void refreshElementShorcutIcon() {
		boolean isRefreshed = false;
		for( Element e : mElementArrList ) {
			if( e instanceof ElementShortcut ) {
				String pkgname = ((ElementShortcut) e).getPackageName( );
				if( pkgname != null ) {
					if( isOnExternalStorage( pkgname ) ) {
						((ElementShortcut) e).refreshIcon(mReginaLauncher);
						isRefreshed = true;
					}
				}
			}
		}
		if( isRefreshed )
			requestUpdate( );
	}
	
	public boolean isOnExternalStorage(String packageName){
		boolean result = false;
		
        PackageManager pm; 
        ApplicationInfo appInfo; 
        
        pm = mReginaLauncher.getPackageManager();
        		
		try {
			// An unknown package ends up in the catch, which prints the stack trace and returns
			// false.
			appInfo = pm.getApplicationInfo(packageName, 0);
			if((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE){
				// external ok
				result = true;
			} else {
				// external no				
			}
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}  
		
		return result;
	}
	
	public TFHolder getPanelElementHolder( ) {
		return mPanelElementHolder;
	}
	
	/**
	 * Returns the list field itself, so changes made by the caller change the workspace's element
	 * list.
	 */
	public ArrayList<Element> getElementList( ) {
		return mElementArrList;
	}

	/**
	 * Draws each element's snapshot into a screen-sized bitmap scaled by ratio. Positions are in
	 * units of screen width, centred on the screen, with Y pointing up. Example: a 720x1280 screen
	 * at ratio 0.5 and a 200x100 element at (0.5, -0.25) give x=360+260=620 and y=180+590=770, so
	 * the element is drawn into (310, 385, 410, 435) on a 360x640 bitmap.
	 */
	public Bitmap getSnapShot( float ratio ) {

		Rect src = new Rect( );
		Rect dest = new Rect( );

		Bitmap bitmap;
		Canvas canvas;
		
		int width = RUtils.getScreenWidthAvailable( mReginaLauncher );
		int height = RUtils.getScreenHeightAvailable( mReginaLauncher );
		
		int scaledWidth = (int) (width * ratio);
		int scaledHeight = (int) (height * ratio);
		
		bitmap = Bitmap.createBitmap( scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
		
		canvas = new Canvas(bitmap);
		
		Element element;
		int cnt = mElementArrList.size( );

		for( int i = 0; i < cnt ; i++ ) {

			element = mElementArrList.get(i);
			Bitmap elementBmp = element.getSnapShot( );
			
			if( elementBmp != null ) {
				int elementWidth = elementBmp.getWidth( );
				int elementHeight = elementBmp.getHeight( );
				
				float x = width * element.getX( ) + ( width - elementWidth ) / 2f;
				float y = (-1 * width ) * element.getY( ) + ( height - elementHeight ) / 2f;

				src.set(0, 0, elementWidth, elementHeight);
				
				// Adding 0.5 before the int cast rounds non-negative coordinates to the nearest
				// pixel.
				dest.set( (int) ( x * ratio + 0.5f ), (int) ( y * ratio + 0.5f ), (int) ( ( x + elementWidth ) * ratio + 0.5f), (int) ( ( y + elementHeight ) * ratio + 0.5f) );
				
				canvas.drawBitmap(elementBmp, src, dest, null);
				
				// Widget snapshots are kept and their panel is updated. Every other element's
				// snapshot is recycled right after it is drawn, so it cannot be drawn again.
				if( element instanceof ElementAndroidWidget )
					((ElementAndroidWidget)element).updatePanel();
				else
					elementBmp.recycle( );
			} else {
				RLog.d( TAG, "Element Bitmap is null", ELEMENT_BITMAP );
			}

		}

		return bitmap;
	}
	
	/**
	 * Skips elements that are already animation objects and the excepted element (null excepts
	 * none). Android widgets are always converted; other elements are converted only when
	 * immediately is true.
	 */
	public void convertToAnimationObjects( boolean immediately, Element exception ) {
		
		for( Element e : mElementArrList ) {
			if( e.isAnimationObject( ) )
				continue;
			if( e != exception )
				if( (e instanceof ElementAndroidWidget) || immediately )
					e.switchToAnimationObject( );
		}
	}
	
	public void convertToAnimationObjects( boolean immediately ) {
		convertToAnimationObjects( immediately, null );
	}
	
	/**
	 * Mirror of convertToAnimationObjects: only elements that are animation objects are switched
	 * back, following the same widget and immediately rule.
	 */
	public void convertToElementObjects( boolean immediately, Element exception ) {
		for( Element e : mElementArrList ) {
			if( !e.isAnimationObject( ) )
				continue;
			if( e != exception )
				if( (e instanceof ElementAndroidWidget) || immediately )
					e.switchToElementObject( );
		}
	}
	
	public void convertToElementObjects( boolean immediately ) {
		convertToElementObjects( immediately, null );
	}
	
	/**
	 * Does nothing while the launcher is loading elements, and mRequestUpdate stays set. Otherwise
	 * it resets face 0 of the element panel's image and clears the flag.
	 */
	public void updateThumb( float coef ) {
		
		if( !mReginaLauncher.isElementLoading( ) ) {
			RLog.d( TAG, "updateThumb called : " + getItemIndex( ), RLog.isDebugging );
			mElementPanel.setImageResource( 0, null, null );
			mRequestUpdate = false;
		}
	}
	
	public int getUID() {
		return getReservedParam(0);
	}
	
	/**
	 * enable=true passes false to handleTextureMemory, and enable=false passes true. This applies
	 * to the background panel and to every element object that is a TFModel or TFHolder.
	 */
	public void cacheTexture( boolean enable ) {
		mBackgroundPanel.handleTextureMemory(0, !enable);
		for( Element e : mElementArrList ) {
			TFObject o = e.getObject();
			if( o instanceof TFModel )
				((TFModel)o).handleTextureMemory(!enable);
			else if( o instanceof TFHolder )
				((TFHolder)o).handleTextureMemory(!enable);
		}
	}
	
	@Override
	public void setVisibility(boolean visibility) {
		super.setVisibility(visibility);
	}
}
