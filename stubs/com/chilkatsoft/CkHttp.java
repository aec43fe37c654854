/*
 * Sends requests through HttpURLConnection; in background mode postBinary runs post on a new
 * thread and the Bg getters report its outcome, and each post first clears the success flag,
 * result and response so stale values are not read. A response with status 400 or more still gives
 * its body and counts as success.
 */
package com.chilkatsoft;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for the Chilkat library's HTTP client (its native library cannot be had): real HTTP(S)
 * through java.net. Like the library, it does not require the server's certificate to verify.
 */
public class CkHttp {
  private int mConnectTimeoutSecs = 30;
  private boolean mUseBgThread = false;
  private volatile boolean mBgTaskRunning = false;
  private volatile boolean mBgTaskSuccess = false;
  private volatile String mBgResult = null;
  private volatile String mBgLastErrorText = "";
  private volatile CkHttpResponse mBgResponse = null;

  public void put_ConnectTimeout(int seconds) {
    mConnectTimeoutSecs = seconds;
  }

  public void put_UseBgThread(boolean useBgThread) {
    mUseBgThread = useBgThread;
  }

  /**
   * The body of a GET, or null when the request fails.
   */
  public String quickGetStr(String url) {
    try {
      HttpURLConnection conn = open(url);
      return readBody(conn);
    } catch (Exception e) {
      mBgLastErrorText = e.toString();
      return null;
    }
  }

  /**
   * POSTs the bytes. With UseBgThread it returns null at once and the background task's state
   * tells the outcome; otherwise it returns the response body (null on failure). Only the plain
   * form (no MD5 header, no gzip) is implemented.
   */
  public String postBinary(final String url, final CkByteData byteData, final String contentType, boolean sendMd5,
      boolean gzip) {
    if (!mUseBgThread) {
      return post(url, byteData, contentType);
    }
    mBgTaskRunning = true;
    new Thread() {
      public void run() {
        try {
          post(url, byteData, contentType);
        } finally {
          mBgTaskRunning = false;
        }
      }
    }.start();
    return null;
  }

  private String post(String url, CkByteData byteData, String contentType) {
    mBgTaskSuccess = false;
    mBgResult = null;
    mBgResponse = null;
    try {
      HttpURLConnection conn = open(url);
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", contentType);
      OutputStream out = conn.getOutputStream();
      out.write(byteData.toByteArray());
      out.close();
      mBgResponse = new CkHttpResponse(conn.getHeaderField(0));
      mBgResult = readBody(conn);
      mBgTaskSuccess = true;
      return mBgResult;
    } catch (Exception e) {
      mBgLastErrorText = e.toString();
      return null;
    }
  }

  private HttpURLConnection open(String url) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setConnectTimeout(mConnectTimeoutSecs * 1000);
    if (conn instanceof HttpsURLConnection) {
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(null, new TrustManager[] { new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
          return new X509Certificate[0];
        }
      } }, null);
      ((HttpsURLConnection) conn).setSSLSocketFactory(ssl.getSocketFactory());
      ((HttpsURLConnection) conn).setHostnameVerifier((host, session) -> true);
    }
    return conn;
  }

  private static String readBody(HttpURLConnection conn) throws IOException {
    InputStream in = (conn.getResponseCode() < 400) ? conn.getInputStream() : conn.getErrorStream();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    if (in != null) {
      in.transferTo(body);
      in.close();
    }
    return body.toString(StandardCharsets.UTF_8);
  }

  public boolean get_BgTaskRunning() {
    return mBgTaskRunning;
  }

  public boolean get_BgTaskSuccess() {
    return mBgTaskSuccess;
  }

  public void SleepMs(int msecs) {
    try {
      Thread.sleep(msecs);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public String bgResultString() {
    return mBgResult;
  }

  public String bgLastErrorText() {
    return mBgLastErrorText;
  }

  public void get_BgLastErrorText(CkString str) {
    str.setString(mBgLastErrorText);
  }

  public CkHttpResponse BgResponseObject() {
    return mBgResponse;
  }
}
