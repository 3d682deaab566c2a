// Stand-in for the ad SDK's ad server content (not reachable here): the ad documents the stand-in
// server answers /mimp and /mview with (files in stubs/standin/ads/), the files they point at
// (/ads/...), tracking pixels (/track/...) and ad validation (always "true").
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SdkAdDocuments {
	/** Which document a placement gets; a placement not listed gets empty.xml (no fill). */
	private static final Map<String, String> placements = new ConcurrentHashMap<String, String>();

	static {
		placements.put("default", "interstitial.xml");
		placements.put("html", "interstitial.xml");
		placements.put("banner", "interstitial.xml");
		placements.put("native", "native.xml");
		placements.put("video", "vast.xml");
		placements.put("video_wrapper", "vast-wrapper.xml");
		placements.put("nofill", "nofill.xml");
	}

	private SdkAdDocuments() {
	}

	/** Lets a placement be answered with another document of stubs/standin/ads/. */
	public static void servePlacement(String placement, String document) {
		placements.put(placement, document);
	}

	public static void install(final SdkStandInServer server) {
		SdkStandInServer.Handler ads = new SdkStandInServer.Handler() {
			@Override
			public SdkStandInServer.Reply handle(SdkStandInServer.Request request) {
				String placement = request.queryParams().get("placement");
				String document = placement == null ? null : placements.get(placement);
				return xml(server, document == null ? "empty.xml" : document);
			}
		};
		server.handle("/mimp", ads);
		server.handle("/mview", ads);
		server.respond("/aim-api/liveAdList/validate/", 200, "text/plain", "true");
		server.respond("/track/", 200, "text/plain", "");
		server.handle("/ads/", new SdkStandInServer.Handler() {
			@Override
			public SdkStandInServer.Reply handle(SdkStandInServer.Request request) {
				String name = request.path.substring("/ads/".length());
				if (name.endsWith(".xml")) {
					return xml(server, name);
				}
				byte[] data = read(name);
				if (data == null) {
					return new SdkStandInServer.Reply(404, "text/plain", "Not Found");
				}
				String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
				return new SdkStandInServer.Reply(200, type, data);
			}
		});
	}

	/** A document with ${base} replaced by the server's address. */
	private static SdkStandInServer.Reply xml(SdkStandInServer server, String name) {
		byte[] data = read(name);
		if (data == null) {
			return new SdkStandInServer.Reply(404, "text/plain", "Not Found");
		}
		String text = new String(data, StandardCharsets.UTF_8).replace("${base}", server.baseUrl());
		return new SdkStandInServer.Reply(200, "text/xml; charset=utf-8", text);
	}

	/** A file of stubs/standin/ads/, from the class path or else from the working directory. */
	private static byte[] read(String name) {
		if (name.contains("..")) {
			return null;
		}
		InputStream in = SdkAdDocuments.class.getResourceAsStream("ads/" + name);
		try {
			if (in == null) {
				File file = new File("stubs/standin/ads", name);
				if (!file.isFile()) {
					return null;
				}
				in = new FileInputStream(file);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}
}
