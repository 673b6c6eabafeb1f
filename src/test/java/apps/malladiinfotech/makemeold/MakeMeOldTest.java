/*
 * Checks the application's launch work under Robolectric. The first launch should schedule three
 * reminder alarms, and a later launch should add none unless the session is reset and the device
 * is offline. Firing a reminder should post a notification that opens MainActivity. getUrlData
 * should return a served body with its line breaks dropped.
 */
package apps.malladiinfotech.makemeold;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotification;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MakeMeOldTest {

	/**
	 * The application Robolectric created for the test, whose onCreate has already run once before
	 * any test body.
	 */
	private final MakeMeOld app = (MakeMeOld) RuntimeEnvironment.getApplication();

	private List<ScheduledAlarm> alarms() {
		return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
	}

	@Test
	public void firstLaunchSchedulesThreeRemindersAndLaterLaunchesNone() {
		List<ScheduledAlarm> scheduled = alarms();
		// Three alarms come from the launch Robolectric performed; a second onCreate is then
		// expected to add nothing.
		assertEquals(3, scheduled.size());
		long now = System.currentTimeMillis(), hour = 60 * 60 * 1000L;
		long[] delays = { 24 * hour, 72 * hour, 6 * 24 * hour };
		for (int i = 0; i < 3; i++) {
			// Each trigger time should fall 1 day, 3 days and 6 days after now, with 5 seconds of
			// slack for the time the launch took.
			assertEquals(delays[i], scheduled.get(i).triggerAtTime - now, 5000);
		}
		app.onCreate();
		assertEquals(3, alarms().size());
	}

	@Test
	public void firstLaunchOfflineSkipsTheDayReminder() {
		// Sets the session's logged-in value to "none" and removes the active network before
		// launching again.
		SessionManager.getInstance(app).putIsLoggedIn("none");
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		app.onCreate();
		// Three alarms from the first launch plus two more; per the test name, the day reminder is
		// the one left out while offline.
		assertEquals(3 + 2, alarms().size());
	}

	@Test
	public void reminderPostsNotificationThatOpensMainActivity() throws Exception {
		// Sends the first alarm's PendingIntent, then idles the main looper so that the broadcast
		// is handled before the notifications are read.
		alarms().get(0).operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, posted.size());
		ShadowNotification notification = shadowOf(posted.get(0));
		assertEquals("Make Me Old", notification.getContentTitle());
		assertEquals("Come to Make Me Old' Ap..! Its fun!!", notification.getContentText());
		// Sending the notification's content intent should start MainActivity.
		posted.get(0).contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void getUrlDataReadsTheWholeBody() throws Exception {
		// Port 0 lets the system pick a free port, which is read back to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "first line\nsecond line\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			// The two lines arrive joined with no newline, so getUrlData drops line ends as it
			// reads.
			assertEquals("first linesecond line",
					app.getUrlData("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
		} finally {
			// Stopping the server in finally frees the port even when the assertion fails.
			server.stop(0);
		}
	}
}
