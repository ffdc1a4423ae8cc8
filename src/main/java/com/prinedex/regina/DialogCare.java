/*
 * Builds and tracks the launcher's modal dialogs, each keyed by an integer type constant. They
 * cover an add/edit panel with two tabs, pickers for widgets, wallpaper source, home screen and
 * companion apps, row-count and clock settings, an install notice, a progress spinner and a
 * workspace rename box. The owning ReginaLauncher opens a dialog through popDialog, and
 * createDialog builds the instance for a type and records it in a SparseArray so that
 * closeCurrentDialog and the private dismissDialog can find it again. Each pick handler closes its
 * dialog and then writes the choice to ReginaPref, the launcher or a clock widget, or starts
 * another activity. A package broadcast receiver, registered and unregistered by the launcher,
 * refreshes the app list shown by the appointment and clock app pickers.
 */
package com.prinedex.regina;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinedex.regina.widgets.ReginaWidgetID;
import com.prinedex.regina.widgets.appointment.AppointmentWidget;
import com.prinedex.regina.widgets.clock.ClockWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the view references of the most recently built add/edit dialog, so changeDialogType,
 * selectAddEditDialogType and adjustAddEditDialog always act on that instance and not on any
 * earlier one.
 */
public class DialogCare {
    private static final String TAG = "DialogCare";
    private static final boolean LOG_FLAG = false;
    
    public static final int DIALOG_TYPE_ADD 					= 1;
    public static final int DIALOG_TYPE_EDIT 					= 2;
    public static final int DIALOG_TYPE_PICK_WIDGET 			= 3;
    public static final int DIALOG_TYPE_WALL_PAPER 				= 4;
    public static final int DIALOG_TYPE_SELECT_RG_WIDGET_APPT_APP = 5;
    public static final int DIALOG_TYPE_SELECT_RG_WIDGET_ROW 	= 6;
    public static final int DIALOG_TYPE_SELECT_RG_WIDGET_ROW_HAS_PAGE 	= 7;
    public static final int DIALOG_TYPE_PICK_LAUNCHER			= 8;
    public static final int DIALOG_TYPE_INSTALL_TASK			= 9;
    public static final int DIALOG_TYPE_PROGRESS 				= 10;
    public static final int DIALOG_TYPE_EDIT_WORKSPACE_NAME     = 11;
    public static final int DIALOG_TYPE_SELECT_TEMP_UNIT 		= 12;
    public static final int DIALOG_TYPE_SELECT_HOUR_MODE 		= 13;
    public static final int DIALOG_TYPE_SELECT_CLOCK_WIDGET_APP = 14;
    public static final int DIALOG_TYPE_SELECT_WEATHER_UPDATE_PERIOD = 15;
    
    /**
     * Used only as the initial capacity of mDialogArray; a SparseArray grows as entries are put,
     * so types numbered above this value are still stored.
     */
    public static final int DIALOG_TYPE_MAX_NUM = DIALOG_TYPE_EDIT_WORKSPACE_NAME;
    
    /**
     * These are row positions in WallPaperItemAdapter, and the wallpaper click handler switches on
     * them: position 0 starts the gallery crop and position 1 the theme selector.
     */
    public static final int DIALOG_GALLERY_BASIC 	= 0;
    public static final int DIALOG_GALLERY_THEME 	= 1;
    
    /**
     * Remembers the tab the user last tapped so selectAddEditDialogType can restore it; only the
     * two tab listeners set it, each after it has switched the layouts.
     */
    private boolean 			mIsEditTabSelected;
    /**
     * Written by popDialog and used by closeCurrentDialog as the key into mDialogArray.
     */
    private int 				mCurrentDialogType;
    private ReginaLauncher mReginaLauncher;
    private LayoutInflater 		mLayoutInflater;
    /**
     * Dialogs built by createDialog, keyed by dialog type; an entry leaves the array when it is
     * closed through dismissDialog or closeCurrentDialog.
     */
    private SparseArray<Dialog> mDialogArray;
    
    private PackageBroadcastReceiver mPackageBroadcastReceiver;
    private IntentFilter			 mPackageIntentFilter;
    
    /**
     * One adapter instance is shared by the appointment-app and clock-app pickers, and the package
     * receiver notifies it when installed packages change.
     */
    private ApptAppAdapter		mApptAppAdapter;
    
    private ResourceCare 		mResCare;
    
    /**
     * These views are assigned only when createDialog builds an ADD or EDIT dialog and stay null
     * until then; changeDialogType and adjustAddEditDialog dereference them without checks.
     */
    private LinearLayout 		mAddEditMainLayout;
    private View 				mAddTabView;
    private View 				mEditTabView;
    private LinearLayout 		mAddTabLayout;
    private LinearLayout 		mEditTabLayout;
    
    private Button 				mAddReginaWidgetBtn;
    private Button 				mAddAndroidWidgetBtn;
    private Button				mAddShortcutBtn;
    private Button 				mAddFolderBtn;
    private Button 				mEditWallpaperBtn;
    private Button 				mEditNameBtn;
    
    /**
     * Current row count. Each row-number adapter copies it when it is built, to mark the matching
     * entry in red, so setRGWidgetRowCount has to run before a row dialog is created.
     */
    int 						mRowNum;
    
    public DialogCare(ReginaLauncher reginaLauncher) {
        mReginaLauncher = reginaLauncher;
        mLayoutInflater = LayoutInflater.from(reginaLauncher);
        mResCare = ResourceCare.getResourceCare(reginaLauncher);
        // The adapter is created here, before any receiver exists, so PackageBroadcastReceiver
        // always has an adapter to notify.
        mDialogArray = new SparseArray<Dialog>(DIALOG_TYPE_MAX_NUM);
        mApptAppAdapter = new ApptAppAdapter();
    }
    
    /**
     * Registers one receiver object twice: once for package added, removed, changed and replaced
     * broadcasts, and once for the external-storage availability broadcasts.
     */
    public void registBroadcastReceiver() {
        mPackageBroadcastReceiver = new PackageBroadcastReceiver();
        mPackageIntentFilter = new IntentFilter();
        mPackageIntentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        mPackageIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        mPackageIntentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        mPackageIntentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a data URI with the package scheme, so the filter must declare
        // that scheme for the four actions above to match.
        mPackageIntentFilter.addDataScheme("package");
        mReginaLauncher.registerReceiver(mPackageBroadcastReceiver, mPackageIntentFilter);
        
        // package intent filter for apps on external storage
        IntentFilter extPackageIntentFilter = new IntentFilter();
        extPackageIntentFilter.addDataScheme("package");
		extPackageIntentFilter.addAction("android.intent.action.EXTERNAL_APPLICATIONS_AVAILABLE");
		extPackageIntentFilter.addAction("android.intent.action.EXTERNAL_APPLICATIONS_UNAVAILABLE");
        // The same receiver instance is used here, so the single unregisterReceiver call in
        // unregistBroadcastReceiver removes both registrations at once.
        mReginaLauncher.registerReceiver(mPackageBroadcastReceiver, extPackageIntentFilter);
    }
    
    /**
     * Clears the field after unregistering so a second call does nothing; Android throws
     * IllegalArgumentException when asked to unregister a receiver that is not registered.
     */
    public void unregistBroadcastReceiver() {
    	if (mPackageBroadcastReceiver != null) {
    		mReginaLauncher.unregisterReceiver(mPackageBroadcastReceiver);
    		mPackageBroadcastReceiver = null;
    	}
    }
    
    /**
     * Returns null before registBroadcastReceiver has run and after unregistBroadcastReceiver.
     */
    public BroadcastReceiver getPackageBroadcastReceiver() {
        return mPackageBroadcastReceiver;
    }
    
    public void setRGWidgetRowCount(int rowCount) {
    	mRowNum = rowCount;
    }
    
    /**
     * Every matched broadcast only notifies the app adapter. Because ApptAppAdapter reloads its
     * list in getCount, an open picker shows the current set of apps on its next refresh.
     */
    private class PackageBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(mApptAppAdapter != null) {
                mApptAppAdapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Looks up the dialog stored under the type last passed to popDialog and closes it only when
     * it is showing. A hidden dialog, or no stored entry, leaves the array unchanged.
     */
    public void closeCurrentDialog() {
        if (mDialogArray != null && mDialogArray.size() > 0) {
            Dialog dlg = mDialogArray.get(mCurrentDialogType);
            if (dlg != null && dlg.isShowing()) {
                dlg.dismiss();
                // The entry is removed after dismissing so that a later lookup under this type
                // does not return the closed dialog.
                mDialogArray.remove(mCurrentDialogType);
            }
        }
    }
    
    public void popDialog(int type) {
        // The type is recorded before showDialog so closeCurrentDialog targets this dialog.
        // Activity.showDialog creates a dialog for an id only once and reuses it until
        // removeDialog drops it.
        mCurrentDialogType = type;
        mReginaLauncher.showDialog(type);
    }
    
    /**
     * Builds a new dialog for the given type, stores it in mDialogArray and returns it; a type
     * matching no case falls through the switch and returns null. Each dialog's handlers close
     * their own dialog through dismissDialog before they act.
     */
    public Dialog createDialog(int type) {
        Dialog dlg = null;
        
        switch (type) {
        case DIALOG_TYPE_ADD:
        case DIALOG_TYPE_EDIT:
            // ADD and EDIT share one layout and one dialog; the type only decides which tab is
            // visible at first.
            dlg =  new Dialog( mReginaLauncher, R.style.DialogStyle );
            
            View mainView = mLayoutInflater.inflate(  R.layout.dialog_add_edit, null );
            mAddEditMainLayout   = (LinearLayout) mainView.findViewById( R.id.dialog_add_edit_main );
            mAddTabView          = mainView.findViewById( R.id.dialog_add_tab );
            mEditTabView         = mainView.findViewById( R.id.dialog_edit_tab );
            mAddTabLayout        = (LinearLayout) mainView.findViewById( R.id.addTabLayout );
            mEditTabLayout       = (LinearLayout) mainView.findViewById( R.id.editTabLayout );
            
            mAddReginaWidgetBtn   = (Button) mainView.findViewById( R.id.add_regina_widget_btn );
            mAddAndroidWidgetBtn  = (Button) mainView.findViewById( R.id.add_android_widget_btn );
            mAddShortcutBtn		  = (Button) mainView.findViewById( R.id.add_shortcut_btn );
            mAddFolderBtn         = (Button) mainView.findViewById( R.id.add_folder_btn );
            mEditWallpaperBtn     = (Button) mainView.findViewById( R.id.edit_wallpaper_btn );
            mEditNameBtn          = (Button) mainView.findViewById( R.id.edit_name_btn );
            
            // Visibility is set before adjustAddEditDialog because that method reads the
            // visibility to choose the background and the tab heights.
            mAddTabView.setOnClickListener( new View.OnClickListener() {
                public void onClick( View v ) {
                	RLog.d(TAG, "Add Tab was clicked !!!" );
                    mAddTabLayout.setVisibility( View.VISIBLE );
                    mEditTabLayout.setVisibility( View.INVISIBLE );
                    adjustAddEditDialog();
                    mIsEditTabSelected = false;
                }
            } );
            
            mEditTabView.setOnClickListener( new View.OnClickListener() {
                public void onClick( View v ) {
                	RLog.d(TAG,  "Edit Tab was clicked !!!" );
                    mAddTabLayout.setVisibility( View.INVISIBLE );
                    mEditTabLayout.setVisibility( View.VISIBLE );
                    adjustAddEditDialog();
                    mIsEditTabSelected = true;
                }
            } );
            
            // The add and edit buttons dismiss under the ADD key because that is the key this
            // dialog is stored under for both types. Element adding is flagged before each picker
            // starts.
            mAddReginaWidgetBtn.setOnClickListener( new View.OnClickListener() {
                public void onClick( View v ) {
                    dismissDialog(DIALOG_TYPE_ADD);
                    mReginaLauncher.setElementAdding(true);
                    mReginaLauncher.executePickWidget();
                }
            } );
            
            mAddAndroidWidgetBtn.setOnClickListener( new View.OnClickListener() {
                public void onClick( View v ) {
                    dismissDialog(DIALOG_TYPE_ADD);
                    mReginaLauncher.setElementAdding(true);
                    mReginaLauncher.requestAppWidgetPick();
                }
            } );
            
            
            mAddShortcutBtn.setOnClickListener( new View.OnClickListener() {
                public void onClick( View v ) {
                    dismissDialog(DIALOG_TYPE_ADD);
                    mReginaLauncher.setElementAdding(true);
                    mReginaLauncher.executePickShortcut();
                }
            } );
            
            // Unlike the other buttons, this one leaves the dialog open; it shows a toast and
            // prints the world state.
            mAddFolderBtn.setOnClickListener( new View.OnClickListener() {
                public void onClick( View v ) {
                    RUtils.showToast(mReginaLauncher, mResCare.getString(R.string.folder_message));
                    mReginaLauncher.getWorld().printWorldState(true);
                }
            } );
            
            mEditWallpaperBtn.setOnClickListener( new View.OnClickListener() {
                public void onClick( View v ) {
                    dismissDialog(DIALOG_TYPE_ADD);
                    mReginaLauncher.showSelectDialog( DIALOG_TYPE_WALL_PAPER );
                }
            } );
            
            mEditNameBtn.setOnClickListener( new View.OnClickListener() {
                public void onClick( View v ) {
                    dismissDialog(DIALOG_TYPE_ADD);
                    mReginaLauncher.showSelectDialog( DIALOG_TYPE_EDIT_WORKSPACE_NAME );
                }
            } );
            
            // This must come after the views above are looked up, since changeDialogType
            // dereferences the tab layouts and tab views.
            changeDialogType( type );
            dlg.setContentView( mainView );
            
            // Stored under DIALOG_TYPE_ADD whichever of the two types was requested, matching the
            // dismiss calls in the button handlers.
            mDialogArray.put(DIALOG_TYPE_ADD, dlg);
            break;
            
        case DIALOG_TYPE_PICK_WIDGET:
            dlg = new AlertDialog.Builder(mReginaLauncher)
            .setTitle(R.string.pw_title)
            .setAdapter(new PickWidgetAdapter(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	dismissDialog(DIALOG_TYPE_PICK_WIDGET);
                    // The clicked position goes unchanged into ReginaWidgetID, so the order of
                    // PickWidgetAdapter's arrays decides what each row adds.
                    mReginaLauncher.executeAddReginaWidget(new ReginaWidgetID(which));
                }
            })
            .create();
            
            mDialogArray.put(DIALOG_TYPE_PICK_WIDGET, dlg);
            break;
            
        case DIALOG_TYPE_WALL_PAPER:
            dlg = new AlertDialog.Builder(mReginaLauncher)
            .setTitle(R.string.dialog_title_wall_paper)
            .setAdapter(new WallPaperItemAdapter(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	dismissDialog(DIALOG_TYPE_WALL_PAPER);
                    
                    switch (which) {
                    case DIALOG_GALLERY_BASIC:
                        // Requests an image with cropping. Output size and aspect ratio both use
                        // the screen width and the available height, so the crop keeps the
                        // screen's shape; for example, 1080 by 1776 gives an aspect of 1080:1776.
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
                        intent.setType("image/*");
                        intent.putExtra("crop", "true");
                        
                        int width = mReginaLauncher.getResources().getDisplayMetrics().widthPixels;
                        int height = RUtils.getScreenHeightAvailable(mReginaLauncher);
                        intent.putExtra("outputX", width);
                        intent.putExtra("outputY", height);
                        intent.putExtra("aspectX", width);
                        intent.putExtra("aspectY", height);
                        intent.putExtra("scale", true);
                        intent.putExtra("noFaceDetection", true);
                        
                        // The extras ask the crop step not to set the wallpaper itself and not to
                        // return the image data inside the result intent; the result comes back
                        // under REQUEST_CROP_WALLPAPER.
                        intent.putExtra("setWallpaper", false);
                        intent.putExtra("return-data", false);
                        
                        mReginaLauncher.setElementAdding(true);
                        mReginaLauncher.startActivityForResult(intent, ReginaLauncher.REQUEST_CROP_WALLPAPER);
                        break;
                        
                    case DIALOG_GALLERY_THEME:
                        // The current workspace index is saved and committed before the theme
                        // selector starts, so the preference already holds it when that activity
                        // runs.
                        mReginaLauncher.getReginaPref().setThemeWallpaperWorkspaceIndex(mReginaLauncher.getElementLocator().getCurrentWorkspaceIndex());
                        mReginaLauncher.getReginaPref().commitPref();
                        intent = new Intent().setClass(mReginaLauncher, ReginaThemeSelector.class);
                        mReginaLauncher.startActivitySafely(intent);
                        break;
                    }
                }
            })
            .create();
            
            mDialogArray.put(DIALOG_TYPE_WALL_PAPER, dlg);
            break;
            
        case DIALOG_TYPE_SELECT_RG_WIDGET_ROW:
            // Drops any dialog the activity still manages for this id, so that the row list here
            // is built again from the current mRowNum and screen height.
            mReginaLauncher.removeDialog(DIALOG_TYPE_SELECT_RG_WIDGET_ROW);
            final RGWRowNumAdapter noPageAdapter = new RGWRowNumAdapter(mRowNum);
            dlg = new AlertDialog.Builder(mReginaLauncher)
            .setIcon(R.drawable.add_icon_widget_72x72)
            .setTitle(R.string.rg_widget_row_setting)
            .setAdapter(noPageAdapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // values maps a row position to a row count. The values run from 1 upward, so
                    // position 0 selects one row and position 2 selects three.
                    int[] values = noPageAdapter.getRowNumArr();
                    mReginaLauncher.setRGWidgetPrefRowNum(values[which]);
                    dismissDialog(DIALOG_TYPE_SELECT_RG_WIDGET_ROW);
                }
            })
            .setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back closes through dismissDialog so the array entry is removed as well;
                    // returning false lets the dialog's default back handling still run.
                    if (keyCode == KeyEvent.KEYCODE_BACK) dismissDialog(DIALOG_TYPE_SELECT_RG_WIDGET_ROW);
                    return false;
                }
            })
            .create();
            
            mDialogArray.put(DIALOG_TYPE_SELECT_RG_WIDGET_ROW, dlg);
            break;
            
        case DIALOG_TYPE_SELECT_RG_WIDGET_APPT_APP:
        case DIALOG_TYPE_SELECT_CLOCK_WIDGET_APP:
            // Both app-picker types share mApptAppAdapter and this listener; only the title and
            // the preference written differ.
            dlg = new AlertDialog.Builder(mReginaLauncher)
            .setTitle(type == DIALOG_TYPE_SELECT_CLOCK_WIDGET_APP ? R.string.dialog_title_clock_app : R.string.dialog_title_appt_app)
            .setAdapter(mApptAppAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // type is the createDialog parameter captured by the listener, so it closes
                    // the same key this dialog is stored under below.
                    dismissDialog(type);
                    // The adapter reloads its list on getCount, so which indexes the list shown.
                    ActivityInfo app = mApptAppAdapter.mRunningAppList.get(which).activityInfo;
                    // The clock choice is saved as one ComponentName and the appointment choice as
                    // separate package and class strings; the single commitPref below persists
                    // either one.
                    if (type == DIALOG_TYPE_SELECT_CLOCK_WIDGET_APP) {
                        mReginaLauncher.getReginaPref().setClockWidgetApp(new ComponentName(app.packageName, app.name));
                    } else {
                        mReginaLauncher.getReginaPref().setReginaWidgetApptPackageName(app.packageName);
                        mReginaLauncher.getReginaPref().setReginaWidgetApptClassName(app.name);
                    }
                    mReginaLauncher.getReginaPref().commitPref();
                    // The appointment widget builds its row taps when it draws, so redraw it.
                    for (Element e : mReginaLauncher.getElementLocator().getCurrentWorkspace().getElementList()) {
                        if (e instanceof AppointmentWidget) {
                            ((AppointmentWidget) e).update();
                        }
                    }
                }
            })
            .create();
            
            mDialogArray.put(type, dlg);
            break;
            
        case DIALOG_TYPE_SELECT_RG_WIDGET_ROW_HAS_PAGE:
            // Built the same way as the ROW case, but without removeDialog first and stored under
            // its own key.
            final RGWRowNumAdapter pageAdapter = new RGWRowNumAdapter(mRowNum);
            dlg = new AlertDialog.Builder(mReginaLauncher)
            .setIcon(R.drawable.add_icon_widget_72x72)
            .setTitle(R.string.rg_widget_row_setting)
            .setAdapter(pageAdapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    int[] values = pageAdapter.getRowNumArr();
                    mReginaLauncher.setRGWidgetPrefRowNum(values[which]);
                    dismissDialog(DIALOG_TYPE_SELECT_RG_WIDGET_ROW_HAS_PAGE);
                }
            })
            .setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) dismissDialog(DIALOG_TYPE_SELECT_RG_WIDGET_ROW_HAS_PAGE);
                    return false;
                }
            })
            .create();
            
            mDialogArray.put(DIALOG_TYPE_SELECT_RG_WIDGET_ROW_HAS_PAGE, dlg);
            break;
            
        case DIALOG_TYPE_PICK_LAUNCHER:
            // Queries every activity that handles ACTION_MAIN with CATEGORY_HOME. The same list
            // feeds the adapter, so which indexes both the adapter and apps.
            Intent launcherIntent = new Intent( Intent.ACTION_MAIN , null );
            launcherIntent.addCategory( Intent.CATEGORY_HOME );
            final List<ResolveInfo> apps = mReginaLauncher.getPackageManager().queryIntentActivities( launcherIntent, 0 );
            dlg = new AlertDialog.Builder(mReginaLauncher).setCustomTitle(createPickLauncherTitleView())
            .setAdapter(new PickLauncherAdapter(apps), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissDialog(DIALOG_TYPE_PICK_LAUNCHER);
                    ResolveInfo info = apps.get(which);
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    ComponentName componentName = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
                    intent.setComponent(componentName);
                    // NEW_TASK together with RESET_TASK_IF_NEEDED starts the chosen home activity
                    // in its own task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    // When the chosen component is the one that started this activity, the
                    // initialization status is set to 1 and the restart-by-restore flag is set,
                    // and both are committed before the activity starts.
                    if (mReginaLauncher.getIntent().getComponent().equals(componentName)) {
                        mReginaLauncher.getReginaPref().setInitializationStatus(1);
                        mReginaLauncher.getReginaPref().setRestartByRestore(true);
                        mReginaLauncher.getReginaPref().commitPref();
                    }
                    mReginaLauncher.startActivity(intent);
                }
            })
            .create();
            
            mDialogArray.put(DIALOG_TYPE_PICK_LAUNCHER, dlg);
            break;
            
        case DIALOG_TYPE_INSTALL_TASK:
            dlg = new AlertDialog.Builder(mReginaLauncher)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(R.string.dialog_title_rgwidget_install_todo_title)
            .setMessage(R.string.dialog_title_rgwidget_install_todo_message)
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dismissDialog(DIALOG_TYPE_INSTALL_TASK);
                }
            }).create();
            
            mDialogArray.put(DIALOG_TYPE_INSTALL_TASK, dlg);
            break;
            
        case DIALOG_TYPE_PROGRESS:
        	// Indeterminate and not cancelable, so the back key does not close it; code has to
        	// close it, for example through closeCurrentDialog or dismissDialog.
        	ProgressDialog progressDialog = new ProgressDialog(mReginaLauncher);
            progressDialog.setTitle(R.string.initialization_title);
            progressDialog.setMessage(mResCare.getString(R.string.initialization_desc));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            mDialogArray.put(DIALOG_TYPE_PROGRESS, progressDialog);
            dlg = progressDialog;
            break;
            
        case DIALOG_TYPE_EDIT_WORKSPACE_NAME:
            final View textEntryView = LayoutInflater.from(mReginaLauncher).inflate(R.layout.dialog_edit_ws_name, null);
            final EditText etName = (EditText)textEntryView.findViewById(R.id.et_wsname);
            
            // Secret mode and the workspace UID are captured when the dialog is built. The OK
            // handler saves under these values, so the name goes to the workspace that was current
            // at creation time.
            final boolean bSecret = (mReginaLauncher.getWorkspaceMode() == ElementLocator.MODE_SECRET);
            final int uid = mReginaLauncher.getElementLocator().getCurrentWorkspaceUID();
            
            String wsName = mReginaLauncher.getReginaPref().getWorkspaceNameByUID(uid, bSecret);
            // Prefills the stored name; when there is none, the field starts empty.
            if (wsName != null) etName.setText(wsName);
            dlg = new AlertDialog.Builder(mReginaLauncher)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(R.string.dialog_title_edit_wsname)
            .setView(textEntryView)
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Removing the ADD dialog from the activity makes the next showDialog for that
                	// id build a fresh add/edit dialog.
                	mReginaLauncher.removeDialog(DIALOG_TYPE_ADD);
                    // Blank or whitespace-only input is not saved and skips the dismiss call. Text
                    // that is not blank is stored untrimmed, so "  Home " keeps its spaces.
                    if ( etName.getText().toString().trim().length() > 0 ) {
                        mReginaLauncher.getReginaPref().setWorkspaceName(uid, etName.getText().toString(), bSecret);
                        dismissDialog(DIALOG_TYPE_EDIT_WORKSPACE_NAME);
                    }
                }
            })
            .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dismissDialog(DIALOG_TYPE_EDIT_WORKSPACE_NAME);
                }
            })
            .setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Returning true consumes the key before the text field sees it. Enter is
                    // swallowed so no newline is typed into the name, Search closes and is
                    // consumed, and Back closes but returns false so default handling continues.
                    boolean bReturn = false;
                    switch ( keyCode ) {
                    case KeyEvent.KEYCODE_BACK:
                        dismissDialog(DIALOG_TYPE_EDIT_WORKSPACE_NAME);
                        break;
                    case KeyEvent.KEYCODE_ENTER:
                        bReturn = true;
                        break;
                    case KeyEvent.KEYCODE_SEARCH:
                        dismissDialog(DIALOG_TYPE_EDIT_WORKSPACE_NAME);
                        bReturn = true;
                        break;
                    default:
                        break;
                    }
                    return bReturn;
                }
            }).create();
            
            mDialogArray.put(DIALOG_TYPE_EDIT_WORKSPACE_NAME, dlg);
            break;

        case DIALOG_TYPE_SELECT_TEMP_UNIT: {
	        // The clock widget is looked up once, when the dialog is built, and the listener keeps
	        // that reference. With no widget, index 0 is preselected.
	        ClockWidget widget = mReginaLauncher.getSettedClockWidget();
	        int tempUnitSelected = 0;
	        if (widget != null) {
	        	tempUnitSelected = widget.getTempUnit();
	        }
	        
	        // The item index is the value passed to setTempUnit, 0 for Fahrenheit and 1 for
	        // Celsius, and getTempUnit must return the same index for the preselection to match.
	        String[] items = { "Fahrenheit", "Celsius" };
	        dlg = new AlertDialog.Builder(mReginaLauncher)
	        .setTitle("Choose temperature unit")
	        .setIcon(R.drawable.add_icon_widget_72x72)
	        .setSingleChoiceItems(items, tempUnitSelected, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (widget != null) {
						widget.setTempUnit(which);
					}
					dismissDialog(DIALOG_TYPE_SELECT_TEMP_UNIT);
				}
			}).create();
	        
	        mDialogArray.put(DIALOG_TYPE_SELECT_TEMP_UNIT, dlg);
	        break;
        }
        
        case DIALOG_TYPE_SELECT_HOUR_MODE: {
	        ClockWidget widget = mReginaLauncher.getSettedClockWidget();
	        // With no widget, index 1, the 24-hour entry, is preselected; otherwise getHourMode
	        // true maps to index 1 and false to index 0.
	        int hourModeSelected = 1;
	        if (widget != null) {
	        	hourModeSelected = widget.getHourMode() ? 1 : 0;
	        }
	        
	        String[] items = { "12 Hour mode", "24 Hour mode" }; 
	        dlg = new AlertDialog.Builder(mReginaLauncher)
	        .setTitle("Choose hour mode")
	        .setIcon(R.drawable.add_icon_widget_72x72)
	        .setSingleChoiceItems(items, hourModeSelected, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Index 1 gives true and index 0 gives false, the same mapping used for the
					// preselection above.
					boolean hourMode = (which != 0);
					if (widget != null) {
						widget.setHourMode(hourMode);
					}
					dismissDialog(DIALOG_TYPE_SELECT_HOUR_MODE);
				}
			}).create();
	        
	        mDialogArray.put(DIALOG_TYPE_SELECT_HOUR_MODE, dlg);
	        break;
        }
        
        case DIALOG_TYPE_SELECT_WEATHER_UPDATE_PERIOD: {
	        ClockWidget widget = mReginaLauncher.getSettedClockWidget();
	        // Falls back to index 1 when the current period is not among ClockWidget's values and
	        // the lookup returns a negative index.
	        int periodIndexSelected = 1;
	        long updatePeriod = mReginaLauncher.getWeatherUpdatePeriod();
	        int updatePeriodIndex = ClockWidget.getIndexOfPeriodValue(updatePeriod);
	        if (updatePeriodIndex >= 0) {
	        	periodIndexSelected = updatePeriodIndex;
	        }
	        
	        dlg = new AlertDialog.Builder(mReginaLauncher)
	        .setTitle("Choose Update Period")
	        .setIcon(R.drawable.add_icon_widget_72x72)
	        .setSingleChoiceItems(ClockWidget.UPDATE_PREIOD_STRINGS, periodIndexSelected, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// -1 marks a position with no matching value, which happens when there are
					// more strings than values; nothing is saved, but the dialog still closes.
					long period = -1;
					if (which < ClockWidget.UPDATE_PERIOD_VALUES.length) {
						period = ClockWidget.UPDATE_PERIOD_VALUES[which];
					}
					if (period >= 0) {
						// Writes only when the period actually changes: the launcher field, the
						// committed preference and the widget. Picking the current entry only
						// closes the dialog.
						if (mReginaLauncher.getWeatherUpdatePeriod() != period) {
							mReginaLauncher.setWeatherUpdatePeriod(period);
							mReginaLauncher.getReginaPref().setUpdatePeriod(period);
							mReginaLauncher.getReginaPref().commitPref();
							
							if (widget != null) {
								widget.setUpdatePeriod(period);
							}
						}
					}
					dismissDialog(DIALOG_TYPE_SELECT_WEATHER_UPDATE_PERIOD);
				}
			}).create();
	        
	        mDialogArray.put(DIALOG_TYPE_SELECT_WEATHER_UPDATE_PERIOD, dlg);        
	        break;
        }
        }
        
        return dlg;
    }
    
    /**
     * Shows one tab layout and hides the other with INVISIBLE, which keeps its space in the
     * layout. Types other than ADD and EDIT are ignored, and the views from createDialog must
     * already exist.
     */
    public void changeDialogType(int type) {
        switch (type) {
        case DIALOG_TYPE_ADD:
            mAddTabLayout.setVisibility( View.VISIBLE );
            mEditTabLayout.setVisibility( View.INVISIBLE );
            adjustAddEditDialog();
            break;
        case DIALOG_TYPE_EDIT:
            mAddTabLayout.setVisibility( View.INVISIBLE );
            mEditTabLayout.setVisibility( View.VISIBLE );
            adjustAddEditDialog();
            break;
        default:
            break;
        }
    }
    
    /**
     * Reapplies the tab the user last chose. Before any tab tap the flag is false, so the add tab
     * is shown.
     */
    public void selectAddEditDialogType() {
        if (mIsEditTabSelected) {
            changeDialogType(DialogCare.DIALOG_TYPE_EDIT);
        } else {
            changeDialogType(DialogCare.DIALOG_TYPE_ADD);
        }
    }
    
    /**
     * The visible tab's header gets the big height and the other header the small one, both at the
     * same width, and the main background switches to match. If neither layout is visible, nothing
     * changes.
     */
    private void adjustAddEditDialog(){
        if( mAddTabLayout.getVisibility() == View.VISIBLE ) {
            mAddEditMainLayout.setBackgroundResource(R.drawable.add_bg);
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                    mResCare.getDimensionI(R.dimen.ae_dialog_tab_width),
                    mResCare.getDimensionI(R.dimen.ae_dialog_add_tab_height_big) );
            mAddTabView.setLayoutParams( ll );
            
            LinearLayout.LayoutParams ll1 = new LinearLayout.LayoutParams(
                    mResCare.getDimensionI(R.dimen.ae_dialog_tab_width),
                    mResCare.getDimensionI(R.dimen.ae_dialog_edit_tab_height_small) );
            mEditTabView.setLayoutParams( ll1 );
        } else if( mEditTabLayout.getVisibility() == View.VISIBLE ) {
            mAddEditMainLayout.setBackgroundResource(R.drawable.edit_bg);
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                    mResCare.getDimensionI(R.dimen.ae_dialog_tab_width),
                    mResCare.getDimensionI(R.dimen.ae_dialog_add_tab_height_small));
            mAddTabView.setLayoutParams( ll );
            
            LinearLayout.LayoutParams ll1 = new LinearLayout.LayoutParams(
                    mResCare.getDimensionI(R.dimen.ae_dialog_tab_width),
                    mResCare.getDimensionI(R.dimen.ae_dialog_edit_tab_height_big) );
            mEditTabView.setLayoutParams( ll1 );
        }
    }
    
    /*
     * Adapter listing the main applications
     */
    private class ApptAppAdapter extends BaseAdapter {
        ReginaAppFilter     mAppFilter;
        PackageManager      mPkgMgr;
        List<ResolveInfo>   mRunningAppList;
        
        public ApptAppAdapter() {
            
            mAppFilter = new ReginaAppFilter(mReginaLauncher);
            mPkgMgr = mReginaLauncher.getPackageManager();
        }
        
        @Override
        public int getCount() {
            /* get cnt of installed apps from AppFilter */
            mRunningAppList = mAppFilter.getMainAppList(true);
            return mRunningAppList.size();
        }
        
        @Override
        public Object getItem(int position) {
            return null;
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A recycled row is reused as it is, and a new row is inflated only when there is none
            // to reuse.
            if( row == null ){
                row = mReginaLauncher.getLayoutInflater().inflate(
                        R.layout.dialog_select_rg_widget_appt_app, null );
            }
            ResolveInfo resolveInfo = mRunningAppList.get(position);
            Bitmap appIcon = RUtils.createIconThumbnail(mReginaLauncher, resolveInfo.loadIcon(mPkgMgr));
            String appName = resolveInfo.loadLabel(mPkgMgr).toString();
            
            LinearLayout lAppInfo = (LinearLayout)row.findViewById(R.id.lLayoutApptAppListRow);
            // The row layout is tagged with strings built from the position, for example "PKG:3"
            // and "CLS:3" for the fourth row.
            HashMap<String, String> tagMap = new HashMap<String, String>();
            tagMap.put("pkg", "PKG:"+String.valueOf(position));
            tagMap.put("cls", "CLS:"+String.valueOf(position));
            lAppInfo.setTag(tagMap);
            
            ImageView iv = (ImageView)row.findViewById(R.id.ivAppIcon);
            // When no thumbnail can be made, the app's own R.drawable.icon is shown instead.
            if (appIcon != null) {
                iv.setImageBitmap(appIcon);
            } else {
                iv.setImageResource( R.drawable.icon );
            }
            
            TextView tv = (TextView) row.findViewById(R.id.tvAppName);
            tv.setText(appName);
            
            return row;
        }
    }
    
    private class WallPaperItemAdapter extends BaseAdapter {
        /**
         * Both rows take their icon from the same package. Positions 0 and 1 match
         * DIALOG_GALLERY_BASIC and DIALOG_GALLERY_THEME, and getCount uses this array, so
         * mIconText needs at least as many entries.
         */
        private final String[] mIcon = {
                "com.google.android.gallery3d",
                "com.google.android.gallery3d",
        };
        
        private final String[] mIconText = {
                "Gallery",
                "Regina Theme",
        };
        
        public WallPaperItemAdapter() {
        }
        
        @Override
        public int getCount() {
            return mIcon.length;
        }
        
        @Override
        public Object getItem(int position) {
            return null;
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if( row == null ){
                row = mReginaLauncher.getLayoutInflater().inflate(
                    R.layout.dialog_set_wallpaper_row, null );
            }
            
            Drawable iconDrawable = null;
            
            String icon = mIcon[position];
            // If that package is not installed, NameNotFoundException is swallowed and the
            // platform gallery icon is used instead.
            try {
                iconDrawable = mReginaLauncher.getPackageManager().getApplicationIcon(icon);
            } catch (PackageManager.NameNotFoundException e) {
            }
            
            ImageView iv = (ImageView) row.findViewById(R.id.ivWallPaperIcon);
            TextView tv = (TextView) row.findViewById(R.id.tvWallPaperName);
            
            if (iconDrawable != null ) {
                iv.setImageDrawable(iconDrawable);
            } else {
                iv.setImageResource(android.R.drawable.ic_menu_gallery);
            }
            
            tv.setText(mIconText[position]);
            return row;
        }
    }
    
    private class PickWidgetAdapter extends BaseAdapter {
        /**
         * Parallel arrays read at the same index; the row position is also the value the pick
         * listener turns into a ReginaWidgetID.
         */
        private final int[] mIcon = {
                R.drawable.icon_clock,
                R.drawable.icon_calendar,
                R.drawable.icon_todo,
                R.drawable.icon_taskmanager03,
                R.drawable.icon_missednoti_72x72,
        };
        
        private final int[] mIconText = {
                R.string.pw_regina_clock,
                R.string.pw_regina_appointment,
                R.string.pw_regina_task,
                R.string.pw_regina_app_manager,
                R.string.pw_regina_missed_noti,
        };
        
        public PickWidgetAdapter() {
        }
        
        @Override
        public int getCount() {
            return mIcon.length;
        }
        
        @Override
        public Object getItem(int position) {
            return null;
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflating with the parent but without attaching gives the row the parent's
                // layout params, and the list then adds the row itself.
                convertView = mLayoutInflater.inflate(R.layout.dialog_pick_widget, parent, false);
            }
            
            ImageView iconView = (ImageView) convertView.findViewById(R.id.pickWidgetIcon);
            TextView textView = (TextView) convertView.findViewById(R.id.pickWidgetText);
            
            iconView.setImageResource(mIcon[position]);
            textView.setText(mResCare.getString(mIconText[position]));
            
            return convertView;
        }
    }
    
    private class PickLauncherAdapter extends BaseAdapter {
        private final ArrayList<Drawable> mIcon;
        private final ArrayList<String> mIconText;
        
        /**
         * Icons and labels are loaded once, here, so the list shows the home-screen query made
         * when the dialog was built, in the same order as apps.
         */
        public PickLauncherAdapter(List<ResolveInfo> apps) {
            mIcon = new ArrayList<Drawable>();
            mIconText = new ArrayList<String>();
            
            for (int i=0, len=apps.size(); i<len; i++) {
                ResolveInfo info = apps.get(i);
                mIcon.add(info.activityInfo.loadIcon(mReginaLauncher.getPackageManager()));
                mIconText.add(info.activityInfo.loadLabel(mReginaLauncher.getPackageManager()).toString());
            }
        }
        
        @Override
        public int getCount() {
            return mIcon.size();
        }
        
        @Override
        public Object getItem(int position) {
            return null;
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.dialog_pick_launcher, parent, false);
            }
            
            ImageView iconView = (ImageView) convertView.findViewById(R.id.pickLauncherIcon);
            TextView textView = (TextView) convertView.findViewById(R.id.pickLauncherText);
            
            iconView.setImageDrawable(mIcon.get(position));
            textView.setText(mIconText.get(position));
            
            return convertView;
        }
    }
    
    /**
     * Offers row counts from 1 up to one fewer than fit on the available screen height, marking
     * the current count in red.
     */
    private class RGWRowNumAdapter extends BaseAdapter {
        private int[] rowNumArr;
        private int curRowNum;
        private boolean hasPage;
        public RGWRowNumAdapter(int curRowNum) {
            this.curRowNum = curRowNum;
            int oneRowHeight = mResCare.getDimensionI(R.dimen.rg_row_height);
            int margin = mResCare.getDimensionI(R.dimen.base_margin);
            // Subtracts four margins from the available height and divides by one row's height,
            // for example (800 - 4*10) / 100 = 7 rows fit.
            int realValue = (RUtils.getScreenHeightAvailable(mReginaLauncher) - margin*4) / oneRowHeight;
            
            // offer one row fewer than fits on the screen
            rowNumArr = new int[realValue -1];
            for (int i=0, value = 1; i<rowNumArr.length; i++) {
                rowNumArr[i] = value++;
            }
        }
        
        public void setHasPage(boolean hasPage) {
            this.hasPage = hasPage;
        }
        
        public int[] getRowNumArr() {
            return rowNumArr;
        }
        
        public void setCurRowNum(int curRowNum) {
            this.curRowNum = curRowNum;
        }
        
        @Override
        public int getCount() {
            return rowNumArr.length;
        }
        
        @Override
        public Object getItem(int position) {
            return null;
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView,
                ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = mReginaLauncher.getLayoutInflater().inflate(
                        R.layout.dialog_select_rg_widget_row_num, null, true);
            }
            
            LinearLayout layout = (LinearLayout) row.findViewById(R.id.lLayoutSelectRowNum);
            TextView tvSelectRowNum = (TextView) row.findViewById(R.id.tvSelectRowNum);
            tvSelectRowNum.setText(String.valueOf(rowNumArr[position]));
            // Only the entry equal to the row count passed at construction turns red; every other
            // entry is set back to black, because recycled rows keep their old colour.
            if (rowNumArr[position] == curRowNum) {
                tvSelectRowNum.setTextColor(Color.RED);
            } else {
                tvSelectRowNum.setTextColor(Color.BLACK);
            }
            
            return row;
        }
    }
    
    /**
     * Builds the custom title for the launcher picker, with the platform alert icon drawn to the
     * left of the title text and a description below it.
     */
    private View createPickLauncherTitleView() {
        View view = mReginaLauncher.getLayoutInflater().inflate(R.layout.dialog_pick_launcher_title, null);
        TextView titleTextView = (TextView) view.findViewById(R.id.pick_launcher_title_text);
        titleTextView.setCompoundDrawablesWithIntrinsicBounds(
                mResCare.getDrawable(android.R.drawable.ic_dialog_alert),
                null, null, null);
        
        TextView descriptionTextView = (TextView) view.findViewById(R.id.pick_launcher_description);
        titleTextView.setText(R.string.pl_title);
        descriptionTextView.setText(R.string.pl_description);
        
        return view;
    }
    
    /**
     * Activity.dismissDialog throws IllegalArgumentException for an id the activity never showed
     * through showDialog; the fallback then dismisses the stored instance directly. The finally
     * block removes the entry in every case, even when the fallback throws because nothing is
     * stored under that type.
     */
    private void dismissDialog(int dialogType) {
        try {
            mReginaLauncher.dismissDialog(dialogType);
        } catch (IllegalArgumentException e) {
            mDialogArray.get(dialogType).dismiss();
        } finally {
            mDialogArray.remove(dialogType);
        }
    }
}
