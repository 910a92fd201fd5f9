/*
 * Tests LiveDownloadService by sending it broadcast commands under Robolectric. Each test writes
 * random bytes into filesDir/vodserver together with a livevod row holding only the vodId, sends
 * add, stop, begin, delete or refresh, and checks the row's status and localPath, the copied file,
 * toasts and the list broadcasts. The service copies off the main thread and reports through the
 * main looper, so tests idle that looper in a polling loop until the row reaches the status they
 * expect. A new service is created before each test and destroyed after it.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.live.vod.VodDownEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** Task ids differ between tests, since the downloader's list lives as long as the process. */
@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
	/**
	 * The row stores statuses as text, so the status number is compared as its decimal string.
	 */
	private static final String FINISH = VodDownLoadStatus.FINISH.getStatus() + "";

	private Application app;
	private DatabaseUtil database;
	private ServiceController<LiveDownloadService> controller;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		database = new DatabaseUtil(app);
		// The service is created before any command is broadcast, and tearDown destroys it, so
		// every test starts with a new service.
		controller = Robolectric.buildService(LiveDownloadService.class).create();
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	/** A recording on the stand-in server, and its row, as the list screens insert it. */
	private byte[] recording(String vodId) throws Exception {
		// Random content makes the byte-for-byte comparison fail if a task ever copies another
		// recording's file.
		byte[] content = new byte[20000];
		new Random().nextBytes(content);
		File server = new File(app.getFilesDir(), "vodserver");
		server.mkdirs();
		Files.write(new File(server, vodId).toPath(), content);
		ContentValues row = new ContentValues();
		row.put("vodId", vodId);
		// Only vodId is set; status and localPath stay null until the service writes them.
		database.getWritableDatabase().insert(DatabaseUtil.TABLE_LIVE_VOD, null, row);
		return content;
	}

	private static Intent command(String action, String vodId) {
		return new Intent(action).putExtra("vodId", vodId);
	}

	private void send(Intent command) {
		app.sendBroadcast(command);
		// sendBroadcast only queues the intent; idling the main looper delivers it to the
		// service's receiver before the method returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String status(String vodId) {
		return database.queryByVodId(vodId).status;
	}

	/** Runs the main thread, where the downloader reports, until the condition holds. */
	private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// At most 1000 rounds of idle plus 5 ms sleep, so roughly five seconds; the final assert
		// makes a timeout fail the test.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue(condition.getAsBoolean());
	}

	private void assertDownloaded(String vodId, byte[] content) throws Exception {
		idleUntil(() -> FINISH.equals(status(vodId)));
		// localPath is read back from the row that the service updated, and the file there must
		// hold exactly the server's bytes.
		assertArrayEquals(content, Files.readAllBytes(new File(database.queryByVodId(vodId).localPath).toPath()));
	}

	private List<Intent> lists() {
		List<Intent> lists = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (GlobalConsts.ACTION_LIVE_NOTIFYLIST.equals(intent.getAction()))
				lists.add(intent);
		return lists;
	}

	@SuppressWarnings("unchecked")
	private List<VodDownEntity> lastList() {
		List<Intent> lists = lists();
		// The newest list broadcast carries the whole task list under vodentity; with no list sent
		// yet, get(-1) throws.
		return (List<VodDownEntity>) lists.get(lists.size() - 1).getSerializableExtra("vodentity");
	}

	private VodDownEntity task(String vodId) {
		for (VodDownEntity entity : lastList())
			if (entity.downloadId.equals(vodId))
				return entity;
		return null;
	}

	@Test
	public void addDownloadsTheRecordingReportingEachChange() throws Exception {
		byte[] content = recording("add");
		List<String> rowStatuses = new ArrayList<>();
		List<Integer> indexes = new ArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				assertEquals(0, intent.getIntExtra("flag", -1));
				indexes.add(intent.getIntExtra("index", -1));
				String status = status("add");
				// A status is recorded only when it differs from the last one, so repeated reports
				// in one state count once.
				if (!status.equals(rowStatuses.isEmpty() ? null : rowStatuses.get(rowStatuses.size() - 1)))
					rowStatuses.add(status);
			}
		}, new IntentFilter(GlobalConsts.ACTION_LIVE_NOTIFYLIST));

		send(command(GlobalConsts.ACTION_LIVE_ADD, "add"));

		assertDownloaded("add", content);
		assertEquals(List.of("100", VodDownLoadStatus.START.getStatus() + "", FINISH), rowStatuses);
		for (int i = 1; i < indexes.size(); i++)
			assertTrue(indexes.get(i) > indexes.get(i - 1));
		assertEquals(VodDownLoadStatus.FINISH.getStatus(), task("add").nStatus);
		assertEquals(100, task("add").nPercent);
		// nLength equals the recording's size, 20000 bytes.
		assertEquals(content.length, task("add").nLength);
	}

	@Test
	public void addTellsOfUnknownQueuedAndEmptyIds() throws Exception {
		recording("queued");
		send(command(GlobalConsts.ACTION_LIVE_ADD, "missing"));
		assertEquals("目标不存在", ShadowToast.getTextOfLatestToast());
		assertTrue(lists().isEmpty());

		// Not idled, so this add and the next are delivered in the same idle, and the second one
		// finds the task already queued.
		app.sendBroadcast(command(GlobalConsts.ACTION_LIVE_ADD, "queued"));
		send(command(GlobalConsts.ACTION_LIVE_ADD, "queued"));
		assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());

		send(command(GlobalConsts.ACTION_LIVE_ADD, ""));
		assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedCopyIsMarkedFailed() throws Exception {
		recording("failing");
		// A directory where the downloaded file would be written makes the copy fail, so the row
		// must end as FAILED.
		new File(app.getFilesDir(), "vod/failing").mkdirs();

		send(command(GlobalConsts.ACTION_LIVE_ADD, "failing"));

		String failed = VodDownLoadStatus.FAILED.getStatus() + "";
		idleUntil(() -> failed.equals(status("failing")));
	}

	@Test
	public void stopHaltsATaskAndBeginDownloadsItToTheEnd() throws Exception {
		byte[] content = recording("stopped");
		// Add and stop are delivered in one idle, so the stop reaches the task before its copy
		// finishes; the sleep and idle let any late report arrive before the row is checked.
		app.sendBroadcast(command(GlobalConsts.ACTION_LIVE_ADD, "stopped"));
		send(command(GlobalConsts.ACTION_LIVE_STOP, "stopped"));
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(VodDownLoadStatus.STOP.getStatus() + "", status("stopped"));
		assertFalse(new File(app.getFilesDir(), "vod/stopped").exists());

		// Begin restarts the stopped task, and the file must end up complete.
		send(command(GlobalConsts.ACTION_LIVE_BEGIN, "stopped"));
		assertDownloaded("stopped", content);
	}

	@Test
	public void deleteRemovesTasksAndTheirFiles() throws Exception {
		byte[] content = recording("deleted");
		send(command(GlobalConsts.ACTION_LIVE_ADD, "deleted"));
		assertDownloaded("deleted", content);
		// The path is read before deleting, since the check afterwards is that this file is gone.
		File file = new File(database.queryByVodId("deleted").localPath);

		// Delete takes a list of vodIds under vodlist and removes both the tasks and their files.
		send(new Intent(GlobalConsts.ACTION_LIVE_DELETE)
				.putStringArrayListExtra("vodlist", new ArrayList<>(Collections.singletonList("deleted"))));

		assertFalse(file.exists());
		assertNull(task("deleted"));
	}

	@Test
	public void refreshSendsTheCurrentList() throws Exception {
		recording("listed");
		send(command(GlobalConsts.ACTION_LIVE_ADD, "listed"));
		idleUntil(() -> FINISH.equals(status("listed")));
		int sent = lists().size();

		// A refresh with no extras must send exactly one more list, which still shows the finished
		// task.
		send(new Intent(GlobalConsts.ACTION_LIVE_NOTIFYLIST_SERVICE));

		assertEquals(sent + 1, lists().size());
		assertEquals(VodDownLoadStatus.FINISH.getStatus(), task("listed").nStatus);
	}

	@Test
	public void unfinishedTasksResumeWhenTheServiceIsCreatedAgain() throws Exception {
		byte[] content = recording("resumed");
		app.sendBroadcast(command(GlobalConsts.ACTION_LIVE_ADD, "resumed"));
		// The destroy is posted to the main looper so it runs in the same idle just after the add
		// is delivered, which leaves the task unfinished; the new service must then resume it from
		// the row and finish the copy.
		new Handler(Looper.getMainLooper()).post(controller::destroy);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(FINISH.equals(status("resumed")));

		controller = Robolectric.buildService(LiveDownloadService.class).create();
		assertDownloaded("resumed", content);
	}
}
