/*
 * Holds the column names, item-type codes and content URIs for the launcher settings data kept by
 * the content provider with authority com.prinedex.regina.settings. Favorites inherits the shared
 * icon, title, intent and item-type column names from BaseReginaLauncherColumns and adds
 * placement, widget and package columns. SecretComponentNames carries only its table URI. Every
 * member is a constant or builds a URI from its arguments, so nothing here holds state.
 */
package com.prinedex.regina;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * ReginaLauncher 설정 데이터의 URI와 컬럼 정의
 */
public class ReginaSettings {
	public interface BaseReginaLauncherColumns extends BaseColumns {
		public static final String ICON_TYPE = "iconType";
		public static final String ICON = "icon";
		public static final String TITLE = "title";
		public static final String INTENT = "intent";
		public static final String ITEM_TYPE = "itemType";
		public static final String ICON_PACKAGE = "iconPackage";
		public static final String ICON_RESOURCE = "iconResource";
		/**
		 * Codes stored in the ICON_TYPE column, 0 for a resource and 1 for a bitmap.
		 */
		public static final int ICON_TYPE_RESOURCE = 0;
		public static final int ICON_TYPE_BITMAP = 1;
	}
	
    public static final class Favorites implements BaseReginaLauncherColumns {
        public static final int CONTAINER_DESKTOP = -100;
    	public static final int WORKSPACE_TYPE_NORMAL = 0;
        public static final int WORKSPACE_TYPE_SECRET = 1;

        public static final String CONTAINER = "container";
        public static final String URI = "uri";
        public static final String APPWIDGET_ID = "appWidgetId";
        public static final String ROW_NUM = "rowNum";
        public static final String UID = "uid";
        public static final String ELEMENT_X = "elementX";
        public static final String ELEMENT_Y = "elementY";
        public static final String ELEMENT_Z = "elementZ";
        public static final String ELEMENT_WIDTH_2D = "elementWidth2D";
        public static final String ELEMENT_HEIGHT_2D = "elementHeight2D";
        public static final String PACKAGE_NAME = "packageName";
        public static final String CLASS_NAME = "className";
        public static final String PACKAGE_PATH = "packagePath";
        public static final String DISPLAY_MODE = "displayMode";
        /**
         * Both favorites URIs share one path and differ only in the value of the notify query
         * parameter.
         */
        public static final Uri CONTENT_URI =
                Uri.parse("content://com.prinedex.regina.settings/favorites?notify=true");
        public static final Uri CONTENT_URI_NO_NOTIFICATION =
            Uri.parse("content://com.prinedex.regina.settings/favorites?notify=false");

        /**
         * Codes for the ITEM_TYPE column fall in three bands by value: 0 to 4 for general items,
         * 1000 and up for Android widgets, and 2000 and up for Regina widgets.
         */
        public static final int ITEM_TYPE_APPLICATION = 0;

        public static final int ITEM_TYPE_SHORTCUT = 1;
        public static final int ITEM_TYPE_USER_FOLDER = 2;
        public static final int ITEM_TYPE_LIVE_FOLDER = 3;
        public static final int ITEM_TYPE_APPWIDGET = 4;

        public static final int ITEM_TYPE_ANDROID_WIDGET_CLOCK = 1000;
        public static final int ITEM_TYPE_ANDROID_WIDGET_SEARCH = 1001;
        public static final int ITEM_TYPE_ANDROID_WIDGET_PHOTO_FRAME = 1002;

        public static final int ITEM_TYPE_REGINA_WIDGET_WEATHER_CLOCK = 2000;
        public static final int ITEM_TYPE_REGINA_WIDGET_APPOINTMENT = 2001;
        public static final int ITEM_TYPE_REGINA_WIDGET_TASKS = 2002;
        public static final int ITEM_TYPE_REGINA_WIDGET_APP_MANAGER = 2003;
        public static final int ITEM_TYPE_REGINA_WIDGET_MISSED_NOTI = 2004;
        
        public static Uri getContentUri(long id, boolean notify) {
            return Uri.parse("content://com.prinedex.regina.settings/favorites/" + id +
                    "?notify=" + notify);
        }
    }
    
    public static final class SecretComponentNames {
        public static final Uri CONTENT_URI =
            Uri.parse("content://com.prinedex.regina.settings/secret_component_names");
    }
}
