/*
 * Stand-in for the live-class SDK's recording downloader, which no registry here serves and whose
 * recording server can't be reached. A folder stands in for that server: each recording is a file
 * in <files dir>/vodserver, named by its download id. Tasks are copied one at a time on a
 * background thread into the download folder (<files dir>/vod, unless instance() is given one);
 * each callback runs on the main thread, and the copy goes on once it has run.
 */
package com.gensee.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public class VodDownLoader {

	public interface OnDownloadListener {
		void onDLPrepare(String downloadId);

		void onDLStart(String downloadId);

		void onDLPosition(String downloadId, int nPercent);

		void onDLFinish(String downloadId, String localPath);

		void onDLStop(String downloadId);

		void onDLError(String downloadId, int errCode);
	}

	/** The tasks live as long as the process, so a loader made again finds those left unfinished. */
	private static final List<VodDownLoadEntity> downloads = new CopyOnWriteArrayList<>();

	private final OnDownloadListener listener;
	private final File serverDir;
	private final File downloadDir;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final LinkedList<VodDownLoadEntity> waiting = new LinkedList<>();
	private final Thread worker = new Thread(this::work, "VodDownLoader");
	private VodDownLoadEntity current;
	private boolean autoDownloadNext;
	/** A task has ended since download() was last called: without auto download, the queue waits. */
	private boolean ended;
	private volatile boolean released;

	private VodDownLoader(Context context, OnDownloadListener listener, String downloadDir) {
		this.listener = listener;
		serverDir = new File(context.getFilesDir(), "vodserver");
		this.downloadDir = downloadDir != null ? new File(downloadDir)
				: new File(context.getFilesDir(), "vod");
		worker.setDaemon(true);
		worker.start();
	}

	public static VodDownLoader instance(Context context, OnDownloadListener listener,
			String downloadDir) {
		return new VodDownLoader(context, listener, downloadDir);
	}

	public synchronized void setAutoDownloadNext(boolean autoDownloadNext) {
		this.autoDownloadNext = autoDownloadNext;
		notifyAll();
	}

	/** 5: empty id; 4: no such recording; 1: already waiting or downloading; 0: queued. */
	public synchronized int download(String downloadId) {
		if (downloadId == null || downloadId.isEmpty())
			return 5;
		File recording = new File(serverDir, downloadId);
		if (!recording.isFile())
			return 4;
		VodDownLoadEntity task = find(downloadId);
		if (task != null && (task == current || waiting.contains(task)))
			return 1;
		if (task == null) {
			task = new VodDownLoadEntity(downloadId, recording.getName(), "");
			downloads.add(task);
		}
		task.nStatus = VodDownLoadStatus.WAIT.getStatus();
		task.nPercent = 0;
		task.nLength = recording.length();
		listener.onDLPrepare(downloadId);
		waiting.add(task);
		ended = false;
		notifyAll();
		return 0;
	}

	/** Halts a waiting or running task. */
	public synchronized void stop(String downloadId) {
		VodDownLoadEntity task = find(downloadId);
		if (task == null || (task != current && !waiting.remove(task)))
			return;
		if (task == current)
			current = null;
		task.nStatus = VodDownLoadStatus.STOP.getStatus();
		listener.onDLStop(downloadId);
	}

	/** Stops and removes the tasks, with their downloaded files. */
	public synchronized void delete(List<String> downloadIds) {
		for (String downloadId : downloadIds) {
			VodDownLoadEntity task = find(downloadId);
			if (task == null)
				continue;
			waiting.remove(task);
			if (task == current)
				current = null;
			task.nStatus = VodDownLoadStatus.STOP.getStatus();
			downloads.remove(task);
			new File(downloadDir, downloadId).delete();
		}
	}

	public List<VodDownLoadEntity> getDownloadList() {
		return new ArrayList<>(downloads);
	}

	/** Ends the worker; the tasks it leaves unfinished keep their status. */
	public void release() {
		synchronized (this) {
			released = true;
			notifyAll();
		}
		worker.interrupt();
	}

	private VodDownLoadEntity find(String downloadId) {
		for (VodDownLoadEntity task : downloads)
			if (task.downLoadId.equals(downloadId))
				return task;
		return null;
	}

	private void work() {
		while (true) {
			VodDownLoadEntity task;
			synchronized (this) {
				try {
					while (!released && (waiting.isEmpty() || (ended && !autoDownloadNext)))
						wait();
				} catch (InterruptedException e) {
					return;
				}
				if (released)
					return;
				task = current = waiting.poll();
				task.nStatus = VodDownLoadStatus.START.getStatus();
			}
			copy(task);
			synchronized (this) {
				ended = true;
				if (current == task)
					current = null;
			}
		}
	}

	private void copy(VodDownLoadEntity task) {
		final String id = task.downLoadId;
		final File target = new File(downloadDir, id);
		File recording = new File(serverDir, id);
		File part = null;
		deliver(task, () -> listener.onDLStart(id));
		try {
			downloadDir.mkdirs();
			part = File.createTempFile(id, ".part", downloadDir);
			try (InputStream in = new FileInputStream(recording);
					OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				long done = 0;
				for (int n; isCurrent(task) && (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
					done += n;
					final int percent = (int) (done * 100 / task.nLength);
					if (percent != task.nPercent) {
						task.nPercent = percent;
						deliver(task, () -> listener.onDLPosition(id, percent));
					}
				}
			}
			synchronized (this) {
				if (isCurrent(task) && !part.renameTo(target))
					throw new IOException("cannot write " + target);
			}
		} catch (IOException e) {
			if (end(task, VodDownLoadStatus.FAILED))
				deliver(task, () -> listener.onDLError(id, 0));
			return;
		} finally {
			if (part != null)
				part.delete();
		}
		if (end(task, VodDownLoadStatus.FINISH))
			deliver(task, () -> listener.onDLFinish(id, target.getAbsolutePath()));
	}

	private synchronized boolean isCurrent(VodDownLoadEntity task) {
		return !released && current == task;
	}

	/** Ends the running task, unless it was stopped or deleted, or the loader released. */
	private synchronized boolean end(VodDownLoadEntity task, VodDownLoadStatus status) {
		if (!isCurrent(task))
			return false;
		task.nStatus = status.getStatus();
		if (status == VodDownLoadStatus.FINISH)
			task.nPercent = 100;
		current = null;
		return true;
	}

	/**
	 * Runs a callback on the main thread and waits for it; it is dropped when the task's status
	 * has changed meanwhile (stopped, deleted or queued again) or the loader was released.
	 */
	private void deliver(final VodDownLoadEntity task, final Runnable callback) {
		final int status = task.nStatus;
		final CountDownLatch delivered = new CountDownLatch(1);
		mainHandler.post(() -> {
			if (!released && task.nStatus == status)
				callback.run();
			delivered.countDown();
		});
		try {
			delivered.await();
		} catch (InterruptedException e) {
			// released: the copy ends at its next check
		}
	}
}
