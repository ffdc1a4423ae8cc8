/*
 * Wraps an int widget identifier. Five shared constants cover ids 0 to 4, and isEqual compares
 * wrapped values, so separately built instances with the same number match. equals and hashCode
 * are not overridden, so == and hash-based collections still compare by identity.
 */
package com.prinedex.regina.widgets;

public class ReginaWidgetID {

    public static final int REGINA_WIDGET_WEATHER_CLOCK = 0;
    public static final int REGINA_WIDGET_APPOINTMENT   = 1;
    public static final int REGINA_WIDGET_TASKS         = 2;
    public static final int REGINA_WIDGET_APP_MANAGER = 3;
    public static final int REGINA_WIDGET_MISSED_NOTI = 4;
    
    public static final ReginaWidgetID WEATHER_CLOCK = new ReginaWidgetID(REGINA_WIDGET_WEATHER_CLOCK);
    public static final ReginaWidgetID APPOINTMENT = new ReginaWidgetID(REGINA_WIDGET_APPOINTMENT);
    public static final ReginaWidgetID TASKS = new ReginaWidgetID(REGINA_WIDGET_TASKS);
    public static final ReginaWidgetID APP_MANAGER = new ReginaWidgetID(REGINA_WIDGET_APP_MANAGER);
    public static final ReginaWidgetID MISSED_NOTI = new ReginaWidgetID(REGINA_WIDGET_MISSED_NOTI);

    
    private final int mWidgetID;
    
    public ReginaWidgetID(int id) {
        mWidgetID = id;
    }
    
    public int toInt() 
    {
        return mWidgetID;
    }
    
    /**
     * A null argument throws NullPointerException.
     */
    public boolean isEqual(ReginaWidgetID op) {
        return op.toInt() == mWidgetID;
    }
}
