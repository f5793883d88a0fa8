package info.infoapp.tospsc.downloadmanager.download;

/**
 * Integer codes for a download's state. They are stored on InfoPost and reused as Handler message
 * codes, so each value must stay distinct. INIT triggers no listener callback.
 */
public class TaskStatus {

  public static final int TASK_STATUS_INIT = 0;//初始状态
  public static final int TASK_STATUS_QUEUE = 1;//等待下载
  public static final int TASK_STATUS_CONNECTING = 2;//正在连接
  public static final int TASK_STATUS_DOWNLOADING = 3;//下载中
  public static final int TASK_STATUS_CANCEL = 4;//取消下载
  public static final int TASK_STATUS_PAUSE = 5;//暂停下载
  public static final int TASK_STATUS_REQUEST_ERROR = 6;//请求失败
  public static final int TASK_STATUS_STORAGE_ERROR = 7;//存储失败
  public static final int TASK_STATUS_FINISH = 8;//下载完成

}
