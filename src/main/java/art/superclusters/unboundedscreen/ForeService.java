/*
 * Runs an Android started service that stays in the foreground with a status notification and
 * keeps a TCP link to a PC whose address and port come from the static fields of GlobalVar.
 * onStartCommand creates a cached thread pool, builds the device identity strings, shows the
 * notification and starts ListenGlobal. ListenGlobal re-queues itself on the pool: it calls
 * ConnectPC while no link exists and sends a heartbeat once one does, reconnecting when the
 * heartbeat fails. ConnectPC opens the socket, sends an identity line and starts GetPCMsg, which
 * polls for text until a message containing AdbConnected arrives and then stops the service.
 * onDestroy shuts down the pool and closes the socket, which all pool tasks share through the
 * instance fields.
 */
package art.superclusters.unboundedscreen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ForeService extends Service {
    private static final String TAG = ForeService.class.getSimpleName();
    /**
     * Notification channel ID for the Android 8.0+ path; both paths post their notification under
     * the int ID 1993.
     */
    private static final String CHANNEL_ID = "1993";


    // 网络连接相关变量
    Socket socket = null;
    /**
     * True while a ConnectPC task is running, so ListenGlobal starts no second attempt during the
     * connect timeout of up to 5000 ms.
     */
    boolean IsSocketing;
    InputStream is;
    OutputStream os;
    String response;
    InputStreamReader isr;
    BufferedReader br;
    /**
     * Taken again from the current socket before every write in SendMsg and sendHeartBeat.
     */
    OutputStream outputStream;
    /**
     * Milliseconds ListenGlobal sleeps before its next pass: 1000 while unconnected or after a
     * failed heartbeat, 6000 after a heartbeat was written.
     */
    int ListenTime = 1000;   // 第一次自动重连的等待时间
    /**
     * This field, serialNum and ModelStr are set in onStartCommand and joined into the UBSPhoneMsg
     * line that ConnectPC sends first.
     */
    String IsDebugStr;
    String serialNum;
    String ModelStr;

    // 定义维护线程池变量
    private ExecutorService mThreadPool;
    private Handler mMainHandler;

    public ForeService() {
    }

    @Override
    public void onCreate() {
        // 服务创建时调用
        super.onCreate();
        Log.d(TAG, "onCreate()");

    }


    //// 返回硬件ID
    private String getSerial() {
        // Gives Build.SERIAL on API 9 to 25, the four-letter text null on API 26 and later, and an
        // empty string below API 9.
        String serial = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            serial = Build.SERIAL;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            serial = "null";
        }
        return serial;
    }

    // 根据系统版本启动前台服务
    private void StartForegroundNotification(CharSequence text) {
        // 开始前台服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 8.0及以上需要通知渠道
            setForegroundService(text);
        } else {
            //版本小于8.0,直接运行
            SetForeground25(text);
        }
    }

    // 要求手机运行Android8.0以上
    public void setForegroundService(CharSequence text) {
        //正常开启前台服务
        // 1、建立通知渠道
        String channelName = getString(R.string.app_name);
        // IMPORTANCE_LOW shows the ongoing status without sound; creating a channel whose ID
        // already exists reuses it, so each status change can call this again.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);

        //2、新建通知
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);

        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle("无界协同")
                .setContentText(text)
                .setOngoing(true);

        // 3、开始绑定通知标识
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
        // Calling startForeground again with the same ID 1993 replaces the shown notification,
        // which is how the status text changes between unconnected and connected.
        startForeground(1993, builder.build());
    }

    // 要求手机运行Android8.0以下
    private void SetForeground25(CharSequence text) {
        // 低于安卓版本的通知启动前台服务，因为8.0以上要求必须有渠道id
        // 常规通知
        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        builder.setContentIntent(pendingIntent)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setContentTitle("无界协同")
                .setContentText(text)
                .setWhen(System.currentTimeMillis());
        Notification notification = builder.build();
        // Assigning defaults makes the notification use the default sound.
        notification.defaults = Notification.DEFAULT_SOUND;
        startForeground(1993, notification);
    }


    //网络连接线程
    // 网络连接开始函数
    public void ListenGlobal() {
        // Each pass runs as a pool task and ends by sleeping ListenTime and then calling
        // ListenGlobal, which queues the next pass; an interrupt during the sleep, as from
        // shutdownNow in onDestroy, lands in the catch and ends the loop.
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // A new connection is tried only when an address is known, no link is recorded and
                // no attempt is in progress.
                if (GlobalVar.IpAddress != null && (!GlobalVar.IsPCConnected) && !IsSocketing) {
                    Log.d(TAG, "新建接口连接电脑：连接IP：" + GlobalVar.IpAddress + "端口：" + GlobalVar.IpPort);
                    ConnectPC();
                }
                Boolean isSend;
                // ConnectPC only queues its work, so on the pass that called it this flag is
                // usually still false and the first heartbeat comes on a later pass.
                if (GlobalVar.IsPCConnected) {
                    // 检测心跳包是否发送成功
                    isSend = sendHeartBeat();
                    if (!isSend) {
                        ListenTime = 1000;   //重置第一次连接时间

                        // Cleared before the reconnect so the next pass sends no heartbeat on the
                        // old link; the old socket is closed and nulled before ConnectPC creates a
                        // new one.
                        GlobalVar.IsPCConnected = false;
                        try {
                            if (socket != null) {
                                socket.close();
                                socket = null;
                            }
                            Log.d(TAG, "断线重连：");
                            StartForegroundNotification("未连接");
                            ConnectPC();
                        } catch (IOException e) {
                            Log.d(TAG, "心跳包发送失败：断线重连遇到错误");
                            e.printStackTrace();
                        }
                    } else {
                        // While connected, passes run 6000 ms apart instead of 1000.
                        ListenTime = 6000;   //已连接时的心跳间隔
                        GlobalVar.IsPCConnected = true;
                    }
                }
                try {
                    //等待再创建后台监听线程
                    Thread.sleep(ListenTime);
                    ListenGlobal();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    // 定义和PC端建立连接的函数
    public void ConnectPC() {
        // The blocking connect runs on a pool thread with a 5000 ms timeout; a refusal or timeout
        // throws IOException, whose branch clears the socket and both flags.
        mThreadPool.execute(new Runnable() {
            public void run() {
                try {
                    IsSocketing = true;
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(GlobalVar.IpAddress, GlobalVar.IpPort), 5000);
                    if (socket.isConnected()) {
                        // Fields are separated by a vertical bar: serial, debug flag as true or
                        // false, then Build.MODEL; on API 26 and later with debugging off this
                        // begins UBSPhoneMsg|null|false|.
                        SendMsg("UBSPhoneMsg|" + serialNum + "|" + IsDebugStr + "|" + ModelStr);
                        // SendMsg and GetPCMsg both only queue pool tasks, so the link is marked
                        // connected before either task has run.
                        GetPCMsg();
                        GlobalVar.IsPCConnected = true;
                    } else {
                        socket = null;
                        GlobalVar.IsPCConnected = false;
                    }
                    IsSocketing = false;
                    Log.d("Tag+和PC网络连接是否成功", GlobalVar.IsPCConnected.toString());
                } catch (IOException e) {
                    IsSocketing = false;
                    socket = null;
                    GlobalVar.IsPCConnected = false;
                    Log.d("Tag+和PC网络连接是否成功", GlobalVar.IsPCConnected + "|异常错误");
                    e.printStackTrace();
                }
            }
        });

    }

    // 定义socket端发送字符串函数，协议：UTF-8，无界协同协议
    public void SendMsg(String Msg) {
        // The message gets a newline as its line end and is encoded as UTF-8; it is written on a
        // pool thread, and write errors are only logged, so the caller gets no result.
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    //连接成功后，广播消息发送无界协同手机标识
                    outputStream = socket.getOutputStream();
                    String msg = Msg + "\n";
                    outputStream.write(msg.getBytes("utf-8"));
                    outputStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // 向电脑端发送心跳包函数
    public boolean sendHeartBeat() {
        // Unlike the other network methods this runs on the caller's thread, so ListenGlobal gets
        // the result directly; catching Exception also turns a null socket into false.
        boolean isSend;
        String Msg;
        try {
            Log.d("Tag", "尝试发送心跳数据包");
            Msg = "HeartTest\n";
            outputStream = socket.getOutputStream();
            outputStream.write(Msg.getBytes("utf-8"));
            outputStream.flush();
            Log.d("Tag", "发送心跳数据包完成");
            isSend = true;
        } catch (Exception e) {
            Log.d("Tag", "发送心跳遇到错误");
            e.printStackTrace();
            isSend = false;
        }
        return isSend;
    }

    // 定义收取电脑端广播信息的函数
    public void GetPCMsg() {
        // Each task reads one chunk and, unless it holds AdbConnected, sleeps 1000 ms and queues a
        // new GetPCMsg, so the reader runs as a chain of tasks.
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Read once: the listen loop clears the field when a heartbeat fails.
                Socket socket = ForeService.this.socket;
                Log.d("Tag+Socket是否连接", String.valueOf(socket != null && socket.isConnected()));
                if (socket != null && socket.isConnected()) {
                    try {
                        is = socket.getInputStream();
                        if (socket.isConnected() && !socket.isInputShutdown()) {
                            int available;
                            available = is.available();

                            // 当数据没有可读取的时候为0
                            while (available == 0) {
                                available = is.available();
                            }

                            // 开启字节数组
                            byte[] bytes = new byte[available];
                            // 读取数据
                            is.read(bytes);
                            // 将数据转换成string 并赋值给应答数据
                            String str = new String(bytes, "gb2312");
                            Log.d("Tag+收到服务器的消息", str);

                            // The test is a substring match, so AdbConnected anywhere in the chunk
                            // ends the reader chain.
                            if (str.contains("AdbConnected")) {
                                Log.d("Tag", "Adb连接成功");
                                StartForegroundNotification("已连接");
                                // Kept in the shared static so other components can read it after
                                // this service has stopped.
                                GlobalVar.IsAdbConnected = true;
                                // The system then destroys the service, which ends the pool tasks and
                                // the socket.
                                stopSelf();

                            } else {
                                // 延时后再次启动自身
                                Thread.sleep(1000);
                                GetPCMsg();
                            }
                        }
                    } catch (IOException e) {
                        Log.d("Tag", "收取信息 读取IO错误");
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        Log.d("Tag", "收取信息 延时线程出错");
                        e.printStackTrace();
                    }

                }
            }
        });

    }

    /**
     * Binding is not supported; the service works only when started, through onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // 服务绑定到活动时调用
        Log.d(TAG, "onBind()");
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        // 服务销毁
        Log.d(TAG, "onDestroy()");
        // Cleared first so the shared state shows the service as stopped while cleanup runs.
        GlobalVar.IsServiceRun = false;
        // Passing true also removes the status notification.
        stopForeground(true);
        // Ends the listen loop and the reader with the link.
        mThreadPool.shutdownNow();
        try {
            if (socket != null) {
                // Closing the socket makes any read or write still blocked on it fail with an
                // exception.
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Every start command assigns a new pool to mThreadPool and calls ListenGlobal, which starts a
     * new listen loop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 服务开始
        Log.d(TAG, "onStartCommand");
        // 新建放置socket连接的线程池
        mThreadPool = Executors.newCachedThreadPool();
        // 设置Static中心变量
        if (GlobalVar.IsAdbDubug) {
            // The debug flag is sent as the text true or false in the identity line.
            IsDebugStr = "true";
        } else {
            IsDebugStr = "false";
        }
        serialNum = getSerial();
        ModelStr = Build.MODEL;
        Log.d("Tag", "--serial:" + serialNum + "--" + "Model:" + ModelStr);
        //将前台服务变为启动通知
        StartForegroundNotification("未连接");
        // 设置全局变量，系统成功启动服务
        GlobalVar.IsServiceRun = true;


        // 启动服务监听
        ListenGlobal();

        // The start mode from the base Service decides whether the system restarts the service
        // after killing it.
        return super.onStartCommand(intent, flags, startId);
    }


}
