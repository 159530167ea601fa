/*
 * Robolectric's native graphics mode draws views with real graphics, so Host.screenshot can
 * capture what the screen shows. The relative path lands under the working folder.
 */
package nl.meldatra.apps;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (see README): launches the launcher activity with Robolectric as the host,
 * prints what the screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
	@Test
	public void start() throws Exception {
		Audio433527 activity = new Host().launch(null);
		System.out.println(Host.describe(activity));
		File png = new File("target/start.png");
		Host.screenshot(activity, png);
		System.out.println("screenshot: " + png.getPath());
	}
}
