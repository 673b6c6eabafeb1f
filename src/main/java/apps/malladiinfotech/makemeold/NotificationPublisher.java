/*
 * Broadcast receiver fired by the reminder alarms. It posts a notification whose text is the
 * "message" extra and whose tap opens MainActivity, with the default sound and a vibration
 * pattern.
 */
package apps.malladiinfotech.makemeold;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

public class NotificationPublisher extends BroadcastReceiver {

 @Override
 public void onReceive(Context context, Intent intent) {
	 long when =  System.currentTimeMillis();
	 String notification = intent.getStringExtra("message");
	 NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
   	  
	 Intent intent1 = new Intent(context, MainActivity.class);
   	  intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

   	  // The current time in ms, cut to an int, serves as this request code and as the notification
   	  // id below. Reminders fired at different moments therefore stack as separate notifications
   	  // instead of replacing one another.
   	  PendingIntent activity = PendingIntent.getActivity(context, (int)when, intent1,
   	    PendingIntent.FLAG_UPDATE_CURRENT);
   	    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

   	  // The vibration pattern starts with a 1000 ms wait, then alternates 1000 ms on and 1000 ms
   	  // off; auto-cancel removes the notification once it is tapped.
   	  Notification noti = new NotificationCompat.Builder(context)
   	    .setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Make Me Old")
   	    .setContentText(notification).setSound(alarmSound)
   	    .setAutoCancel(true).setWhen(when).setContentIntent(activity)
   	      .setVibrate(new long[] {1000, 1000, 1000, 1000, 1000}) 
   	    .build();
	  
   	  manager.notify((int)when, noti);
 }
}
