/*
 * Runs a registration under a custom Robolectric runner whose resources apk carries the assets
 * standin.Assets writes in its extended mode. The runner rebuilds the apk once per run of
 * getBuildSystemApiProperties and points Robolectric at the copy. The test then registers a new
 * phone and expects the tutorial, and after it the drawer's referral button.
 */
package ru.calbeto.jobs;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.maximaclient.fragments.RegisterPhoneFragment;
import ru.calbeto.maximaclient.fragments.TutorialFragment;
import ru.calbeto.maximaclient.org458.disp2.R;
import standin.Assets;

/** The extended build (README, "Assets"): the app starts from the assets standin.Assets writes with "--extended". */
@RunWith(ExtendedStartJobTest.ExtendedAssets.class)
public class ExtendedStartJobTest extends RegistrationSteps {

	/** Robolectric on the build's resources apk with its assets swapped for those of standin.Assets --extended. */
	public static class ExtendedAssets extends RobolectricTestRunner {
		public ExtendedAssets(Class<?> test) throws InitializationError {
			super(test);
		}

		@Override
		protected Properties getBuildSystemApiProperties() {
			// The parent's properties are cloned so the apk path can be replaced without touching
			// the object the parent returned.
			Properties p = (Properties) super.getBuildSystemApiProperties().clone();
			File dir = new File("target/extended-assets"), apk = new File(dir, "resources.ap_");
			try {
				// The asset files must exist in the directory before the copy below reads them.
				Assets.main(new String[] {dir.getPath(), "--extended"});
				try (ZipFile in = new ZipFile(p.getProperty("android_resource_apk"));
						ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
					for (ZipEntry e : Collections.list(in.entries())) {
						out.putNextEntry(new ZipEntry(e.getName()));
						// An entry "assets/a/b.html" maps to dir/a/b.html; names outside assets
						// keep their name here, but the startsWith test below stops them from
						// using it.
						File written = new File(dir, e.getName().replaceFirst("^assets/", ""));
						// An asset entry takes the written file's bytes when that file exists;
						// every other entry, and any asset Assets did not write, is copied
						// unchanged.
						out.write(e.getName().startsWith("assets/") && written.isFile() ? Files.readAllBytes(written.toPath())
								: in.getInputStream(e).readAllBytes());
					}
				}
			} catch (Exception e) {
				// Any failure stops the runner, since a test on a half-built apk would prove
				// nothing.
				throw new IllegalStateException(e);
			}
			p.setProperty("android_resource_apk", apk.getAbsolutePath());
			return p;
		}
	}

	/** A new client: registration first, the tutorial after activation, then the drawer's referral button. */
	@Test
	public void newClientGetsTheExtendedApp() throws Exception {
		start(null);
		shown(RegisterPhoneFragment.class);
		submitCode(registerPhone(), host.server.dispatch.sentCodes.get(PHONE));
		shown(TutorialFragment.class);
		assertTrue("referral", host.waitFor(() -> host.activity.findViewById(R.id.btnRef).getVisibility() == View.VISIBLE, 10000));
	}
}
