/*
 * Wraps android.util.Log with one helper per level that adds "### " in front of the message and
 * writes only when autoFlag is true. Every overload without a boolean passes false, so those calls
 * never write and return 0. When a line is written, the result is the value returned by Log;
 * otherwise it is 0.
 */
package com.prinedex.regina;

import android.util.Log;
import android.view.MotionEvent;

public class RLog {
	
	private static final String LOG_HEAD = "### ";
	
	/**
	 * These codes only choose a branch in log. ASSERT has no case there, so it would write
	 * nothing.
	 */
	private static final int ASSERT = 1;
	private static final int DEBUG = 2;
	private static final int ERROR = 3;
	private static final int INFO = 4;
	private static final int VERBOSE = 5;
	private static final int WARN = 6;
	
	/**
	 * A constant passed by callers as autoFlag, as updateThumb does; while it is false those
	 * messages are not written.
	 */
	public static final boolean isDebugging = false;
	
	/**
	 * Names only down, up and move; any other action gives "unknown".
	 */
	static String touchEventToString( int action ) {
		String actionName = "unknown";
		switch( action ) {
		case MotionEvent.ACTION_DOWN:
			actionName = "onTouchEvent() ACTION_DOWN";
			break;
		case MotionEvent.ACTION_UP:
			actionName = "onTouchEvent() ACTION_UP";
			break;
		case MotionEvent.ACTION_MOVE:
			actionName = "onTouchEvent() ACTION_MOVE";
			break;
		}
		return actionName;
	}

	public static int d(String tag, String msg) {
		return log( DEBUG, tag, msg, false );
	}
	
	public static int d( String tag, String msg, boolean autoFlag ) {
		return log( DEBUG, tag, msg, autoFlag );
	}
	public static int d(String tag, String msg, Throwable tr) {
		return log( DEBUG, tag, msg, false );
	}
	public static int e(String tag, String msg) {
		return log( ERROR, tag, msg, false );
	}
	
	public static int e( String tag, String msg, boolean autoFlag ) {
		return log( ERROR, tag, msg, autoFlag );
	}
	public static int e(String tag, String msg, Throwable tr) {
		return log( ERROR, tag, msg, tr, false );
	}
	
	public static int i(String tag, String msg) {
		return log( INFO, tag, msg, false );
	}
	
	public static int i( String tag, String msg, boolean autoFlag ) {
		return log( INFO, tag, msg, autoFlag );
	}
	public static int i(String tag, String msg, Throwable tr) {
		return log( INFO, tag, msg, tr, false );
	}
	
	public static int v(String tag, String msg) {
		return log( VERBOSE, tag, msg, false );
	}
	
	public static int v( String tag, String msg, boolean autoFlag ) {
		return log( VERBOSE, tag, msg, autoFlag );
	}
	public static int v(String tag, String msg, Throwable tr) {
		return log( VERBOSE, tag, msg, tr, false );
	}

	public static int w(String tag, String msg) {
		return log( WARN, tag, msg, false );
	}
	
	public static int w( String tag, String msg, boolean autoFlag ) {
		return log( WARN, tag, msg, autoFlag );
	}
	public static int w(String tag, String msg, Throwable tr) {
		return log( WARN, tag, msg, tr, false );
	}
	
	/**
	 * The message is built and written only inside the autoFlag branch, so a false flag skips the
	 * call to Log entirely.
	 */
	private static int log( int type, String tag, String msg, boolean autoFlag ) {
		int result = 0;
		if( autoFlag ) {
			switch( type ) {
			case DEBUG:
				result = Log.d(tag, LOG_HEAD + msg);
				break;
			case ERROR:
				result = Log.e(tag, LOG_HEAD + msg);
				break;
			case INFO:
				result = Log.i(tag, LOG_HEAD + msg);
				break;
			case VERBOSE:
				result = Log.v(tag, LOG_HEAD + msg);
				break;
			case WARN:
				result = Log.w(tag, LOG_HEAD + msg);
				break;
			}
		}
    	return result;
    }
	
	/**
	 * Same switch as the version above, but passes the Throwable to Log so its stack trace is
	 * written with the message.
	 */
	private static int log( int type, String tag, String msg, Throwable tr, boolean autoFlag ) {
		int result = 0;

		if( autoFlag ) {
			switch( type ) {
			case DEBUG:
				result = Log.d(tag, LOG_HEAD + msg, tr);
				break;
			case ERROR:
				result = Log.e(tag, LOG_HEAD + msg, tr);
				break;
			case INFO:
				result = Log.i(tag, LOG_HEAD + msg, tr);
				break;
			case VERBOSE:
				result = Log.v(tag, LOG_HEAD + msg, tr);
				break;
			case WARN:
				result = Log.w(tag, LOG_HEAD + msg, tr);
				break;
			}
		}
    	return result;
    }
}
