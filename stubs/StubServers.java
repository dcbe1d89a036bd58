/*
 * Stand-ins for the two servers the app talks to, which can't be had here; one process, started
 * with `java stubs/StubServers.java` from the project folder (stubs/with-stubs.sh does it).
 *
 * - Account service (a sign-in service: a plain stand-in), https://www.demo-service.example/samples/
 *   add, login and resend. Takes <TapToTalkDemoRequest><Name>value</Name>...</TapToTalkDemoRequest>
 *   and answers <response><messagecode/><message/><TapToTalk_ID/></response>. It keeps in memory
 *   which email holds which ten-digit TapToTalk ID.
 * - Album service, https://{prod,test,dev}.app-backend.example/api/login. Takes the form fields
 *   id_ttt, password_ttt, version and timestamp and answers <response><head>...</head></response>.
 *   Designer accounts come from stubs/accounts.txt; an ID given by the account service logs in
 *   with the password "demo". The album zip, at /api/album.zip on the same host, is built when
 *   asked from stubs/album.
 *
 * Both listen on 127.0.0.1:443; stubs/hosts points the app's JVM at them. They use a self-signed
 * certificate for the four hostnames that keytool makes in stubs/.keys when it is missing; the app's
 * JVM trusts stubs/.keys/truststore.p12. Each request is printed with what it was answered.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves three HTTPS contexts using a self-signed key store that sslContext builds with keytool on
 * first run, after main loads ID-password pairs from accounts.txt. The handlers are synchronized
 * and share the emails and accounts maps and the nextId counter, so an ID issued by the account
 * add operation can log in to the album handlers straight away. albumLogin returns the zip URL
 * only when the request's timestamp is empty or sorts before the album's publisheddate as a
 * string. albumZip packs the album XML plus each icon and sound path that the XML names. Every
 * reply goes through answer, which prints it first.
 */
public class StubServers {
	static final File STUBS = new File("stubs");
	static final File KEYS = new File(STUBS, ".keys");
	static final File ALBUM = new File(STUBS, "album");
	static final String PASS = "changeit";

	/** email to TapToTalk ID, as registered through the account service */
	static final Map<String, String> emails = new LinkedHashMap<>();
	/** TapToTalk ID to password, for the album service */
	static final Map<String, String> accounts = new LinkedHashMap<>();
	static long nextId = 3000000001L;

	public static void main(String[] args) throws Exception {
		for (String line : Files.readAllLines(new File(STUBS, "accounts.txt").toPath())) {
			String[] parts = line.trim().split("\\s+");
			if (parts.length == 2 && !line.startsWith("#")) {
				accounts.put(parts[0], parts[1]);
			}
		}
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext("/samples/", StubServers::account);
		https.createContext("/api/login", StubServers::albumLogin);
		https.createContext("/api/album.zip", StubServers::albumZip);
		https.start();
		System.out.println("Stand-ins listening on 127.0.0.1:443 (account service and album service)");
	}

	static SSLContext sslContext() throws Exception {
		File server = new File(KEYS, "server.p12");
		if (!server.exists()) {
			KEYS.mkdirs();
			File cert = new File(KEYS, "server.crt");
			keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=www.demo-service.example", "-ext", "SAN=dns:www.demo-service.example,dns:prod.app-backend.example,dns:test.app-backend.example,dns:dev.app-backend.example",
					"-keystore", server.getPath(), "-storetype", "PKCS12", "-storepass", PASS);
			keytool("-exportcert", "-rfc", "-alias", "stub", "-file", cert.getPath(), "-keystore", server.getPath(),
					"-storetype", "PKCS12", "-storepass", PASS);
			keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(), "-keystore",
					new File(KEYS, "truststore.p12").getPath(), "-storetype", "PKCS12", "-storepass", PASS);
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(server)) {
			ks.load(in, PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	static void keytool(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = System.getProperty("java.home") + "/bin/keytool";
		System.arraycopy(args, 0, cmd, 1, args.length);
		if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) {
			throw new IOException("keytool failed: " + String.join(" ", args));
		}
	}

	// ---------------------------------------------------------------- account service

	static synchronized void account(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> f = new LinkedHashMap<>();
		Matcher m = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(body);
		while (m.find()) {
			f.put(m.group(1), unescape(m.group(2)).trim());
		}
		String op = ex.getRequestURI().getPath().substring("/samples/".length());
		String email = f.getOrDefault("Email", "");
		String code, msg, id = null;
		if ("add".equals(op)) {
			if (email.isEmpty()) {
				code = "-300";
				msg = "Email is required.";
			} else if (emails.containsKey(email)) {
				code = "2";
				msg = "Email already registered.";
				id = emails.get(email);
			} else {
				id = String.valueOf(nextId++);
				emails.put(email, id);
				accounts.put(id, "demo");
				code = "1";
				msg = "Registered.";
			}
		} else if ("login".equals(op)) {
			id = emails.get(email);
			code = id == null ? "-302" : "1";
			msg = id == null ? "Unknown email." : "OK";
		} else if ("resend".equals(op)) {
			String newEmail = f.getOrDefault("NewEmail", "");
			if (newEmail.isEmpty()) {
				code = "-301";
				msg = "New email is required.";
			} else if (!emails.containsKey(email)) {
				code = "-303";
				msg = "Unknown email.";
			} else {
				emails.put(newEmail, emails.remove(email));
				code = "1";
				msg = "Link sent.";
			}
		} else {
			answer(ex, 404, "text/plain", "no such service".getBytes(), f);
			return;
		}
		String xml = "<response><messagecode>" + code + "</messagecode><message>" + msg + "</message>"
				+ (id == null ? "" : "<TapToTalk_ID>" + id + "</TapToTalk_ID>") + "</response>";
		answer(ex, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8), f);
	}

	static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	// ---------------------------------------------------------------- album service

	static synchronized void albumLogin(HttpExchange ex) throws IOException {
		Map<String, String> f = form(ex);
		String xml;
		if (!validLogin(f)) {
			xml = head("<result>0</result><messagecode>MYP0139</messagecode>"
					+ "<message>Invalid TapToTalk ID or Password.</message>");
		} else {
			String album = albumXml();
			String published = field(album, "publisheddate");
			String timestamp = f.getOrDefault("timestamp", "");
			if (timestamp.isEmpty() || published.compareTo(timestamp) > 0) {
				String url = "https://" + ex.getRequestHeaders().getFirst("Host") + "/api/album.zip";
				xml = head("<url>" + url + "</url><result>1</result><name>" + field(album, "name")
						+ "</name><ticket>" + published + "</ticket>");
			} else {
				xml = head("<result>1</result>");
			}
		}
		answer(ex, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8), f);
	}

	static synchronized void albumZip(HttpExchange ex) throws IOException {
		Map<String, String> f = form(ex);
		if (!validLogin(f)) {
			answer(ex, 403, "text/plain", "Invalid TapToTalk ID or Password.".getBytes(), f);
			return;
		}
		String xml = albumXml();
		Set<String> files = new LinkedHashSet<>();
		files.add("TapToTalk/TapToTalk.xml");
		Matcher m = Pattern.compile("<(icon|sound)>/?([^<]+)</\\1>").matcher(xml);
		while (m.find()) {
			files.add(m.group(2).trim());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("TapToTalk/"));
			zip.closeEntry();
			for (String name : files) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(Files.readAllBytes(new File(ALBUM, name).toPath()));
				zip.closeEntry();
			}
		}
		answer(ex, 200, "application/zip", bytes.toByteArray(), f);
	}

	static boolean validLogin(Map<String, String> f) {
		String password = accounts.get(f.getOrDefault("id_ttt", ""));
		return password != null && password.equals(f.get("password_ttt"));
	}

	static String albumXml() throws IOException {
		return new String(Files.readAllBytes(new File(ALBUM, "TapToTalk/TapToTalk.xml").toPath()), StandardCharsets.UTF_8);
	}

	static String field(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1).trim() : "";
	}

	static String head(String content) {
		return "<response><head>" + content + "</head></response>";
	}

	static Map<String, String> form(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> f = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				f.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return f;
	}

	static void answer(HttpExchange ex, int status, String type, byte[] body, Map<String, String> fields) throws IOException {
		String shown = type.equals("application/zip") ? body.length + " bytes of zip" : new String(body, StandardCharsets.UTF_8);
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getPath()
				+ " " + fields + "\n  -> " + status + " " + shown);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
