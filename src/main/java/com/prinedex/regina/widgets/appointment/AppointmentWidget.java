/*
 * Shows the appointments of the coming days as rows on the front face of a two-faced widget, with
 * one settings row on the back. onUpdate reads the clock, works out local midnight and loads the
 * appointment list from AppointmentDB, and onResume calls update. onDrawFrontItem draws one row
 * from that list and registers a tap gadget over it, so mArrayAppt is set only in onUpdate and
 * must be filled before front rows are drawn. Each front tap either starts the activity named in
 * the launcher preferences or runs mActorShowAppSelDialog, which asks the launcher to pick an app;
 * the back row always runs that runnable. The context must be both an Activity and a
 * ReginaLauncher, because the constructor and the gadget code cast it to each.
 */
package com.prinedex.regina.widgets.appointment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.format.Time;

import com.prinedex.regina.ElementReginaWidget;
import com.prinedex.regina.R;
import com.prinedex.regina.RUtils;
import com.prinedex.regina.ReginaLauncher;

import java.util.Date;
import java.util.LinkedList;

public class AppointmentWidget extends ElementReginaWidget
{
    private static final String TAG = "ApptWidget";

    /**
     * Matched by index with PREFERENCE_DRAWABLE_ID: element 0 of each array goes together, and so
     * does element 1.
     */
    private static final String[] PREFERENCE_TITLE = { "Add Appointment", "View Appointment" };
    private static final int[] PREFERENCE_DRAWABLE_ID = { android.R.drawable.ic_input_add, R.drawable.icon_calendar };

    /**
     * Passed to getAppointments as its second argument, with the current instant as the start.
     */
    private static final int DATE_RANGE = 7;

    private AppointmentDB mApptDB;
    /**
     * Replaced on each onUpdate; it is null until the first one. onDrawFrontItem reads it by row
     * index.
     */
    private LinkedList<AppointmentDB.Appointment> mArrayAppt;

    private Time mToday;
    /**
     * Holds local midnight of mToday's day, the base from which day offsets are counted.
     */
    private Time mDummyToday;

    /**
     * Static, so every instance shares these; each front row overwrites them before it reads them.
     */
    private static Time gBeginTime = new Time();
    private static Time gEndTime = new Time();

    public AppointmentWidget(Context context)
    {
        super(context, false);
        // The cast throws ClassCastException unless the context is an Activity.
        mApptDB = new AppointmentDB((Activity)context);

        mToday = new Time();
        mDummyToday = new Time();
    }

    @Override
    protected boolean hasTitle()
    {
        return true;
    }

    @Override
    protected boolean hasBack() {
        return true;
    }

    @Override
    protected void onCreate()
    {
        createWidget(getRowNum());
        super.getTitlePanel().mDescription = "Appointment Title Panel";
        super.getCenterPanel().mDescription = "Appointment Center Panel";
        super.getBottomPanel().mDescription = "Appointment Bottom Panel";
        super.getFrontCenterItemPanel().mDescription = "Appointment Center Item Panel";
        super.getBackCenterItemPanel().mDescription = "Appointment Center Item Back Panel";
    }

    @Override
    protected boolean onUpdate()
    {
        // Update date
        mToday.setToNow();
        // Midnight of the current local day; each appointment's day offset is measured from here,
        // so a time of day never shifts the result. normalize fills in its gmtoff.
        mDummyToday.set(0, 0, 0, mToday.monthDay, mToday.month, mToday.year);
        mDummyToday.normalize(false);
        
        // gmtoff is the zone offset in seconds. Multiplying by 1000L gives milliseconds in long
        // arithmetic before the int cast, so a +9 hour zone passes 32400000.
        mArrayAppt = mApptDB.getAppointments(mToday.toMillis(false), DATE_RANGE,
                (int)(mToday.gmtoff * 1000L));
        return true;
    }
    
    @Override
    protected void onResume() {
        // Reloads the list each time the widget resumes, so the date and the rows follow the
        // clock.
        update();
    }

    @Override
    protected boolean onUpdateTitle()
    {
        return true;
    }

    @Override
    protected void onDrawFrontTitle(Bitmap bitmap, Rect rect)
    {
        // The Date starts at the present instant and only its year, month and day are replaced.
        // Date years count from 1900 and both Date and Time use months 0 to 11, so only the year
        // needs shifting.
        final Date currentDate = new Date();
        currentDate.setYear(mToday.year - 1900);
        currentDate.setMonth(mToday.month);
        currentDate.setDate(mToday.monthDay);
        super.drawTitle(bitmap, rect, RUtils.formatDate(currentDate, 0));
    }

    @Override
    protected void onDrawBackTitle(Bitmap bitmap, Rect rect)
    {
        super.drawTitle(bitmap, rect, "Appointment Settings");
    }

    /**
     * The tap area covers the full row height and is inset by GADGET_MARGIN on the left and right.
     */
    private void registBlankGadget(final Rect rtItem, final int GADGET_MARGIN) {
        final Gadget gadget = new Gadget(new Rect(rtItem.left + GADGET_MARGIN, rtItem.top, rtItem.right - GADGET_MARGIN, rtItem.bottom), null);
        
        final String packageName = ((ReginaLauncher)mContext).getReginaPref().getReginaWidgetApptPackageName();
        final String className = ((ReginaLauncher)mContext).getReginaPref().getReginaWidgetApptClassName();
        // Both names must be non-null; if either is missing, a tap opens the app picker instead.
        if (packageName != null && className != null) {
            Intent it = new Intent();
            it.setClassName(((ReginaLauncher)mContext).getReginaPref().getReginaWidgetApptPackageName(),
                    ((ReginaLauncher)mContext).getReginaPref().getReginaWidgetApptClassName());
            gadget.setIntent(it);
            gadget.setGadgetType(Gadget.GADGET_TYPE_START_ACTIVITY);
        } else {
            gadget.setActor(mActorShowAppSelDialog);
            gadget.setGadgetType(Gadget.GADGET_TYPE_RUN_ON_UI_THREAD);
        }
        addGadget(WIDGET_FACE_FRONT, gadget);
    }
    
    @Override
    protected void onDrawFrontItem(Bitmap bitmap, Rect rtItem, int nIndex)
    {
        final int GADGET_MARGIN = 8;

        // Rows past the end of the list draw nothing, but they still get a tap gadget, so empty
        // rows stay clickable.
        if (nIndex >= mArrayAppt.size()) {
            registBlankGadget(rtItem, GADGET_MARGIN);
            return;
        }
            
        final AppointmentDB.Appointment item = mArrayAppt.get(nIndex);
        if (item == null) {
            registBlankGadget(rtItem, GADGET_MARGIN);
            return;
        }

        final Canvas canvas = new Canvas(bitmap);
        final Paint paint = new Paint();
        final Rect rtDescription = new Rect();
        final Rect rtTime = new Rect();

        final int MARGIN_VERTICAL = mRC.getDimensionI(R.dimen.rg_row_v_margin);
        final int MARGIN_HORIZONTAL = mRC.getDimensionI(R.dimen.rg_row_h_margin);

        final int itemHeight = rtItem.height();
        final int itemWidth = rtItem.width();

        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setShadowLayer(0.5f, 1f, 1f, Color.BLACK);

        paint.setTextSize(mRC.getDimensionI(R.dimen.appt_row_desc_font_size));

        // A null title leaves the description empty. Otherwise the title is cut to fit the row
        // width minus both horizontal margins.
        String strDescription = "";
        if (item.getTitle() != null)
            strDescription = RUtils.getEllipsisString(item.getTitle(), paint, itemWidth - (MARGIN_HORIZONTAL * 2));
        
        paint.getTextBounds(strDescription, 0, strDescription.length(), rtDescription);

        // The time line uses its own font size, so it must be set before that line is measured.
        paint.setTextSize(mRC.getDimensionI(R.dimen.appt_row_time_font_size));
        gBeginTime.set(item.getBeginTime());
        gEndTime.set(item.getEndTime());

        String strDate;
        final int day = gBeginTime.monthDay;
        // Calendar days since today, counted by local Julian day so a 23- or 25-hour day shifts
        // nothing. Tomorrow at 15:00 gives 1. An appointment that began earlier gives 0 or less
        // and is labelled today.
        final int dayDiff = Time.getJulianDay(gBeginTime.toMillis(false), gBeginTime.gmtoff)
                - Time.getJulianDay(mDummyToday.toMillis(false), mDummyToday.gmtoff);
        if (dayDiff <= 0) {
            strDate = mRC.getString(R.string.appt_today);
        } else {
            // The label is assembled from resource pieces: the day number, its unit and its
            // postfix.
            strDate = day + mRC.getString(R.string.appt_day) + mRC.getString(R.string.appt_postfix_day);

            final int month = gBeginTime.month;
            if (mToday.month != month) {
                // Time.month runs from 0 to 11, hence the +1. The month is prepended only when it
                // differs from today's month.
                strDate = (month + 1) + mRC.getString(R.string.appt_month) + mRC.getString(R.string.appt_postfix_month) + strDate;
            }
            final int year = gBeginTime.year;
            if (mToday.year != year) {
                // The year is prepended in front of the month, so the order is year, month, day.
                // It appears only when the appointment falls in another year.
                strDate = year + mRC.getString(R.string.appt_year) + mRC.getString(R.string.appt_postfix_year) + strDate;
            }
            // One day ahead gets the tomorrow label; any later day gets its weekday name.
            if (dayDiff == 1) {
                strDate += mRC.getString(R.string.appt_tomorrow);
            } else {
                strDate += getWeekDayString(gBeginTime);
            }
        }

        String strTime;
        if (item.isAllDay()) {
            strTime = mRC.getString(R.string.appt_allday);
        } else {
            // Converts the hour to a 12-hour clock: 0 becomes AM 12, 12 stays PM 12, 13 becomes PM
            // 1 and 23 becomes PM 11.
            int hour = gBeginTime.hour;
            boolean isPm = (hour >= 12);
            if (hour > 12) {
                hour -= 12;
            }
            if (hour == 0) {
                hour = 12;
            }
            // The minute is zero-padded, so 9 hours 5 minutes reads " 9:05" after the AM or PM
            // label.
            strTime = (isPm ? mRC.getString(R.string.appt_pm) : mRC.getString(R.string.appt_am)) 
                + String.format(" %d:%02d", hour, gBeginTime.minute);
        }

        final String strDateAndTime = strDate + "  " + strTime;
        paint.getTextBounds(strDateAndTime, 0, strDateAndTime.length(), rtTime);

        float startX = (float)MARGIN_HORIZONTAL;
        // Centres the two text lines and the gap between them. For example, with a height of 100,
        // a description height of 30, a time height of 20 and a margin of 10, the block starts 20
        // below the top.
        float startY = (float)rtItem.top + (itemHeight - rtDescription.height() - rtTime.height() - MARGIN_VERTICAL) / 2;

        // The ascent is measured at the time font size, and adding it puts the first baseline
        // below the block top.
        int y = (int)Math.ceil(-paint.ascent());
        paint.setColor(mRC.getColor(R.color.appt_row_time));
        canvas.drawText(strDateAndTime, startX, y + startY, paint);

        // The size must be switched back before the ascent is read, because the ascent depends on
        // the text size.
        paint.setTextSize(mRC.getDimensionI(R.dimen.appt_row_desc_font_size));
        // The second line starts one ascent of the first line plus the vertical margin lower down.
        startY += MARGIN_VERTICAL + y;
        y = (int)Math.ceil(-paint.ascent());
        paint.setColor(mRC.getColor(R.color.appt_row_desc));
        canvas.drawText(strDescription, startX, y + startY, paint);

        // The same tap behaviour as registBlankGadget, registered after the row has been drawn.
        final Gadget gadget = new Gadget(new Rect(rtItem.left + GADGET_MARGIN, rtItem.top, rtItem.right - GADGET_MARGIN, rtItem.bottom), null);
        
        final String packageName = ((ReginaLauncher)mContext).getReginaPref().getReginaWidgetApptPackageName();
        final String className = ((ReginaLauncher)mContext).getReginaPref().getReginaWidgetApptClassName();
        if (packageName != null && className != null) {
            Intent it = new Intent();
            it.setClassName(((ReginaLauncher)mContext).getReginaPref().getReginaWidgetApptPackageName(),
                    ((ReginaLauncher)mContext).getReginaPref().getReginaWidgetApptClassName());
            gadget.setIntent(it);
            gadget.setGadgetType(Gadget.GADGET_TYPE_START_ACTIVITY);
        } else {
            gadget.setActor(mActorShowAppSelDialog);
            gadget.setGadgetType(Gadget.GADGET_TYPE_RUN_ON_UI_THREAD);
        }
        addGadget(WIDGET_FACE_FRONT, gadget);
    }
    
    /**
     * Used as the gadget actor when no calendar app is stored, and always on the back row; it
     * calls the launcher's executePickApps.
     */
    Runnable mActorShowAppSelDialog = new Runnable() {
        @Override
        public void run()
        {
            ((ReginaLauncher)mContext).executePickApps();
        }
    };

    @Override
    protected void onDrawBackItem(Bitmap bitmap, Rect rect, int nIndex)
    {
        incSettingsNum();
        
        final int GADGET_MARGIN = 8;

        final int ROW_HEIGHT = mRC.getDimensionI(R.dimen.rg_row_height);
        final int ICON_MARGIN_LEFT = mRC.getDimensionI(R.dimen.rg_row_h_margin);
        final int TEXT_MARGIN_LEFT = mRC.getDimensionI(R.dimen.rg_row_h_margin);

        int x = ICON_MARGIN_LEFT;

        final Canvas canvas = new Canvas(bitmap);

        Bitmap icon = RUtils.decodeResource(mResources, R.drawable.icon_settings01_30x30);
        // Centres the icon vertically within ROW_HEIGHT, measured from the row's top.
        int y = rect.top + ROW_HEIGHT / 2 - icon.getHeight() / 2;
        canvas.drawBitmap(icon, x, y, new Paint());

        x += icon.getWidth() + TEXT_MARGIN_LEFT;

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setTextAlign(Paint.Align.LEFT);
        p.setTextSize(mRC.getDimensionI(R.dimen.rg_row_setting_font_size));
        p.setColor(mRC.getColor(R.color.widget_title_color));
        p.setShadowLayer(0.5f, 1f, 1f, Color.BLACK);

        Rect rtMeasure = new Rect();
        String strWidgetOption = mResources.getString(R.string.rg_widget_calendar_app_setting);
        p.getTextBounds(strWidgetOption, 0, strWidgetOption.length(), rtMeasure);
        // The baseline sits a third of the text height below the row middle, which roughly centres
        // the text. With a row of 60 and a text height of 18, it falls at top + 36.
        y = rect.top + ROW_HEIGHT / 2 + rtMeasure.height() / 3;
        canvas.drawText(strWidgetOption, x, y, p);

        // The gadget spans only ROW_HEIGHT from the top of the rect, and it opens the picker
        // whatever the preferences hold.
        final Gadget gadget = new Gadget(new Rect(rect.left + GADGET_MARGIN, rect.top, rect.right - GADGET_MARGIN, rect.top + ROW_HEIGHT), null);
        gadget.setActor(mActorShowAppSelDialog);
        gadget.setGadgetType(Gadget.GADGET_TYPE_RUN_ON_UI_THREAD);
        addGadget(WIDGET_FACE_BACK, gadget);
    }

    /**
     * Stretches the drawable to fill a new ARGB_8888 bitmap of exactly the given width and height.
     */
    private Bitmap getDrawableToBitmap(int width, int height, Drawable drawable)
    {
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Index 0 gives an edit intent with the calendar event MIME type, and index 1 names an
     * explicit calendar activity. Any other index returns null.
     */
    private Intent getPreferenceIntent(int index)
    {
        Intent intent = null;
        switch (index) {
        case 0:
            intent = new Intent(Intent.ACTION_EDIT);
            intent.setType("vnd.android.cursor.item/event");
            break;
        case 1:
            intent = new Intent();
            intent.setClassName("com.google.android.calendar", "com.android.calendar.LaunchActivity");
            break;
        }

        return intent;
    }

    /**
     * weekDay is filled in when gBeginTime is set from milliseconds. A value outside the seven
     * constants returns null.
     */
    private String getWeekDayString(final Time date)
    {
        String str = null;

        switch (date.weekDay) {
        case Time.SUNDAY:
            str = mRC.getString(R.string.appt_sunday);
            break;
        case Time.MONDAY:
            str = mRC.getString(R.string.appt_monday);
            break;
        case Time.TUESDAY:
            str = mRC.getString(R.string.appt_tuesday);
            break;
        case Time.WEDNESDAY:
            str = mRC.getString(R.string.appt_wednesday);
            break;
        case Time.THURSDAY:
            str = mRC.getString(R.string.appt_thursday);
            break;
        case Time.FRIDAY:
            str = mRC.getString(R.string.appt_friday);
            break;
        case Time.SATURDAY:
            str = mRC.getString(R.string.appt_saturday);
            break;
        }

        return str;
    }

    /**
     * Reserves the width of ".." first, then breakText counts how many leading characters fit in
     * the rest. With a width of 100 and a ".." width of 8, the text must fit in 92; if not all of
     * it fits, the cut text gets "..".
     */
    private String getEllipsisString(Paint paint, String str, float width)
    {
        Rect rtEllipsis = new Rect();
        paint.getTextBounds("..", 0, 2, rtEllipsis);

        int result = paint.breakText(str, true, width - rtEllipsis.width(), null);
        if (result != str.length()) {
            str = str.substring(0, result) + "..";
        }

        return str;
    }
}
