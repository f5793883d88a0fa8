package info.infoapp.tospsc.downloadmanager.download;

/**
 * Receives a DownloadTask's state changes, one method per status. errorFlag carries the TaskStatus
 * error code.
 */
public interface DownloadTaskListener {

  void onQueue(DownloadTask task);

  void onConnecting(DownloadTask task);

  void onStart(DownloadTask task);

  void onCancel(DownloadTask task);

  void onPause(DownloadTask task);

  void onError(DownloadTask task, int errorFlag);

  void onFinish(DownloadTask task);

}
