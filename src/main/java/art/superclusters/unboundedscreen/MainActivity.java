/*
 * Shows the connect screen, records in GlobalVar whether USB debugging is on, and starts
 * ForeService unless GlobalVar.IsServiceRun says it already runs. A tap on connect checks both
 * fields. Only if both are filled does it write the port and then the address into GlobalVar's
 * static fields, where the service picks them up.
 */
package art.superclusters.unboundedscreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

/**
 * The start: starts ForeService and hands the PC's address and port to it through GlobalVar.
 */
public class MainActivity extends Activity {
    private static final String TAG = MainActivity.class.getSimpleName();

    EditText IpEdit;
    EditText PortEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        IpEdit = findViewById(R.id.ip_address);
        PortEdit = findViewById(R.id.ip_port);
        findViewById(R.id.connect).setOnClickListener(v -> SetPCAddress());

        // USB调试是否打开，握手时发给电脑
        GlobalVar.IsAdbDubug = Settings.Global.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
        // 服务没有运行时启动前台服务
        if (!GlobalVar.IsServiceRun) {
            Intent intent = new Intent(this, ForeService.class);
            // From API 26, a service started here must go through startForegroundService, and the
            // service then has to call startForeground soon or the system ends it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
    }

    // 设置电脑的IP地址和端口，服务的监听循环会去连接
    private void SetPCAddress() {
        // Trimming makes a field of only spaces count as empty, so an IP of "  " shows the toast
        // and leaves GlobalVar unchanged.
        String ip = IpEdit.getText().toString().trim();
        String port = PortEdit.getText().toString().trim();
        if (ip.isEmpty() || port.isEmpty()) {
            Toast.makeText(this, R.string.empty_field, Toast.LENGTH_SHORT).show();
            return;
        }
        // The port is set first: ListenGlobal connects as soon as IpAddress is not null.
        GlobalVar.IpPort = Integer.parseInt(port);
        GlobalVar.IpAddress = ip;
        Log.d(TAG, "电脑地址：" + ip + ":" + port);
    }
}
