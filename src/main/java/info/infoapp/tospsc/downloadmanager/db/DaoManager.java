/*
 * Wraps the greenDAO session held by DownloadManager with the InfoPost reads and writes the
 * download code needs. One lazily created instance is shared. Every method fetches the session
 * from DownloadManager again, so DownloadManager must be set up before any call.
 */
package info.infoapp.tospsc.downloadmanager.db;

import info.infoapp.tospsc.data.model.InfoPost;
import info.infoapp.tospsc.data.model.InfoPostDao;
import info.infoapp.tospsc.downloadmanager.download.DownloadManager;

import java.util.List;

public class DaoManager {

  /**
   * volatile lets the double-checked lock in instance hand other threads a fully built object.
   */
  private volatile static DaoManager mInstance = null;

  private DaoManager() {
  }

  public static DaoManager instance() {
    if (mInstance == null) {
      synchronized (DaoManager.class) {
        if (mInstance == null) {
          mInstance = new DaoManager();
        }
      }
    }
    return mInstance;
  }

  public void insertOrReplace(InfoPost infoPost) {
    DownloadManager.getInstance().getDaoSession().insertOrReplace(infoPost);
  }

  /**
   * Looks up by TaskId and returns null when no row matches. DownloadTask relies on that null to
   * choose between inserting and updating.
   */
  public InfoPost queryWithId(String id) {
    return DownloadManager.getInstance()
        .getDaoSession()
        .getInfoPostDao()
        .queryBuilder()
        .where(InfoPostDao.Properties.TaskId.eq(id))
        .unique();
  }

  /**
   * Removed posts are hidden, and the highest PostId comes first. Download rows, which hold no
   * post, are left out.
   */
  public List<InfoPost> queryAll() {
    return DownloadManager.getInstance()
        .getDaoSession()
        .getInfoPostDao()
        .queryBuilder()
            .where(InfoPostDao.Properties.IsRemoved.eq(false), InfoPostDao.Properties.PostId.isNotNull())
        .orderDesc(InfoPostDao.Properties.PostId)
        .list();
  }

  /**
   * Writes only a row whose key is already stored. An entity that was never inserted is skipped
   * without error.
   */
  public void update(InfoPost infoPost) {
    InfoPostDao infoPostDao =
        DownloadManager.getInstance().getDaoSession().getInfoPostDao();
    if (infoPostDao.hasKey(infoPost)) infoPostDao.update(infoPost);
  }

  public void delete(InfoPost infoPost) {
    DownloadManager.getInstance().getDaoSession().delete(infoPost);
  }

  public InfoPost checkAlreadyExistId(String postId) {
    return DownloadManager.getInstance()
            .getDaoSession()
            .getInfoPostDao()
            .queryBuilder()
            .where(InfoPostDao.Properties.PostId.eq(postId))
            .unique();
  }

}
