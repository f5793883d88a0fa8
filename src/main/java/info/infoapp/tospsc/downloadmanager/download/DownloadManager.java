package info.infoapp.tospsc.downloadmanager.download;

import android.content.Context;
import android.text.TextUtils;

import info.infoapp.tospsc.data.model.DaoMaster;
import info.infoapp.tospsc.data.model.DaoSession;
import info.infoapp.tospsc.data.model.InfoPost;
import info.infoapp.tospsc.downloadmanager.db.DaoManager;
import info.infoapp.tospsc.downloadmanager.utils.Constants;

import org.greenrobot.greendao.database.Database;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Process-wide download queue. Tasks run on a fixed-size pool and are keyed by task id, which is
 * the decimal hashCode() of the URL unless the entity already carries one. Task rows live in the
 * greenDAO database so progress survives pause and restart.
 */
public class DownloadManager {

    private static volatile DownloadManager mInstance;

    private DaoSession mDaoSession;
    private OkHttpClient mClient;
    private ThreadPoolExecutor mExecutor;
    private int mThreadCount;
    private final Map<String, DownloadTask> mTaskMap = new ConcurrentHashMap<>();

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        if (mInstance == null) {
            synchronized (DownloadManager.class) {
                if (mInstance == null) {
                    mInstance = new DownloadManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Must run before any other call; threadCount is capped at Constants.MAX_THREAD_COUNT. A repeated
     * init (a new Application in the same process) drops the old pool and tasks.
     */
    public void init(Context context, int threadCount) {
        if (mExecutor != null) {
            mExecutor.shutdownNow();
        }
        mThreadCount = Math.min(threadCount, Constants.MAX_THREAD_COUNT);
        Database db = new DaoMaster.DevOpenHelper(context, "infoapp.db").getWritableDb();
        mDaoSession = new DaoMaster(db).newSession();
        mClient = new OkHttpClient();
        mExecutor = new ThreadPoolExecutor(mThreadCount, mThreadCount, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
        mTaskMap.clear();
    }

    public DaoSession getDaoSession() {
        return mDaoSession;
    }

    /**
     * Stores the task row when missing, then queues the task; it is marked queued when every
     * thread is busy.
     */
    public void addTask(DownloadTask task) {
        InfoPost entity = task.getTaskEntity();
        if (TextUtils.isEmpty(entity.getTaskId())) {
            entity.setTaskId(String.valueOf(entity.getUrl().hashCode()));
        }
        String id = entity.getTaskId();
        if (DaoManager.instance().queryWithId(id) == null) {
            DaoManager.instance().insertOrReplace(entity);
        }
        task.setClient(mClient);
        mTaskMap.put(id, task);
        if (mExecutor.getActiveCount() >= mThreadCount) {
            task.queue();
        }
        mExecutor.execute(task);
    }

    public void pauseTask(DownloadTask task) {
        mExecutor.remove(task);
        task.pause();
    }

    public void resumeTask(DownloadTask task) {
        addTask(task);
    }

    /**
     * A finished task is left alone so its file stays playable; others are cancelled and forgotten.
     */
    public void cancelTask(DownloadTask task) {
        mExecutor.remove(task);
        InfoPost entity = task.getTaskEntity();
        if (entity.getTaskStatus() == TaskStatus.TASK_STATUS_FINISH) {
            return;
        }
        task.cancel();
        if (entity.getTaskId() != null) {
            mTaskMap.remove(entity.getTaskId());
        }
    }

    /**
     * The running task with this id, else one rebuilt from its stored row; null when unknown.
     */
    public DownloadTask getTask(String id) {
        if (id == null) {
            return null;
        }
        DownloadTask task = mTaskMap.get(id);
        if (task == null) {
            InfoPost entity = DaoManager.instance().queryWithId(id);
            if (entity != null) {
                task = new DownloadTask(entity);
                task.setClient(mClient);
                mTaskMap.put(id, task);
            }
        }
        return task;
    }

    /**
     * True when the task finished and its file is still on disk.
     */
    public boolean isFinishTask(String id) {
        return finishedFile(id) != null;
    }

    public String getFilepath(String id) {
        File file = finishedFile(id);
        return file == null ? null : file.getPath();
    }

    /**
     * The downloaded file of a finished task, or null when unknown, unfinished or gone.
     */
    private File finishedFile(String id) {
        DownloadTask task = getTask(id);
        if (task == null) {
            return null;
        }
        InfoPost entity = task.getTaskEntity();
        if (entity.getTaskStatus() != TaskStatus.TASK_STATUS_FINISH || entity.getFileName() == null) {
            return null;
        }
        File file = new File(entity.getFilePath(), entity.getFileName());
        return file.exists() ? file : null;
    }
}
