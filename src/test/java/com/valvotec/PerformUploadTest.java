/*
 * Sends one body through RESTUploader.performUpload to a local UploadServer and checks the result
 * and what a failure leaves behind. The body is signed with the app's HMAC key and sent as the MAC
 * query parameter. The test then sends a correct MAC over http, a wrong MAC over http, and the
 * correct one over https.
 */
package com.valvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.chilkatsoft.CkByteData;

import java.nio.file.Files;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uploadserver.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class PerformUploadTest
{
	@Test
	public void trueOnStatus200ElseFalseWithTheResponseInErrHtml() throws Exception
	{
		Host.card();
		UploadServer server = Host.server();
		try
		{
			byte[] body = "data".getBytes();
			CkByteData data = new CkByteData();
			CkByteData mac = new CkByteData();
			// The body goes through a file because the HMAC input is loaded from a path.
			Files.write(FileUtils.getExternalStoragePrivateFile("body").toPath(), body);
			data.loadFile(FileUtils.getExternalStoragePrivateFile("body").getPath());
			MacDetails.createHmacCrypt().HmacBytes(data, mac);
			StringBuilder query = new StringBuilder("?sess_file_num=0000");
			// The MAC is Base64 without line breaks, added after sess_file_num.
			RESTUploader.addQueryParameter(query, "MAC", Base64.encodeToString(mac.toByteArray(), Base64.NO_WRAP));
			HttpPost post = new HttpPost("http://uploads.example/upload" + query);
			post.setEntity(new ByteArrayEntity(body));
			// The correct MAC is accepted, and performUpload returns true.
			assertTrue(RESTUploader.performUpload(post));

			HttpPost refused = new HttpPost("http://uploads.example/upload?MAC=wrong");
			refused.setEntity(new ByteArrayEntity(body));
			// A refused upload returns false, logs the status text and saves the response body to
			// err.html.
			assertFalse(RESTUploader.performUpload(refused));
			assertTrue(Host.log("RESTUploader.txt").contains("Upload err: Forbidden"));
			assertEquals("Refused: MAC does not match",
					new String(Files.readAllBytes(FileUtils.getExternalStoragePrivateFile("err.html").toPath())));

			// the app's own https address: the stand-in's self-signed certificate is refused, no Error
			HttpPost https = new HttpPost("https://uploads.example/upload" + query);
			https.setEntity(new ByteArrayEntity(body));
			assertFalse(RESTUploader.performUpload(https));
			// The handshake failure surfaces as an IOException that is logged, and performUpload
			// returns false instead of throwing.
			assertTrue(Host.log("RESTUploader.txt").contains("performUpload IO expct:javax.net.ssl.SSLHandshakeException"));
		}
		finally
		{
			// Stopping the server frees ports 80 and 443 even when an assertion fails.
			server.stop();
		}
	}
}
