/*
 * Stand-in (stubs/server): writes the app's start assets (src/main/assets) in the form the app reads them, pointing the
 * app at the stand-in dispatch server on 127.0.0.1. server_address and app_params go through the app's own CipherHelper;
 * initial_params is TextTransform's form of Base64 (StringCodec) text; with "--extended" app_params turns p_s on.
 * Run: see README ("Assets").
 */
package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.util.CipherHelper;
import ru.calbeto.util.TextTransform;

public class Assets {

	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 0 ? args[0] : "src/main/assets");
		dir.mkdirs();
		String servers = "{\"servers\":[{\"type\":\"direct\",\"address\":\"127.0.0.1:" + Server.DEFAULT_PORT + "\"}]}";
		// "--extended" after the folder: p_s on, the app's extended mode (see README, "Assets")
		boolean extended = args.length > 1 && args[1].equals("--extended");
		String params = "{\"p_s\":" + extended + ",\"log\":false,\"default_language\":\"ru-RU\",\"default_location\":\"55.7522,37.6156\","
				+ "\"saas_id\":\"1\",\"addr_search_mode\":0,\"allow_trip_ratings\":true}";
		String initial = "{\"map_mode\":\"default\"}";
		write(new File(dir, "server_address"), CipherHelper.getInstance().encrypt(servers, AppConfig.encryptionKeyA, AppConfig.encryptionKeyB));
		write(new File(dir, "app_params"), CipherHelper.getInstance().encrypt(params, AppConfig.encryptionKeyA, AppConfig.encryptionKeyB));
		write(new File(dir, "initial_params"), TextTransform.transform(
				java.util.Base64.getEncoder().encodeToString(initial.getBytes(StandardCharsets.UTF_8))));
	}

	private static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
