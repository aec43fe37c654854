package com.chilkatsoft;

/**
 * Stand-in for the Chilkat library's HTTP response (its native library cannot be had).
 */
public class CkHttpResponse {
  private final String mStatusLine;

  CkHttpResponse(String statusLine) {
    mStatusLine = statusLine;
  }

  public String statusLine() {
    return mStatusLine;
  }
}
