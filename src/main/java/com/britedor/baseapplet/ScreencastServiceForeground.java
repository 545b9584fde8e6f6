package com.britedor.baseapplet;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;

import androidx.core.app.NotificationCompat;

import com.britedor.utils.BALog;

/**
 * Foreground service that mirrors the default display into an ImageReader and passes frames to the
 * remote desktop encoder while monitor "2" is selected. Clients get it through LocalBinder and
 * must call setApplet before run, because capture and the frame loop both go through applet.
 */
public class ScreencastServiceForeground extends Service {
	String CHANNEL_ID = "screencast_channel";
	private final IBinder mBinder = new LocalBinder();
	public MediaProjection mMediaProjection;
	public VirtualDisplay mVirtualDisplay;
	public ImageReader mImageReader;
	private MediaProjectionManager mMediaProjectionManager;
	private int resultCode;
	private Intent resultData;
	private Applet applet;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		BALog.WriteToLog("[ScreencastServiceForeground] onStartCommand");
		// Only an intent without an action carries the projection grant. START_STICKY restarts may
		// deliver a null intent, which keeps the stored code and data as they were.
		if(intent != null && intent.getAction() == null) {
			resultCode = intent.getIntExtra("code", 1337);
			resultData = intent.getParcelableExtra("data");
		}
		return Service.START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Going to the foreground in onCreate puts the service in the foreground before any
		// capture starts.
		startNotification();
	}

	public void setApplet(Applet applet) {
		this.applet = applet;
	}

	public void startNotification() {
		try
		{
			BALog.WriteToLog("[ScreencastServiceForeground] startNotification");
			Intent intService = new Intent(this, Applet.class);
			intService.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intService, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
					.setSmallIcon(R.drawable.brand_logo_small)
					.setOnlyAlertOnce(true)
					.setContentTitle(getString(R.string.screen_being_shared))
					.setContentText(getString(R.string.tech_can_see_screen))
					.setContentIntent(pendingIntent)
					.setOngoing(true);

			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			NotificationChannel notificationChannel;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notificationChannel = new NotificationChannel (CHANNEL_ID, "screencast", NotificationManager.IMPORTANCE_DEFAULT);
				// The channel is created only when it does not already exist, so repeated starts
				// reuse the existing channel.
				if (notificationManager != null && notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
					notificationManager.createNotificationChannel(notificationChannel);
				}
			}

			// Below O the service never calls startForeground. From Q on, the media projection
			// type is declared with it.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					startForeground(1, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
				}
				else {
					startForeground(1, builder.build());
				}
			}

		}
		catch (Exception e)
		{
			BALog.WriteToLog("[ScreencastServiceForeground] startNotification - Exception: " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Id 1 matches the id passed to startForeground.
	 */
	private void stopNotification() {
		try {
			BALog.WriteToLog("[ScreencastServiceForeground] stopNotification");
			NotificationManager notificationManager = (NotificationManager) applet.getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(1);
		}
		catch (Exception e) {
			BALog.WriteToLog("[ScreencastServiceForeground] stopNotification - Exception: " + e.getLocalizedMessage());
		}
	}

	private void onStartRecord() {
		try {
			BALog.WriteToLog("[ScreencastServiceForeground] onStartRecord");
			mMediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
			// A consent's data gives one projection (newer platforms refuse it a second time), so a
			// restart after a rotation keeps the projection it has.
			if (mMediaProjection == null)
				mMediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, resultData);
			DisplayMetrics metrics = new DisplayMetrics();
			applet.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int screenDensity = metrics.densityDpi;

			Point size = new Point();
			applet.getWindowManager().getDefaultDisplay().getRealSize(size);
			// Capture runs at half the real size in each dimension, so 1080x2340 becomes 540x1170.
			// The virtual display takes the reader's size so frames match it.
			int displayWidth = size.x / 2;
			int displayHeight = size.y / 2;

			// The rotation is stored before capture starts so run can detect a later change.
			applet.lastOrientation = applet.getWindowManager().getDefaultDisplay().getRotation();
			// With two buffers, acquireLatestImage can drop older frames and return only the
			// newest.
			ImageReader lastImageReader = mImageReader;
			mImageReader = ImageReader.newInstance(displayWidth, displayHeight, PixelFormat.RGBA_8888, 2);
			if (mVirtualDisplay == null) {
				// Targeting Android 14, a projection refuses to capture before a callback is registered.
				mMediaProjection.registerCallback(new MediaProjection.Callback() {}, null);
				mVirtualDisplay = mMediaProjection.createVirtualDisplay("ScreenCapture",
						mImageReader.getWidth(), mImageReader.getHeight(), screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReader.getSurface(), null, null);
			} else {
				// After a rotation the projection's one virtual display (Android 14 makes no second)
				// takes the new size and reader, then the last reader is closed.
				mVirtualDisplay.resize(mImageReader.getWidth(), mImageReader.getHeight(), screenDensity);
				mVirtualDisplay.setSurface(mImageReader.getSurface());
				lastImageReader.close();
			}
		} catch (Exception e) {
			BALog.WriteToLog("[ScreencastServiceForeground] onStartRecord - Exception: " + e.getLocalizedMessage());
			// run's catch then releases what was made and stops the service.
			throw e;
		}
	}

	/**
	 * Blocks the calling thread in a 20 ms poll loop until the connection dies or another monitor
	 * is selected, or a step fails. It then releases capture and stops the service.
	 */
	public void run() {
		try {
			BALog.WriteToLog("[ScreencastServiceForeground] run");
			onStartRecord();
			// The encoder treats the next frame as a first frame and recomputes its sizing. This
			// matters after a rotation restart.
			applet.gatewayConn.remoteDesktopProcessor.imageEncoder.isFirstImage = true;
			applet.gatewayConn.remoteDesktopProcessor.imageEncoder.recalculate = true;
			while (!applet.gatewayConn.die && applet.gatewayConn.remoteDesktopProcessor.selectedMonitor.id.equals("2")) {
				// A frame is taken only while the processor's flow control allows it (the camera
				// monitors share it). Otherwise frames stay in the reader and newer ones replace
				// them.
				if (applet.gatewayConn.remoteDesktopProcessor.canSendImage()) {
					Image image = mImageReader.acquireLatestImage();
					if (image != null) {
						applet.gatewayConn.remoteDesktopProcessor.imageEncoder.encodeImageScreen(image);
						// Closing returns the buffer to the reader, which holds at most two
						// acquired images.
						image.close();
					}
				}

				Thread.sleep(20);
				// On rotation, restart the capture with the new dimensions. The projection and its
				// virtual display stay; onStartRecord moves the display to a reader of the new size.
				if (applet.lastOrientation != applet.getWindowManager().getDefaultDisplay().getRotation()) {
					applet.lastOrientation = applet.getWindowManager().getDefaultDisplay().getRotation();
					if(!applet.gatewayConn.die) {
						this.run();
						// The nested run already releases the capture and calls stopNotification
						// and stopSelf, so this return skips the duplicate calls below.
						return;
					}
				}
			}
			BALog.WriteToLog("[ScreencastServiceForeground] run - End");
		}
		catch (Exception e) {
			BALog.WriteToLog("[ScreencastServiceForeground] run - Exception: " + e.getLocalizedMessage());
			stopNotification();
			stopSelf();
		}

		// Released after an exception too. Closing the reader also closes an image it gave out.
		if(mImageReader != null) {
			mImageReader.close();
		}
		if(mMediaProjection != null) {
			mMediaProjection.stop();
		}
		if(mVirtualDisplay != null) {
			mVirtualDisplay.release();
		}
		// A later capture on this service asks its consent for a new projection and display.
		mMediaProjection = null;
		mVirtualDisplay = null;
		stopNotification();
		stopSelf();
	}



	public class LocalBinder extends Binder {
		public ScreencastServiceForeground getService() {
			// Return this instance so clients can call public methods
			return ScreencastServiceForeground.this;
		}
	}
}
