package fenlenor.jp.gobyebye;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: the app on a landscape phone screen, 800x480 at mdpi. Run with
 * -Dtest=Phone -Dsteps="x,y x,y back ..."; each step is a tap at x,y in screen pixels or the back
 * key, and each screen is written to target/screens/NN.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
	@Test
	public void run() throws Exception {
		Host host = new Host().launch();
		String[] steps = System.getProperty("steps", "").trim().split("\\s+");
		int n = 0;
		shoot(host, n);
		for (String step : steps) {
			if (step.isEmpty()) {
				continue;
			}
			View screen = host.front().getWindow().getDecorView();
			if (step.equals("back")) {
				Host.back(host.front());
			} else {
				String[] xy = step.split(",");
				Host.tap(screen, Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
			}
			Host.run(2000);
			host.settle();
			shoot(host, ++n);
			if (host.front().isFinishing()) {
				System.out.println("the app has closed");
				return;
			}
		}
	}

	private static void shoot(Host host, int n) throws Exception {
		File file = new File(String.format("target/screens/%02d.png", n));
		Host.save(Host.draw(host.front().getWindow().getDecorView()), file);
		System.out.println("wrote " + file.getPath());
	}
}
