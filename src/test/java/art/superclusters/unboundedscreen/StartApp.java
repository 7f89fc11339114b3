package art.superclusters.unboundedscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app under Robolectric as a user would, and is skipped by the plain test run.
 * It opens MainActivity, starts the service that it asked for as the host would (and destroys it
 * once it stops itself), types the PC's address and port (-Dip, -Dport), taps connect, and prints
 * what the user would see as it changes until -Dseconds (120 by default) have passed.
 * Run: mvn test -Dtest=StartApp -Dip=127.0.0.1 -Dport=9000
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(activity).getNextStartedService();
        ServiceController<ForeService> service = Robolectric.buildService(ForeService.class, started).create().startCommand(0, 1);
        ((EditText) activity.findViewById(R.id.ip_address)).setText(System.getProperty("ip", ""));
        ((EditText) activity.findViewById(R.id.ip_port)).setText(System.getProperty("port", ""));
        activity.findViewById(R.id.connect).performClick();

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 120);
        String shown = "";
        while (System.currentTimeMillis() < end) {
            // As the host does, a service that has stopped itself is destroyed.
            if (shadowOf(service.get()).isStoppedBySelf() && GlobalVar.IsServiceRun) {
                service.destroy();
            }
            Notification notification = shadowOf(manager).getNotification(1993);
            String seen = "message: " + ShadowToast.getTextOfLatestToast()
                    + " | notification: " + (notification == null ? "(none)"
                    : notification.extras.getCharSequence(Notification.EXTRA_TEXT))
                    + " | IsPCConnected=" + GlobalVar.IsPCConnected
                    + " IsAdbConnected=" + GlobalVar.IsAdbConnected
                    + " IsServiceRun=" + GlobalVar.IsServiceRun;
            if (!seen.equals(shown)) {
                System.out.println(seen);
                shown = seen;
            }
            Thread.sleep(200);
        }
    }
}
