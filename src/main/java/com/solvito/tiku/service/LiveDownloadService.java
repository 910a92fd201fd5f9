/*
 * Runs the VOD download queue in the background. On creation it resumes entries whose status is
 * start, begin, wait or deny, then handles broadcasts that add, delete, begin, stop or refresh
 * downloads. The downloader reports every state change back to this service as its listener. Apart
 * from onDLPosition, each callback loads the matching LiveVod row through DatabaseUtil and writes
 * the new status back; onDLStop does so only when the stored status is non-empty. notifyData then
 * broadcasts a snapshot of the downloader's whole list, so listeners get the full list each time
 * rather than a change.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener{

    private static final String TAG = "DownloadService";

    private VodDownLoader mVodDownLoader;

    private LiveReceiver receiver;

    private IntentFilter filter;

    private DatabaseUtil baseUtil;

    /**
     * Static, so the count carries on across service instances in the same process. Each
     * notifyData broadcast sends the current value and then increments it, which gives listeners a
     * rising sequence number.
     */
    private static int index = 0;

    private String currentVodId;

    private static final int DURTIME = 2000;

    @Override
    public void onCreate() {
        super.onCreate();
        // The database helper is created before the downloader is obtained, because the
        // downloader's callbacks read and write rows through it.
        baseUtil = new DatabaseUtil(this);
        ChatResource.initChatResource(this);
        // Passing this service as the listener is what routes every onDL* callback below to this
        // class.
        mVodDownLoader = VodDownLoader.instance(this, LiveDownloadService.this, null);
        //自动下载模式
        mVodDownLoader.setAutoDownloadNext(true);
        // Entries in any status other than the four checked here stay as they are and are not
        // restarted.
        List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
        for (int i = 0; i < downloadList.size(); i++) {
            if (downloadList.get(i).getnStatus() == VodDownLoadStatus.START.getStatus()
                    || downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN.getStatus()
                    || downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT.getStatus()
                    || downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY.getStatus()) {
                mVodDownLoader.download(downloadList.get(i).getDownLoadId());// 根据点播id开始下载
            }
        }

        //注册广播
        receiver = new LiveReceiver();
        filter = new IntentFilter();
        filter.addAction(GlobalConsts.ACTION_LIVE_ADD);//添加下载项
        filter.addAction(GlobalConsts.ACTION_LIVE_DELETE);//删除下载项
        filter.addAction(GlobalConsts.ACTION_LIVE_BEGIN);//开始下载
        filter.addAction(GlobalConsts.ACTION_LIVE_STOP);//停止下载
        filter.addAction(GlobalConsts.ACTION_LIVE_NOTIFYLIST_SERVICE);//刷新
        // From API 33 a runtime receiver must declare whether it is exported.
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null makes this a started-only service; clients talk to it only through
        // broadcasts.
        return null;
    }

    /**
     * 视频下载完毕回调
     *
     * @param downloadId 下载任务 id
     * @param localPath  下载后本地地址
     */
    @Override
    public void onDLFinish(String downloadId, String localPath) {
        LiveVod vodBean = baseUtil.queryByVodId(downloadId);
        // The status column holds text, so the numeric status is turned into a string before it is
        // saved.
        vodBean.status = VodDownLoadStatus.FINISH.getStatus() + "";
        vodBean.localPath = localPath;
        baseUtil.UpdateVodId(vodBean, downloadId);
        // The flag argument only switches on extra logging when it is 5; the broadcast itself
        // always carries flag 0.
        notifyData(5);
        Log.v("LiveLoad", "vodBean.status -- " + vodBean.status + ", localPath= " + localPath);
    }

    /**
     * 视频下载进度回调
     *
     * @param downloadId 下载任务 id
     * @param nPercent   下载进度
     */
    @Override
    public void onDLPosition(String downloadId, int nPercent) {
        // Progress is not stored in the database; listeners read nPercent from the broadcast
        // snapshot.
        notifyData(6);
    }

    /**
     * 视频下载时的等待回调
     *
     * @param downloadId 下载任务 id
     */
    @Override
    public void onDLPrepare(String downloadId) {
        GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downloadId);
        currentVodId = downloadId;
        LiveVod vodBean = baseUtil.queryByVodId(downloadId);
        // Writes the literal "100" here rather than a VodDownLoadStatus value.
        vodBean.status = "100";
        baseUtil.UpdateVodId(vodBean, downloadId);
        notifyData(7);
    }

    /**
     * 开始下载回调
     *
     * @param downloadId 下载任务 id
     */
    @Override
    public void onDLStart(String downloadId) {
        GenseeLog.i(TAG, "onDLStart downLoadId = " + downloadId);
        LiveVod vodBean = baseUtil.queryByVodId(downloadId);
        vodBean.status = VodDownLoadStatus.START.getStatus() + "";
        baseUtil.UpdateVodId(vodBean, downloadId);
        notifyData(8);
    }

    /**
     * 下载停止回调
     *
     * @param downloadId 下载任务 id
     */
    @Override
    public void onDLStop(String downloadId) {
        LiveVod vodBean = baseUtil.queryByVodId(downloadId);
        // A row whose status is the empty string is left untouched, and no broadcast is sent for
        // it.
        if (!"".equals(vodBean.status)) {
            vodBean.status = VodDownLoadStatus.STOP.getStatus() + "";
            baseUtil.UpdateVodId(vodBean, downloadId);
            notifyData(9);
        }
    }

    /**
     * 下载失败回调
     *
     * @param downloadId 下载任务 id
     * @param errCode    错误代码
     */
    @Override
    public void onDLError(String downloadId, int errCode) {
        LiveVod vodBean = baseUtil.queryByVodId(downloadId);
        vodBean.status = VodDownLoadStatus.FAILED.getStatus() + "";
        baseUtil.UpdateVodId(vodBean, downloadId);
        notifyData(10);
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before the downloader is released, so no later broadcast
        // can reach a released downloader.
        unregisterReceiver(receiver);
        mVodDownLoader.release();
        mVodDownLoader = null;
        super.onDestroy();
    }

    // 开始下载
    private void download(String downloadId) {
        // Auto-next is turned on again for each manual add, so the downloader moves on to the next
        // queued item when this one ends.
        mVodDownLoader.setAutoDownloadNext(true);
        synchronized (this) {
            int ret = mVodDownLoader.download(downloadId);
            // Codes 1, 3, 4, 5 and 6 each show a toast: already queued, SD card error, target
            // missing, empty parameter and empty download address. Any other return code,
            // including success, shows nothing.
            switch (ret) {
                case 1:
                    Toast.makeText(LiveDownloadService.this, "录制件已在下载队列中", DURTIME).show();
                    break;
                case 5:
                    Toast.makeText(LiveDownloadService.this, "传入参数为空", DURTIME).show();
                    break;
                case 6:
                    Toast.makeText(LiveDownloadService.this, "下载地址为空", DURTIME).show();
                    break;
                case 4:
                    Toast.makeText(LiveDownloadService.this, "目标不存在", DURTIME).show();
                    break;
                case 3:
                    Toast.makeText(LiveDownloadService.this, "SD卡异常", DURTIME).show();
                    break;
                default:
                    break;
            }
        }
    }

    private void notifyData(int flag) {
        // Each call rebuilds the whole list from the downloader, whatever flag is passed.
        List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
        List<VodDownEntity> downlist = new ArrayList<>();
        if (flag == 5) {
            Log.v("LiveLoad", "downloadList : " + downloadList.size());
            for (int i = 0; i < downloadList.size(); i++) {
                Log.e("LiveLoadDownload", "downloadList : " + downloadList.get(i).getNickName());
            }
        }
        // Copies status, subject, percent, id and length into VodDownEntity objects. The ArrayList
        // is what makes the Serializable cast for the extra work.
        for (int i = 0; i < downloadList.size(); i++) {
            VodDownEntity entity = new VodDownEntity();
            Log.e("LiveLoadDownload", "downloadList : " + downloadList.get(i).getNickName());
            entity.nStatus = downloadList.get(i).getnStatus();
            entity.vodSubject = downloadList.get(i).getVodSubject();
            entity.nPercent = downloadList.get(i).getnPercent();
            entity.downloadId = downloadList.get(i).getDownLoadId();
            entity.nLength = downloadList.get(i).getnLength();
            downlist.add(entity);
        }
        Intent intent = new Intent(GlobalConsts.ACTION_LIVE_NOTIFYLIST);
        intent.putExtra("vodentity", (Serializable) downlist);
        intent.putExtra("flag", 0);
        intent.putExtra("index", index++);
        sendBroadcast(intent);
    }

    protected class LiveReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            Log.v("LiveLoad", "action: " + action);
            // ADD goes through download(), which shows toasts for failure codes. BEGIN below calls
            // the downloader directly and ignores its return code.
            if (GlobalConsts.ACTION_LIVE_ADD.equals(action)) {
                String downloadId = intent.getStringExtra("vodId");
                download(downloadId);
            } else if (GlobalConsts.ACTION_LIVE_DELETE.equals(action)) {
                // DELETE expects the ids as a string list under "vodlist" and removes them all in
                // one call.
                ArrayList<String> downId = intent.getStringArrayListExtra("vodlist");
                mVodDownLoader.delete(downId);
                notifyData(1);
            } else if (GlobalConsts.ACTION_LIVE_BEGIN.equals(action)) {
                String downloadId = intent.getStringExtra("vodId");
                mVodDownLoader.download(downloadId);
                notifyData(2);
            } else if (GlobalConsts.ACTION_LIVE_STOP.equals(action)) {
                String downloadId = intent.getStringExtra("vodId");
                mVodDownLoader.stop(downloadId);
                notifyData(3);
            } else if (GlobalConsts.ACTION_LIVE_NOTIFYLIST_SERVICE.equals(action)) {
                notifyData(4);
            }
        }

    }
}
