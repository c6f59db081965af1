package fenlenor.jp.gobyebye;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a phone under Robolectric, for the start (Phone) and the tests: it launches
 * the manifest's launcher activity, delivers taps and the back key, lets the main loop run, brings
 * up the activity that the front one starts and hands a finished one's result to the one below.
 */
class Host {
	final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final ArrayList<ShadowActivity.IntentForResult> requests = new ArrayList<>();

	/** Media info for every sound, since MediaPlayer.create returns null under Robolectric without it. */
	static void media() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Starts the launcher activity that the manifest names, as a phone's home screen would. */
	Host launch() throws Exception {
		media();
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		start(intent);
		return this;
	}

	Activity front() {
		return stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		stack.add(Robolectric.buildActivity(cls, intent).setup());
		idle();
	}

	/** Brings up what the front activity started, or goes back to the one below a finished one. */
	void settle() throws Exception {
		ShadowActivity.IntentForResult started = shadowOf(front()).getNextStartedActivityForResult();
		if (started != null && started.intent.getComponent() != null) {
			stack.get(stack.size() - 1).pause().stop();
			requests.add(started);
			start(started.intent);
		} else if (front().isFinishing() && stack.size() > 1) {
			ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
			ShadowActivity finished = shadowOf(done.get());
			done.pause().stop().destroy();
			ShadowActivity.IntentForResult request = requests.remove(requests.size() - 1);
			shadowOf(front()).receiveResult(request.intent, finished.getResultCode(), finished.getResultIntent());
			stack.get(stack.size() - 1).restart().resume();
			idle();
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main loop run for at least ms milliseconds; the game's 40 ms timer posts to it. */
	static void run(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 20) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Runs the main loop until the condition holds, for at most ms milliseconds. */
	static boolean until(BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.nanoTime() + ms * 1000000L;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				return false;
			}
			run(20);
		}
		return true;
	}

	/** What the view shows; drawing also sets the hit areas that onDraw lays out. */
	static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** A finger down and up at x,y of the view, after the view was drawn as a screen would. */
	static void tap(View view, int x, int y) {
		press(view, x, y, x, y);
	}

	/** A finger down at x,y and up at x2,y2. */
	static void press(View view, int x, int y, int x2, int y2) {
		draw(view);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x2, y2, 0));
		idle();
	}

	static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	static void save(Bitmap bitmap, File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
