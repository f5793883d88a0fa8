/*
 * Downloads one post's file over HTTP and resumes from the bytes already written. It keeps the
 * InfoPost entity's status, sizes and database row in step with the transfer. run does the work,
 * while pause, queue and cancel change the shared status field that the read loop checks after
 * every chunk. Each status change is also posted to a main-thread Handler, which turns it into a
 * listener callback. setClient and setListener must be called before run, since both fields are
 * used without null checks.
 */
package info.infoapp.tospsc.downloadmanager.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import info.infoapp.tospsc.data.model.InfoPost;
import info.infoapp.tospsc.downloadmanager.db.DaoManager;
import info.infoapp.tospsc.downloadmanager.utils.IOUtils;
import info.infoapp.tospsc.utils.Logger;
import info.infoapp.tospsc.utils.Utilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadTask implements Runnable {

    private OkHttpClient mClient;
    private InfoPost mTaskEntity;
    private DownloadTaskListener mListener;

    public DownloadTask(InfoPost taskEntity) {
        mTaskEntity = taskEntity;
    }

    public InfoPost getTaskEntity() {
        return mTaskEntity;
    }

    //在主线程中回调监听器
    private Handler handler = new Handler(Looper.getMainLooper()) {

        // Runs on the main looper, so listener callbacks happen on the UI thread in the order they
        // were sent. The message code is the status value. INIT and unknown codes produce no
        // callback.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TaskStatus.TASK_STATUS_INIT://初始状态
                    break;
                case TaskStatus.TASK_STATUS_QUEUE://等待下载
                    mListener.onQueue(DownloadTask.this);
                    break;
                case TaskStatus.TASK_STATUS_CONNECTING://正在连接
                    mListener.onConnecting(DownloadTask.this);
                    break;
                case TaskStatus.TASK_STATUS_DOWNLOADING://下载中
                    mListener.onStart(DownloadTask.this);
                    break;
                case TaskStatus.TASK_STATUS_CANCEL://取消下载
                    mListener.onCancel(DownloadTask.this);
                    break;
                case TaskStatus.TASK_STATUS_PAUSE://暂停下载
                    mListener.onPause(DownloadTask.this);
                    break;
                case TaskStatus.TASK_STATUS_REQUEST_ERROR://请求失败
                    mListener.onError(DownloadTask.this, TaskStatus.TASK_STATUS_REQUEST_ERROR);
                    break;
                case TaskStatus.TASK_STATUS_STORAGE_ERROR://存储失败
                    mListener.onError(DownloadTask.this, TaskStatus.TASK_STATUS_STORAGE_ERROR);
                    break;
                case TaskStatus.TASK_STATUS_FINISH://下载完成
                    mListener.onFinish(DownloadTask.this);
                    break;
            }
        }

    };

    /**
     * Blocks on a synchronous execute and on disk writes, so it has to run off the main thread.
     */
    public void run() {
        InputStream responseStream = null;
        InputStream mInput = null;
        RandomAccessFile mOutput = null;

        try {
            String fileName, filePath;
            if (TextUtils.isEmpty(mTaskEntity.getFileName())) {//文件保存名称
                fileName = Utilities.getFileNameFromUrl(mTaskEntity.getUrl());
            } else {
                fileName = mTaskEntity.getFileName();
            }
            if (TextUtils.isEmpty(mTaskEntity.getFilePath())) {//文件保存地址
                filePath = Utilities.getAppFolderAudio().toString();
            } else {
                filePath = mTaskEntity.getFilePath();
            }
            // The chosen name and folder are written back to the entity, so a later resume opens
            // the same file.
            mTaskEntity.setFileName(fileName);
            mTaskEntity.setFilePath(filePath);

            // Mode rwd writes each change of content through to storage. If the file cannot be
            // opened, a FileNotFoundException is thrown and the task ends as STORAGE_ERROR.
            mOutput = new RandomAccessFile(new File(filePath, fileName), "rwd");

            mTaskEntity.setTaskStatus(TaskStatus.TASK_STATUS_CONNECTING);
            handler.sendEmptyMessage(TaskStatus.TASK_STATUS_CONNECTING);

            if (DaoManager.instance().queryWithId(mTaskEntity.getTaskId()) != null) {
                DaoManager.instance().update(mTaskEntity);
            }
            // Resume point. For example, completedSize 4000 on a non-empty file gives the header
            // bytes=4000- and writing at offset 4000.
            long rangeStart = mTaskEntity.getCompletedSize();
            // An empty file holds no bytes, so the request and the writing start at offset 0
            // whatever the stored completed size is.
            if (mOutput.length() == 0) {
                rangeStart = 0;
            }
            Request request; //Range:(unit=first byte pos)-[last byte pos]
            try {
                // url throws IllegalArgumentException for a malformed URL. The task then ends as
                // REQUEST_ERROR without any network call.
                request = new Request.Builder().url(mTaskEntity.getUrl())
                        .header("RANGE", "bytes=" + rangeStart + "-")
                        .build();
            } catch (IllegalArgumentException e) {
                //url is error
                mTaskEntity.setTaskStatus(TaskStatus.TASK_STATUS_REQUEST_ERROR);
                handler.sendEmptyMessage(TaskStatus.TASK_STATUS_REQUEST_ERROR);
                Logger.debug("DownloadTask", e.getMessage());
                return;
            }
            mOutput.seek(rangeStart);
            // A timeout or a refused connection here is caught below as REQUEST_ERROR.
            Response resp = mClient.newCall(request).execute();
            if (resp.isSuccessful()) {
                ResponseBody body = resp.body();
                if (body != null) {
                    // A new task gets its row only after a successful answer, so a failed first
                    // request stores nothing. An existing row was refreshed earlier, before
                    // connecting.
                    if (DaoManager.instance().queryWithId(mTaskEntity.getTaskId()) == null) {
                        DaoManager.instance().insertOrReplace(mTaskEntity);
                    }
                    // A resumed request returns only the rest of the file, after rangeStart.
                    mTaskEntity.setTotalSize(rangeStart + body.contentLength());
                    mTaskEntity.setTaskStatus(TaskStatus.TASK_STATUS_DOWNLOADING);
                    long count = rangeStart;
                    int readCount = 0;//自上次更新进度以来读取的字节数
                    // contentLength is -1 when the server sends none, which makes totalSize
                    // rangeStart - 1. For example, a total of 204800 gives 2048, so the row is
                    // saved about every second 1024-byte chunk. A total under 100 gives 0 and a
                    // save after every chunk.
                    long circleSize = mTaskEntity.getTotalSize() / 100;//每读取约1%更新一次进度
                    responseStream = body.byteStream();
                    mInput = new BufferedInputStream(responseStream);
                    byte[] buffer = new byte[1024];
                    int readLen;
                    // Status is checked after each read. A pause or cancel from another thread
                    // stops the loop at the next chunk, and that chunk is not written, so
                    // completedSize still equals the bytes in the file. The end of the stream
                    // finishes the task, also when the server sent no content length.
                    while ((readLen = mInput.read(buffer)) > 0
                            && mTaskEntity.getTaskStatus() != TaskStatus.TASK_STATUS_CANCEL
                            && mTaskEntity.getTaskStatus() != TaskStatus.TASK_STATUS_PAUSE) {
                        mOutput.write(buffer, 0, readLen);
                        count += readLen;
                        readCount += readLen;
                        // If the process dies between saves, the stored size lags the file. The
                        // next run seeks to the stored size and writes those bytes again.
                        mTaskEntity.setCompletedSize(count);
                        if (readCount >= circleSize) {
                            DaoManager.instance().update(mTaskEntity);//更新数据库
                            handler.sendEmptyMessage(TaskStatus.TASK_STATUS_DOWNLOADING);
                            readCount = 0;
                        }
                    }
                    // A loop stopped by pause or cancel exits with readLen > 0 and skips this
                    // block.
                    if (readLen < 0) {//下载完成
                        // Replaced by the bytes actually received. This also corrects the
                        // rangeStart - 1 total set when no length was sent.
                        mTaskEntity.setTotalSize(count);
                        // A last progress message goes out before FINISH, so the listener sees the
                        // full size.
                        handler.sendEmptyMessage(TaskStatus.TASK_STATUS_DOWNLOADING);
                        mTaskEntity.setTaskStatus(TaskStatus.TASK_STATUS_FINISH);
                        handler.sendEmptyMessage(TaskStatus.TASK_STATUS_FINISH);
                        DaoManager.instance().update(mTaskEntity);//更新数据库
                        Logger.debug("completed", mTaskEntity.getTaskId() + "");
                    }
                }
            } else {
                // The body is never read, so the response is closed here. A 404, or a 416 for a
                // range past the end, ends as REQUEST_ERROR.
                resp.close();
                Logger.debug("download resp error", resp.message());
                mTaskEntity.setTaskStatus(TaskStatus.TASK_STATUS_REQUEST_ERROR);
                handler.sendEmptyMessage(TaskStatus.TASK_STATUS_REQUEST_ERROR);
            }

        } catch (SocketTimeoutException | ConnectException e) {
            mTaskEntity.setTaskStatus(TaskStatus.TASK_STATUS_REQUEST_ERROR);
            handler.sendEmptyMessage(TaskStatus.TASK_STATUS_REQUEST_ERROR);
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            mTaskEntity.setTaskStatus(TaskStatus.TASK_STATUS_STORAGE_ERROR);
            handler.sendEmptyMessage(TaskStatus.TASK_STATUS_STORAGE_ERROR);
            e.printStackTrace();
        } catch (Exception e) {
            // A read that fails after a pause or cancel leaves the task as the user set it.
            if (mTaskEntity.getTaskStatus() != TaskStatus.TASK_STATUS_PAUSE
                    && mTaskEntity.getTaskStatus() != TaskStatus.TASK_STATUS_CANCEL) {
                mTaskEntity.setTaskStatus(TaskStatus.TASK_STATUS_REQUEST_ERROR);
                handler.sendEmptyMessage(TaskStatus.TASK_STATUS_REQUEST_ERROR);
            }
            e.printStackTrace();
        } finally {
            IOUtils.close(mInput, responseStream, mOutput);
        }
    }

    /**
     * Called from another thread while run may be reading. The loop stops at its next status
     * check, and the saved row keeps completedSize for the next resume.
     */
    void pause() {
        mTaskEntity.setTaskStatus(TaskStatus.TASK_STATUS_PAUSE);
        DaoManager.instance().update(mTaskEntity);
        handler.sendEmptyMessage(TaskStatus.TASK_STATUS_PAUSE);
    }

    /**
     * Changes only the status and sends a QUEUE callback. The database is not touched.
     */
    void queue() {
        mTaskEntity.setTaskStatus(TaskStatus.TASK_STATUS_QUEUE);
        handler.sendEmptyMessage(TaskStatus.TASK_STATUS_QUEUE);
    }

    /**
     * Deletes the row, and run stops at its next status check. The partly written file is left on
     * disk.
     */
    void cancel() {
        mTaskEntity.setTaskStatus(TaskStatus.TASK_STATUS_CANCEL);
        DaoManager.instance().delete(mTaskEntity);
        handler.sendEmptyMessage(TaskStatus.TASK_STATUS_CANCEL);
    }

    void setClient(OkHttpClient client) {
        mClient = client;
    }

    public void setListener(DownloadTaskListener listener) {
        mListener = listener;
    }

}
