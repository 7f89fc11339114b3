/*
 * Runs MainActivity and ForeService together under Robolectric, with a loopback ServerSocket
 * playing the PC. GlobalVar's static flags are reset before each test so that none starts from
 * another test's state. openApp builds the activity and then the service from the intent the
 * activity started. connect types the server's address and a port and taps the button. accept
 * takes the phone's socket and returns its first line, and next skips heartbeats. await polls a
 * condition for up to 15 seconds. tearDown destroys the service only if a test has not already
 * done so.
 */
package art.superclusters.unboundedscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * The app's jobs, run from MainActivity as the program joins its parts, with a ServerSocket of the
 * test's own on this machine as the PC.
 */
@RunWith(RobolectricTestRunner.class)
public class ForeServiceTest {
    /**
     * This is the handshake expected while ADB_ENABLED keeps its default of 0; the ADB test sets
     * it to 1 and expects true in the third field.
     */
    private static final String HANDSHAKE = "UBSPhoneMsg|null|false|" + Build.MODEL;

    private ServerSocket pc;
    private MainActivity activity;
    private ServiceController<ForeService> controller;
    private Socket phone;
    private BufferedReader fromPhone;

    @Before
    public void setUp() throws IOException {
        GlobalVar.IsServiceRun = false;
        GlobalVar.IsAdbConnected = false;
        GlobalVar.IsPCConnected = false;
        GlobalVar.IpAddress = null;
        // Port 0 lets the system pick a free port, which the tests read back with getLocalPort.
        pc = listen(0);
    }

    @After
    public void tearDown() throws IOException {
        GlobalVar.IpAddress = null;
        if (GlobalVar.IsServiceRun) {
            // IsServiceRun is false here only when the test has destroyed the service itself, as
            // the AdbConnected test does.
            controller.destroy();
        }
        pc.close();
    }

    @Test
    public void openingTheAppStartsTheServiceWithItsNotification() {
        openApp();
        assertTrue(RuntimeEnvironment.getApplication() instanceof GlobalVar);
        Notification shown = notification();
        assertEquals("无界协同", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("未连接", text(shown));
        assertEquals("1993", shown.getChannelId());
        assertEquals("无界协同", manager().getNotificationChannel("1993").getName().toString());
        assertTrue(GlobalVar.IsServiceRun);
        // Opened again while the service runs, the app doesn't start it twice.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No intent is recorded because IsServiceRun is already true from the first service.
        assertNull(shadowOf(again).getNextStartedService());
    }

    @Test
    public void connectSendsTheHandshakeAndAnEmptyFieldIsRefused() throws Exception {
        // With ADB_ENABLED at 1, the handshake's third field must read true instead of HANDSHAKE's
        // false.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        openApp();
        connect("");
        assertEquals("请填写IP地址和端口", ShadowToast.getTextOfLatestToast());
        // An empty port is refused before either field reaches GlobalVar, so the service has no
        // address to dial.
        assertNull(GlobalVar.IpAddress);
        connect(String.valueOf(pc.getLocalPort()));
        assertEquals("UBSPhoneMsg|null|true|" + Build.MODEL, accept());
        await(() -> GlobalVar.IsPCConnected);
    }

    @Test
    public void aPcThatDoesNotAnswerIsTriedAgain() throws Exception {
        int port = pc.getLocalPort();
        // Closing the server frees its port, so the service's first attempts find nothing
        // listening there.
        pc.close();
        openApp();
        connect(String.valueOf(port));
        Thread.sleep(2500);
        assertFalse(GlobalVar.IsPCConnected);
        // Listening again on the same port shows that the service keeps retrying: the handshake
        // must arrive within accept's 15-second timeout.
        pc = listen(port);
        assertEquals(HANDSHAKE, accept());
    }

    @Test
    public void heartbeatsFlowAndADroppedLinkReconnects() throws Exception {
        openApp();
        connect(String.valueOf(pc.getLocalPort()));
        accept();
        assertEquals("HeartTest", fromPhone.readLine());
        // Text just before the next heartbeat leaves the reader between reads when that heartbeat
        // fails, and the PC is away while the reader goes on.
        Thread.sleep(5500);
        phone.getOutputStream().write("你好\n".getBytes("GB2312"));
        await(() -> received("你好"));
        // Removed here so that the service's reset of it to 未连接 is seen.
        manager().cancel(1993);
        int port = pc.getLocalPort();
        pc.close();
        // A linger time of 0 makes close reset the connection instead of ending it normally, so
        // the phone's next read or write fails.
        phone.setSoLinger(true, 0);
        phone.close();
        // During these 2 seconds nothing listens, so the service's reconnect attempts fail before
        // the server returns.
        Thread.sleep(2000);
        pc = listen(port);
        assertEquals(HANDSHAKE, accept());
        assertEquals("未连接", text(notification()));
        // The host logs a crash of the app under this tag.
        assertTrue(ShadowLog.getLogsForTag("AndroidRuntime").isEmpty());
    }

    @Test
    public void otherTextIsLoggedAndAdbConnectedEndsTheService() throws Exception {
        openApp();
        connect(String.valueOf(pc.getLocalPort()));
        accept();
        OutputStream toPhone = phone.getOutputStream();
        toPhone.write("你好\n".getBytes("GB2312"));
        await(() -> received("你好"));
        assertFalse(GlobalVar.IsAdbConnected);
        toPhone.write("AdbConnected\n".getBytes("GB2312"));
        // Robolectric does not destroy a service that stops itself, so the test polls for the stop
        // and destroys it below.
        await(() -> shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(GlobalVar.IsAdbConnected);
        // The host destroys a service that has stopped itself; the link and its loops end with it.
        controller.destroy();
        assertNull(notification());
        assertFalse(GlobalVar.IsServiceRun);
        // next returns null only once the phone has closed its side, which shows the link ended
        // with the service.
        assertNull(next());
    }

    private static ServerSocket listen(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        // Without this timeout, a service that never connects would leave accept blocked forever;
        // with it, accept throws after 15 seconds.
        server.setSoTimeout(15000);
        return server;
    }

    private void openApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(ForeService.class.getName(), started.getComponent().getClassName());
        // The started intent is passed on so the service runs with what the activity sent;
        // startCommand uses flags 0 and start id 1.
        controller = Robolectric.buildService(ForeService.class, started).create().startCommand(0, 1);
    }

    private void connect(String port) {
        ((EditText) activity.findViewById(R.id.ip_address)).setText(pc.getInetAddress().getHostAddress());
        ((EditText) activity.findViewById(R.id.ip_port)).setText(port);
        activity.findViewById(R.id.connect).performClick();
    }

    // Takes the phone's connection and returns its handshake.
    private String accept() throws IOException {
        phone = pc.accept();
        phone.setSoTimeout(15000);
        // Lines from the phone are decoded as UTF-8, while the tests encode what they send to it
        // as GB2312.
        fromPhone = new BufferedReader(new InputStreamReader(phone.getInputStream(), StandardCharsets.UTF_8));
        return next();
    }

    // The phone's next line, or null once it closes the link; heartbeats may come before it.
    private String next() throws IOException {
        long end = System.currentTimeMillis() + 15000;
        String line;
        do {
            line = fromPhone.readLine();
        } while ("HeartTest".equals(line) && System.currentTimeMillis() < end);
        return line;
    }

    private static boolean received(String text) {
        // The service's log output under this tag is how the tests see that text sent to the phone
        // arrived.
        return ShadowLog.getLogsForTag("Tag+收到服务器的消息").stream().anyMatch(log -> log.msg.contains(text));
    }

    private NotificationManager manager() {
        return activity.getSystemService(NotificationManager.class);
    }

    private Notification notification() {
        // This returns null when notification 1993 was cancelled or never posted, which the
        // AdbConnected test relies on after destroy.
        return shadowOf(manager()).getNotification(1993);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // The condition is checked once more after the loop, so one that turns true right at the
        // deadline still passes.
        assertTrue(condition.getAsBoolean());
    }
}
