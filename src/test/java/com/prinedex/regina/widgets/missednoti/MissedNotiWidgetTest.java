/*
 * Fills test call log and SMS providers, adds the missed-notification widget, and checks the two
 * counts it draws, the intents its two rows start, and a count read again after a restart. Both
 * providers are set up before inserting, because call and message write through the application's
 * resolver.
 */
package com.prinedex.regina.widgets.missednoti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CallLog;
import android.provider.Telephony;

import com.prinedex.regina.widgets.ReginaWidgetID;
import com.prinedex.regina.widgets.WidgetRun;

import hostapps.CallLogProvider;
import hostapps.SmsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class MissedNotiWidgetTest {
	static void call(ContentResolver resolver, int type, int isNew) {
		ContentValues v = new ContentValues();
		v.put(CallLog.Calls.NUMBER, "5550100");
		v.put(CallLog.Calls.TYPE, type);
		v.put(CallLog.Calls.NEW, isNew);
		resolver.insert(CallLog.Calls.CONTENT_URI, v);
	}

	static void message(ContentResolver resolver, int read) {
		ContentValues v = new ContentValues();
		v.put(Telephony.Sms.ADDRESS, "5550100");
		v.put(Telephony.Sms.READ, read);
		resolver.insert(Telephony.Sms.Inbox.CONTENT_URI, v);
	}

	@Test
	public void countsMissedCallsAndUnreadMessagesAndOpensThem() {
		Robolectric.setupContentProvider(CallLogProvider.class, CallLogProvider.AUTHORITY);
		Robolectric.setupContentProvider(SmsProvider.class, SmsProvider.AUTHORITY);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Only the two calls that are both missed and new count, so 2 is expected; the old missed
		// call and the new incoming one are left out.
		call(resolver, CallLog.Calls.MISSED_TYPE, 1);
		call(resolver, CallLog.Calls.MISSED_TYPE, 1);
		call(resolver, CallLog.Calls.MISSED_TYPE, 0);
		call(resolver, CallLog.Calls.INCOMING_TYPE, 1);
		// Three unread messages and one read one give a count of 3.
		message(resolver, 0);
		message(resolver, 0);
		message(resolver, 0);
		message(resolver, 1);
		WidgetRun run = WidgetRun.start();
		MissedNotiWidget widget = run.add(ReginaWidgetID.REGINA_WIDGET_MISSED_NOTI);
		String shown = WidgetRun.shown(widget);
		assertTrue(shown.contains("icon_missedcall_38x38 at (12,11) with height=38 and width=38\n2\n"));
		assertTrue(shown.contains("icon_missedsms_38x38 at (12,71) with height=38 and width=38\n3 "));

		// 72 + 30 and 72 + 90 are the centres of the first and second 60 px rows.
		run.tap(widget, 200, 72 + 30);
		Intent calls = shadowOf(run.launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, calls.getAction());
		assertEquals(CallLog.Calls.CONTENT_URI, calls.getData());
		run.tap(widget, 200, 72 + 90);
		Intent messages = shadowOf(run.launcher).getNextStartedActivity();
		assertTrue(messages.getSelector().hasCategory(Intent.CATEGORY_APP_MESSAGING));

		// One more unread message inserted before the restart must show as 4, so the count is
		// queried again rather than kept from the first run.
		message(resolver, 0);
		run = run.restart();
		assertTrue(WidgetRun.shown(run.launcher.getElementLocator().getCurrentWorkspace().getElementList().get(0))
				.contains("icon_missedsms_38x38 at (12,71) with height=38 and width=38\n4 "));
	}
}
