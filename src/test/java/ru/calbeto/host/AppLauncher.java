package ru.calbeto.host;

import java.io.File;
import java.io.FileOutputStream;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.calbeto.maximaclient.app.AppConfig;

/**
 * The start command (README): the stand-in server and the app under Robolectric, its host here. It lets the app reach
 * its first screen, saves that screen to target/first-screen.png and prints the texts it shows. Not a test: surefire
 * runs it only when named (-Dtest=AppLauncher).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		AppHost host = new AppHost();
		host.waitFor(() -> host.server.address().equals(AppConfig.currentAddress), 20000);
		host.idle(3000);
		// the map settles, then the address of its centre comes back from the geocoder
		host.waitFor(() -> host.shownTexts().size() > 5, 10000);
		View screen = host.activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/first-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("server: " + AppConfig.currentAddress);
		System.out.println("screen: " + png.getAbsolutePath());
		System.out.println("texts: " + host.shownTexts());
		host.stop();
	}
}
