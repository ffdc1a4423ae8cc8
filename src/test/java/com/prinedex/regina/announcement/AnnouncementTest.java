/*
 * Drives the announcement screens and the polling service against a local GraphServer that is
 * started fresh for each test, with notes, likes, comments and the sign-in user set on it
 * directly. The list and message activities are built with Robolectric, and the tests wait through
 * Hand.waitFor until each background load shows on screen. Polls are driven by moving the main
 * looper on eight hours and then idling the service's own looper. Two tests hold the server's
 * monitor from another thread to show that taps and polls leave the main thread free while
 * requests are stalled.
 */
package com.prinedex.regina.announcement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.GraphServer;
import com.prinedex.regina.Hand;
import com.prinedex.regina.R;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementTest {
	/**
	 * Read once for the class; every note is added under this id, the one FacebookConfig gives the
	 * app.
	 */
	private static final String APP_ID = FacebookConfig.getAppId();
	/**
	 * Restarted for every test, so notes, likes and comments never carry over;
	 * returnsWhileTheServerIsBusy also locks this object to stall requests.
	 */
	private GraphServer server;

	@Before
	public void startServer() throws Exception {
		server = GraphServer.start();
	}

	@After
	public void stopServer() throws Exception {
		// The shared Facebook session is ended before the server goes, so a login in one test does
		// not carry into the next; menuLogsInAndOut relies on starting with the login title.
		FacebookConfig.getFacebook().logout(null);
		server.stop();
	}

	/** Opens the note as the list and the notification do, once its first load shows. */
	private static AnnouncementMessageActivity openMessage(String id, String text) throws InterruptedException {
		// The same two extras the list puts on its Intent when a row is tapped, as the first test
		// checks.
		Intent intent = new Intent().putExtra(AnnouncementListActivity.EXTRA_ID, id).putExtra(AnnouncementListActivity.EXTRA_MESSAGE, text);
		AnnouncementMessageActivity message = Robolectric.buildActivity(AnnouncementMessageActivity.class, intent).setup().get();
		TextView likes = message.findViewById(R.id.like_count);
		// An empty like count means the note's first load has not finished, and a test that
		// clicked before this would race that request.
		Hand.waitFor(() -> likes.length() > 0);
		return message;
	}

	/** Eight hours pass: the poll that falls due runs on the service's own thread, and ends. */
	private static void eightHoursPass() {
		// Moving the paused main looper on fires whatever poll falls due in that window; idling
		// the service thread's looper afterwards makes that poll finish before the caller asserts
		// on notifications or preferences.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(8));
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper.getThread().getName().equals("AnnouncementPollingService")) {
				shadowOf(looper).idle();
			}
		}
	}

	/** Whether the action returns while another thread keeps the graph server busy (for up to 2 s). */
	private boolean returnsWhileTheServerIsBusy(Runnable action) throws InterruptedException {
		// busy holds the action back until the holder owns the server's monitor, and returned
		// tells the holder that the action has come back.
		CountDownLatch busy = new CountDownLatch(1);
		CountDownLatch returned = new CountDownLatch(1);
		// An array so the lambda can hand its result out; it stays false if the wait is
		// interrupted.
		boolean[] inTime = new boolean[1];
		Thread holder = new Thread(() -> {
			synchronized (server) {
				busy.countDown();
				try {
					// True only if the action returned within 2 s while the lock was held; an
					// action that blocked on the server would wait out the 2 s, and the result
					// would be false.
					inTime[0] = returned.await(2, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		});
		holder.start();
		busy.await();
		action.run();
		returned.countDown();
		// After the join the monitor is released, so any stalled requests can run before the
		// caller asserts.
		holder.join();
		return inTime[0];
	}

	@Test
	public void listShowsTheNotesRefreshesAndOpensTheTappedOne() throws Exception {
		server.addNote(APP_ID, "Old", "Old news");
		// Added second, this note must come first in the list, which is therefore newest first.
		String newest = server.addNote(APP_ID, "New", "Fresh news");
		AnnouncementListActivity list = Robolectric.buildActivity(AnnouncementListActivity.class).setup().get();
		ListView notes = list.findViewById(android.R.id.list);
		Hand.waitFor(() -> notes.getAdapter() != null);
		assertEquals(2, notes.getCount());
		assertEquals("Fresh news", ((TextView) notes.getAdapter().getView(0, null, notes)).getText().toString());

		// Refresh starts the list activity again instead of reloading in place.
		list.findViewById(R.id.list_refresh).performClick();
		assertEquals(AnnouncementListActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		// Row 0 is the newest note, so its id and text travel to the message screen.
		notes.performItemClick(null, 0, 0);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(AnnouncementMessageActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(newest, open.getStringExtra(AnnouncementListActivity.EXTRA_ID));
		assertEquals("Fresh news", open.getStringExtra(AnnouncementListActivity.EXTRA_MESSAGE));
	}

	@Test
	public void messageShowsTheNoteWithItsLikesAndComments() throws Exception {
		String note = server.addNote(APP_ID, "Hello", "Hello all");
		// Bob signs in with his own Facebook object, so his comment is not the viewer's own, which
		// the last assert shows by the missing delete button.
		server.setSignInUser("7002", "Bob");
		Facebook bob = new Facebook(APP_ID);
		bob.authorize(null, null, new Facebook.DialogListener() {
			public void onComplete(Bundle values) {}
			public void onFacebookError(FacebookError e) { fail(e.getMessage()); }
			public void onError(DialogError e) { fail(e.getMessage()); }
			public void onCancel() {}
		});
		bob.request(note + "/likes", new Bundle(), "POST");
		Bundle comment = new Bundle();
		comment.putString("message", "Looks good");
		bob.request(note + "/comments", comment, "POST");

		AnnouncementMessageActivity message = openMessage(note, "Hello all");
		assertEquals("Hello all", ((TextView) message.findViewById(R.id.note_message)).getText().toString());
		assertEquals("1", ((TextView) message.findViewById(R.id.like_count)).getText().toString());
		LinearLayout comments = message.findViewById(R.id.comment_list);
		assertEquals(1, comments.getChildCount());
		ViewGroup row = (ViewGroup) comments.getChildAt(0);
		// A comment row's text is the author's name and the message, on two lines.
		assertEquals("Bob\nLooks good", ((TextView) row.getChildAt(0)).getText().toString());
		assertEquals("not the user's own: no delete button", 1, row.getChildCount());
	}

	@Test
	public void likeSignsInThenTogglesTheUsersLike() throws Exception {
		String note = server.addNote(APP_ID, "Hello", "Hello all");
		server.setSignInUser("7001", "Alice");
		AnnouncementMessageActivity message = openMessage(note, "Hello all");
		TextView count = message.findViewById(R.id.like_count);
		View like = message.findViewById(R.id.like_button);

		// The first tap signs Alice in as the server's sign-in user and likes the note; the second
		// removes the like, and getLikes lists user ids.
		like.performClick();
		Hand.waitFor(() -> "1".equals(count.getText().toString()) && like.isSelected());
		assertEquals(List.of("7001"), server.getLikes(note));
		like.performClick();
		Hand.waitFor(() -> "0".equals(count.getText().toString()) && !like.isSelected());
		assertEquals(List.of(), server.getLikes(note));
	}

	@Test
	public void addCommentPostsTheTypedTextAndTheOwnCommentDeletes() throws Exception {
		String note = server.addNote(APP_ID, "Hello", "Hello all");
		server.setSignInUser("7001", "Alice");
		AnnouncementMessageActivity message = openMessage(note, "Hello all");
		LinearLayout comments = message.findViewById(R.id.comment_list);
		EditText input = message.findViewById(R.id.new_comment);

		// A successful post shows the add_comment toast, clears the input and adds a row whose
		// second child is its delete button.
		input.setText("Nice one");
		message.findViewById(R.id.add_comment_button).performClick();
		Hand.waitFor(() -> comments.getChildCount() == 1);
		assertEquals(message.getString(R.string.add_comment), ShadowToast.getTextOfLatestToast());
		assertEquals("", input.getText().toString());
		assertEquals(List.of("Nice one"), server.getComments(note));

		((ViewGroup) comments.getChildAt(0)).getChildAt(1).performClick();
		// Waits for the tapped row to go, then checks the delete toast and that the server dropped
		// the comment.
		Hand.waitFor(() -> comments.getChildCount() == 0);
		assertEquals(message.getString(R.string.delete_comment), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(), server.getComments(note));
	}

	@Test
	public void aCommentThatCannotBePostedStaysInTheInput() throws Exception {
		String note = server.addNote(APP_ID, "Hello", "Hello all");
		server.setSignInUser("7001", "Alice");
		AnnouncementMessageActivity message = openMessage(note, "Hello all");
		// Logs in through the menu while the server still runs, so the failure below comes from
		// posting alone.
		RoboMenu menu = new RoboMenu(message);
		message.onCreateOptionsMenu(menu);
		message.onOptionsItemSelected(menu.getItem(0));
		server.stop();
		EditText input = message.findViewById(R.id.new_comment);
		input.setText("Nice one");
		message.findViewById(R.id.add_comment_button).performClick();
		// Any toast will do here, as long as it is not the success text and the typed text
		// survives.
		Hand.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertNotEquals(message.getString(R.string.add_comment), ShadowToast.getTextOfLatestToast());
		assertEquals("Nice one", input.getText().toString());
	}

	@Test
	public void tapsOfASignedInUserReturnWhileTheServerIsBusy() throws Exception {
		String note = server.addNote(APP_ID, "Hello", "Hello all");
		server.setSignInUser("7001", "Alice");
		AnnouncementMessageActivity message = openMessage(note, "Hello all");
		LinearLayout comments = message.findViewById(R.id.comment_list);
		EditText input = message.findViewById(R.id.new_comment);
		// The first comment gives an own row with a delete button for the stalled batch below to
		// tap.
		input.setText("First");
		message.findViewById(R.id.add_comment_button).performClick();
		Hand.waitFor(() -> comments.getChildCount() == 1);

		input.setText("Second");
		// Like, delete and add are all tapped while the server is held and must return within 2 s;
		// once it is released, the server ends with Alice's like and only the second comment.
		assertTrue(returnsWhileTheServerIsBusy(() -> {
			message.findViewById(R.id.like_button).performClick();
			((ViewGroup) comments.getChildAt(0)).getChildAt(1).performClick();
			message.findViewById(R.id.add_comment_button).performClick();
		}));
		Hand.waitFor(() -> server.getLikes(note).equals(List.of("7001")) && server.getComments(note).equals(List.of("Second")));
	}

	@Test
	public void menuLogsInAndOut() throws Exception {
		String note = server.addNote(APP_ID, "Hello", "Hello all");
		server.setSignInUser("7001", "Alice");
		AnnouncementMessageActivity message = openMessage(note, "Hello all");
		RoboMenu menu = new RoboMenu(message);
		message.onCreateOptionsMenu(menu);
		MenuItem item = menu.getItem(0);
		assertEquals(message.getString(R.string.login_menu), item.getTitle().toString());

		message.onOptionsItemSelected(item);
		assertTrue(FacebookConfig.getFacebook().isSessionValid());
		assertEquals(message.getString(R.string.logout_menu), item.getTitle().toString());
		// userId is filled in after login completes, later than the title change, so it is
		// awaited.
		Hand.waitFor(() -> "7001".equals(message.userId));

		message.onOptionsItemSelected(item);
		assertFalse(FacebookConfig.getFacebook().isSessionValid());
		// Logging out shows logout_message and puts the login title back.
		assertEquals(message.getString(R.string.logout_message), ShadowToast.getTextOfLatestToast());
		assertEquals(message.getString(R.string.login_menu), item.getTitle().toString());
	}

	@Test
	public void launcherStartsThePollingThatNotifiesOnceOfANewerNoteAndNotOfTheStoredOne() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Hand.start();
		// Starting the launcher must start the polling service; its intent is reused below to
		// build that service.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(AnnouncementPollingService.class.getName(), started.getComponent().getClassName());
		SharedPreferences pref = app.getSharedPreferences(app.getString(R.string.regina_pref_name), Context.MODE_PRIVATE);
		String stored = app.getString(R.string.announcement_recent_note_id);
		// Storing the old note's id as the most recent one keeps the first poll silent.
		pref.edit().putString(stored, server.addNote(APP_ID, "Old", "Old news")).commit();
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		// Start id 1 with no flags.
		Robolectric.buildService(AnnouncementPollingService.class, started).create().startCommand(0, 1);

		eightHoursPass();
		assertEquals(0, shadowOf(manager).size());
		String newer = server.addNote(APP_ID, "New", "Fresh news");
		eightHoursPass();
		// Notification id 1 carries a pending intent that opens the newer note directly, and the
		// stored id moves on to that note.
		Intent open = shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent();
		assertEquals(AnnouncementMessageActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(newer, open.getStringExtra(AnnouncementListActivity.EXTRA_ID));
		assertEquals("Fresh news", open.getStringExtra(AnnouncementListActivity.EXTRA_MESSAGE));
		assertEquals(newer, pref.getString(stored, null));
		// After the user clears the notification, the next poll must not notify again for the note
		// already stored.
		manager.cancelAll();
		eightHoursPass();
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void theNotificationOfANewerNoteOpensThatNote() throws Exception {
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		server.addNote(APP_ID, "Third", "Third news");
		// No id is stored here, and the service is built without the launcher's intent.
		Robolectric.buildService(AnnouncementPollingService.class).create().startCommand(0, 1);
		eightHoursPass();
		String fourth = server.addNote(APP_ID, "Fourth", "Fourth news");
		eightHoursPass();
		// Only what notification 1 holds after the second poll is checked, so it must carry the
		// fourth note whether or not the first poll posted one.
		Intent open = shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent();
		assertEquals(fourth, open.getStringExtra(AnnouncementListActivity.EXTRA_ID));
		assertEquals("Fourth news", open.getStringExtra(AnnouncementListActivity.EXTRA_MESSAGE));
	}

	@Test
	public void aPollLeavesTheMainThreadFreeWhileTheServerIsBusy() throws Exception {
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		server.addNote(APP_ID, "New", "Fresh news");
		Robolectric.buildService(AnnouncementPollingService.class).create().startCommand(0, 1);
		// Eight hours of main-looper time must pass within 2 s while the server is held, so the
		// due poll's request cannot run on the main thread; the notification follows once the
		// holder lets go.
		assertTrue(returnsWhileTheServerIsBusy(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(8))));
		Hand.waitFor(() -> shadowOf(manager).size() == 1);
	}
}
