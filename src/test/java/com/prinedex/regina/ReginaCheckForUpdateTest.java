/*
 * Runs the update screen against a local update server that serves a three-item list and two apk
 * files from a temporary folder. setUp marks the card as mounted, installs an older Tasks and
 * sends a connected Wi-Fi broadcast. Without developer mode a row tap opens the market. With it,
 * taps and Update all download apks, delete old files and start the installer, whose results the
 * test passes back by hand. The last tests cover a missing server and one that never answers.
 */
package com.prinedex.regina;

import static com.prinedex.regina.Hand.confirm;
import static com.prinedex.regina.Hand.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import example.updates.UpdateServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReginaCheckForUpdateTest {
	private static final String TASKS = ReginaPreference.PACKAGE_NAME_TASKS;
	private static final String WEATHER = ReginaPreference.PACKAGE_NAME_WEATHER;

	/** Three components: tasks 1.1.0 installed, weather not installed, the launcher itself current. */
	private static final String LIST = "<list>"
			+ "<item><name>Tasks</name><package>" + TASKS + "</package><ver>10200</ver><date>2011-03-04 10:00</date>"
			+ "<path>https://updates.example/apk/Tasks_1.2.0.apk</path>"
			+ "<reset_target_path>tasks.db</reset_target_path><reset_target_path> cache/tasks.idx </reset_target_path>"
			+ "<changelog>Due dates</changelog><appid>7</appid></item>\n"
			+ "<item><name>Weather</name><package>" + WEATHER + "</package><ver>10003</ver><date>2011-02-20</date>"
			+ "<path>https://updates.example/apk/Weather_1.0.3.apk</path></item>\n"
			+ "<item><name>ReginaLauncher</name><package>com.prinedex.regina</package><ver>10000</ver><date>2011-01-10</date>"
			+ "<path>https://updates.example/apk/ReginaLauncher_1.0.0.apk</path></item>"
			+ "</list>";

	/**
	 * This folder is the server's root: serve puts the list file at its top, and setUp puts the
	 * apks under apk/, the folder named in each item's path.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	private UpdateServer mServer;
	/**
	 * Filled with 7 and 9 in setUp, so each download can be compared byte for byte; the 5000-byte
	 * length also becomes the progress dialog's maximum.
	 */
	private final byte[] mTasksApk = new byte[5000];
	private final byte[] mWeatherApk = new byte[3000];

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Version code 10100 is below the list's 10200, so Tasks counts as an update. Weather
		// stays uninstalled and counts too.
		install(TASKS, 10100);
		// The system's sticky connectivity broadcast, which the screens read when they resume.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
				0, true, NetworkInfo.State.CONNECTED);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(
				new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		Arrays.fill(mTasksApk, (byte) 7);
		Arrays.fill(mWeatherApk, (byte) 9);
		File apk = mFolder.newFolder("apk");
		Files.write(new File(apk, "Tasks_1.2.0.apk").toPath(), mTasksApk);
		Files.write(new File(apk, "Weather_1.0.3.apk").toPath(), mWeatherApk);
	}

	@After
	public void stopServer() {
		if (mServer != null) {
			mServer.stop();
		}
	}

	/**
	 * Registers a package with the shadow package manager so the screen finds its installed
	 * version; the second test calls it again with 10200 to replace the entry after the installer
	 * step.
	 */
	private static void install(String packageName, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	private void serve(String fileName) throws Exception {
		// The same list is always written; only the file name varies. Each test picks the name for
		// its mode: market.xml with developer mode off, version.xml with it on.
		Files.writeString(new File(mFolder.getRoot(), fileName).toPath(), LIST);
		mServer = UpdateServer.start(mFolder.getRoot());
	}

	/** The update address on a slow network: connections are taken and nothing answers until it closes. */
	private static ServerSocket stalled() throws IOException {
		// A backlog of 50 lets the operating system complete connections without accept ever being
		// called, so a client connects and then gets no reply until the socket closes.
		return new ServerSocket(443, 50, InetAddress.getByName("127.0.0.2"));
	}

	private static void setDeveloperMode() {
		// Written into the preferences file before any screen is built, so the screens open in
		// developer mode.
		RuntimeEnvironment.getApplication().getSharedPreferences("regina_preferences", Context.MODE_PRIVATE).edit()
				.putBoolean(ReginaPreference.KEY_DEVELOPER_MODE, true).commit();
	}

	/** The screen as the version item opens it, once its list has been read. */
	private static ReginaCheckForUpdate open() throws InterruptedException {
		ReginaCheckForUpdate screen = Robolectric.buildActivity(ReginaCheckForUpdate.class).setup().get();
		// Polling until the status text shows keeps the row checks from running before the fetch
		// ends.
		waitFor(() -> screen.findViewById(R.id.statustext).isShown());
		return screen;
	}

	private static String status(Activity screen) {
		return ((TextView) screen.findViewById(R.id.statustext)).getText().toString();
	}

	private static String row(ReginaCheckForUpdate screen, int position) {
		// Builds a fresh row view and joins its three texts with " | ", as in "Tasks | Installed:
		// 1.1.0 | Latest: 1.2.0".
		View view = screen.getListAdapter().getView(position, null, screen.getListView());
		return ((TextView) view.findViewById(R.id.nameplatetext)).getText() + " | "
				+ ((TextView) view.findViewById(R.id.devicetext)).getText() + " | "
				+ ((TextView) view.findViewById(R.id.servertext)).getText();
	}

	/** The download folder, as UpdaterTask names it. */
	private static File downloads() {
		return new File(ReflectionHelpers.<String>getStaticField(UpdaterTask.class, "filePath"));
	}

	/** Waits for the downloads to end and returns the installer intents started. */
	private static List<Intent> installers(Activity parent, int count) throws InterruptedException {
		List<Intent> started = new ArrayList<Intent>();
		waitFor(() -> {
			// Drained intents persist between polls because the list lives outside the lambda.
			// Each one goes to the front, reversing the order the shadow hands them out.
			for (IntentForResult i; (i = shadowOf(parent).getNextStartedActivityForResult()) != null;) {
				started.add(0, i.intent);
			}
			// The wait ends at exactly count intents: 1 after a single tap, 2 after Update all.
			return started.size() == count;
		});
		for (Intent i : started) {
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			// Each must be a view intent typed as an Android package archive, the form that opens
			// the system installer.
			assertEquals("application/vnd.android.package-archive", i.getType());
		}
		return started;
	}

	@Test
	public void listsEachComponentWithItsVersionsAndATapOpensTheMarket() throws Exception {
		serve("market.xml");
		ReginaCheckForUpdate screen = open();
		// Two of the three rows count: Tasks is installed at 1.1.0 with 1.2.0 out, and Weather is
		// not installed. The launcher is already at its latest version.
		assertEquals("2 updates available.", status(screen));
		assertEquals(View.GONE, screen.findViewById(R.id.updateAll).getVisibility());
		ListAdapter list = screen.getListAdapter();
		assertEquals(3, list.getCount());
		assertEquals("Tasks | Installed: 1.1.0 | Latest: 1.2.0", row(screen, 0));
		assertEquals("Weather | Not installed | Latest: 1.0.3", row(screen, 1));
		assertEquals("ReginaLauncher | Installed: 1.0.0 | Latest: 1.0.0", row(screen, 2));
		assertTrue(list.isEnabled(0));
		assertTrue(list.isEnabled(1));
		// Rows with nothing to update are disabled, so only Tasks and Weather take taps.
		assertFalse(list.isEnabled(2));

		XMLRecord tasks = (XMLRecord) list.getItem(0);
		assertEquals("https://updates.example/apk/Tasks_1.2.0.apk", tasks.getUrl());
		assertEquals("2011-03-04 10:00", tasks.getDate());
		assertEquals("Due dates", tasks.getChangeLog());
		assertEquals("7", tasks.getAppid());
		// Both reset_target_path elements are kept in order, with the spaces around the second one
		// trimmed. An item with none gives null, not an empty list.
		assertEquals(List.of("tasks.db", "cache/tasks.idx"), tasks.getResetList());
		assertNull(((XMLRecord) list.getItem(1)).getResetList());

		shadowOf(screen.getListView()).performItemClick(0);
		Intent market = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// Outside developer mode, a tap hands the package to the market app instead of downloading
		// it.
		assertEquals("market://details?id=" + TASKS, market.getDataString());
	}

	@Test
	public void inDeveloperModeATapDownloadsCleansUpAndStartsTheInstaller() throws Exception {
		setDeveloperMode();
		serve("version.xml");
		ReginaCheckForUpdate screen = open();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.updateAll).getVisibility());
		File downloads = downloads();
		downloads.mkdirs();
		new File(downloads, "cache").mkdirs();
		// Old files in the download folder: the previous Tasks apk, the two reset targets named in
		// the list, and an older Weather apk that this update must not touch.
		for (String old : new String[] { "Tasks_1.1.0.apk", "tasks.db", "cache/tasks.idx", "Weather_1.0.2.apk" }) {
			assertTrue(new File(downloads, old).createNewFile());
		}

		shadowOf(screen.getListView()).performItemClick(0);
		// In developer mode the tap starts the updater for a result; building the updater from
		// that intent plays the system's part.
		IntentForResult open = shadowOf(screen).getNextStartedActivityForResult();
		ReginaUpdater updater = Robolectric.buildActivity(ReginaUpdater.class, open.intent).setup().get();
		assertEquals("Tasks", ((TextView) updater.findViewById(R.id.appName)).getText().toString());
		// The release line shows the version name and the date cut to its day.
		assertEquals("1.2.0 / 2011-03-04", ((TextView) updater.findViewById(R.id.releaseInfo)).getText().toString());
		updater.findViewById(R.id.OK).performClick();
		// Because Tasks lists reset targets, OK first asks about the reset; the prompt is the
		// warning string with a question mark added.
		assertEquals(updater.getString(R.string.ru_warning_reset) + "?",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		confirm();
		Intent installer = installers(updater, 1).get(0);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Max and progress both equal the 5000 served bytes, so the whole file arrived, and the
		// dialog is closed once the download ends.
		assertEquals(mTasksApk.length, progress.getMax());
		assertEquals(mTasksApk.length, progress.getProgress());
		assertFalse(progress.isShowing());
		File apk = new File(installer.getData().getPath());
		assertEquals(new File(downloads, "Tasks_1.2.0.apk").getCanonicalFile(), apk.getCanonicalFile());
		assertArrayEquals(mTasksApk, Files.readAllBytes(apk.toPath()));
		// The old Tasks apk and both reset targets are deleted, including the one in the cache
		// subfolder. The Weather apk stays because only Tasks was updated.
		assertFalse(new File(downloads, "Tasks_1.1.0.apk").exists());
		assertFalse(new File(downloads, "tasks.db").exists());
		assertFalse(new File(downloads, "cache/tasks.idx").exists());
		assertTrue(new File(downloads, "Weather_1.0.2.apk").exists());

		// The installer's part: the package is replaced, then both screens get their results.
		install(TASKS, 10200);
		// An OK result from the installer finishes the updater; its result code is then passed on
		// to the list screen by hand.
		shadowOf(updater).receiveResult(installer, Activity.RESULT_OK, null);
		assertTrue(updater.isFinishing());
		shadowOf(screen).receiveResult(open.intent, shadowOf(updater).getResultCode(), null);
		assertEquals("Tasks updated.", ShadowToast.getTextOfLatestToast());
		// With 10200 now installed, Tasks drops out of the count and its row is disabled.
		assertEquals("1 update available.", status(screen));
		assertFalse(screen.getListAdapter().isEnabled(0));
	}

	@Test
	public void updateAllDownloadsEveryComponentWithAnUpdate() throws Exception {
		setDeveloperMode();
		serve("version.xml");
		ReginaCheckForUpdate screen = open();
		screen.findViewById(R.id.updateAll).performClick();
		// Update all asks once, then downloads both components that have an update.
		confirm();
		List<String> apks = new ArrayList<String>();
		for (Intent installer : installers(screen, 2)) {
			apks.add(new File(installer.getData().getPath()).getName());
		}
		assertEquals(List.of("Tasks_1.2.0.apk", "Weather_1.0.3.apk"), apks);
		assertArrayEquals(mWeatherApk, Files.readAllBytes(new File(downloads(), "Weather_1.0.3.apk").toPath()));
	}

	@Test
	public void withoutTheServerOnlyTheLauncherItselfIsListed() throws Exception {
		ReginaCheckForUpdate screen = open();
		// With no server running the fetch fails, so the status shows the network string and
		// Update all is disabled.
		assertEquals(screen.getString(R.string.ru_status_network_disable), status(screen));
		assertFalse(screen.findViewById(R.id.updateAll).isEnabled());
		assertEquals(1, screen.getListAdapter().getCount());
		// The launcher's own row is still built from its installed version, with dashes where the
		// latest version is unknown.
		assertEquals("ReginaLauncher | Installed: 1.0.0 | Latest: --.--.--", row(screen, 0));
		assertNotNull(screen.getListAdapter().getItem(0));
	}

	@Test
	public void updateAllLeavesTheScreenFreeWhileTheServerIsSlowToAnswer() throws Exception {
		setDeveloperMode();
		serve("version.xml");
		ReginaCheckForUpdate screen = open();
		mServer.stop();
		mServer = null;
		ServerSocket server = stalled();
		// The stalled socket closes after 3 seconds, which ends the hang and makes the download
		// fail.
		Executors.newSingleThreadScheduledExecutor().schedule(() -> { server.close(); return null; }, 3, TimeUnit.SECONDS);
		screen.findViewById(R.id.updateAll).performClick();
		confirm();
		// Confirm returns while the socket is still open, which shows the download does not block
		// the thread that handled the click.
		assertFalse("the confirmation waited for the server", server.isClosed());
		waitFor(() -> screen.getString(R.string.ru_download_failed).equals(ShadowToast.getTextOfLatestToast()));

		// After the failure, Update all starts again.
		ShadowToast.reset();
		// The toast record was cleared just before, so only a new failure toast can end the next
		// wait.
		screen.findViewById(R.id.updateAll).performClick();
		confirm();
		waitFor(() -> screen.getString(R.string.ru_download_failed).equals(ShadowToast.getTextOfLatestToast()));
	}
}
