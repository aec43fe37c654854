package uploadserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.valvotec.MacDetails;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the upload server, which cannot be had. POST /upload checks the MAC parameter
 * against the body with MacDetails' key, stores the file under the folder given and answers
 * "Upload stored", or "Duplicate session file" for a session file it already holds; anything else
 * is refused. GET / serves a "Data Views" page for WiFiConnectionTester. HTTPS uses a self-signed
 * certificate made by keytool at start.
 *
 * Run: java -cp target/classes uploadserver.UploadServer [folder [httpPort httpsPort]]
 */
public class UploadServer
{
	private final HttpServer mHttp;
	private final HttpsServer mHttps;
	private final File mFolder;

	public UploadServer(File folder, int httpPort, int httpsPort) throws Exception
	{
		mFolder = folder;
		mFolder.mkdirs();
		mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		mHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
		mHttps.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
		for (HttpServer server : new HttpServer[] { mHttp, mHttps })
		{
			server.createContext("/", this::page);
			server.createContext("/upload", this::upload);
			server.start();
		}
	}

	public void stop()
	{
		mHttp.stop(0);
		mHttps.stop(0);
	}

	public static void main(String[] args) throws Exception
	{
		File folder = new File(args.length > 0 ? args[0] : "uploads");
		int httpPort = args.length > 2 ? Integer.parseInt(args[1]) : 80;
		int httpsPort = args.length > 2 ? Integer.parseInt(args[2]) : 443;
		new UploadServer(folder, httpPort, httpsPort);
		System.out.println("Upload server on " + httpPort + " and " + httpsPort + ", storing in " + folder);
	}

	private static SSLContext selfSignedContext() throws Exception
	{
		File store = File.createTempFile("uploadserver", ".p12");
		store.delete();
		char[] pass = "uploadserver".toCharArray();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname",
				"CN=uploads.example", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass",
				new String(pass)).inheritIO().start();
		if (keytool.waitFor() != 0)
		{
			throw new IOException("keytool failed");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store))
		{
			keys.load(in, pass);
		}
		store.delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	private void page(HttpExchange exchange) throws IOException
	{
		answer(exchange, 200, "<html><body><h1>Data Views</h1></body></html>");
	}

	private void upload(HttpExchange exchange) throws IOException
	{
		byte[] body = exchange.getRequestBody().readAllBytes();
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : (raw != null) ? raw.split("&") : new String[0])
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		if (!"POST".equals(exchange.getRequestMethod()) || !mac(body).equals(query.get("MAC")))
		{
			answer(exchange, 403, "Refused: MAC does not match");
			return;
		}
		String name = (query.get("phone_id") + "_" + query.get("sess_datetime_start") + "_" + query.get("request_type")
				+ "_" + query.get("sess_file_num")).replaceAll("[^A-Za-z0-9._+-]", "_");
		File fl = new File(mFolder, name);
		synchronized (this)
		{
			if (fl.exists())
			{
				answer(exchange, 200, "Duplicate session file");
				return;
			}
			Files.write(fl.toPath(), body);
		}
		answer(exchange, 200, "Upload stored");
	}

	private static String mac(byte[] body)
	{
		try
		{
			String algorithm = "Hmac" + MacDetails.HMAC_ALGORITHM.toUpperCase();
			Mac mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(MacDetails.HMAC_KEY.getBytes(StandardCharsets.UTF_8), algorithm));
			return Base64.getEncoder().encodeToString(mac.doFinal(body));
		}
		catch (Exception e)
		{
			return "";
		}
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
