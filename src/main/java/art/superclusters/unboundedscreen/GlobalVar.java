/*
 * Application subclass whose public static fields act as shared state for the whole process:
 * constant ad position identifiers and a maximum video duration, plus mutable flags and the PC
 * address and port that ForeService reads and writes from its lifecycle callbacks and pool
 * threads.
 */
package art.superclusters.unboundedscreen;

import android.app.Application;

public class GlobalVar extends Application {


    // 应用ID
    public static final  String APPID = "YOUR_APP_ID";
    //开屏广告IS_POS_ID
    public static final String IS_POS_ID = "YOUR_IS_POS_ID";
    //激励视频 RV_POS_ID
    public static final String RV_POS_ID = "YOUR_RV_POS_ID";
    //原生广告 NA_POS_ID
    public static final String Na_POS_ID = "YOUR_NA_POS_ID";
    //视频最长时长
    public static final String MAX_VIDEO_DURATION = "45";


    // 服务是否运行
    public static Boolean IsServiceRun = false;

    // Adb 是否连接成功
    public static Boolean IsAdbConnected = false;

    // Adb 是否可以调试
    public static Boolean IsAdbDubug = false;

    // PC网络连接是否成功
    public static Boolean IsPCConnected = false;

    // ip地址
    public static String IpAddress;

    // ip端口
    public static int IpPort;

    //主活动的广播是否在进行
    public static Boolean IsMainListen = false;

}
