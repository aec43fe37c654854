package com.chilkatsoft;

/**
 * Stand-in for the Chilkat library's string buffer (its native library cannot be had): holds the
 * text that a wrapper writes into it.
 */
public class CkString {
  private final long swigCPtr = chilkatJNI.newHandle();
  private String mText = "";

  public static long getCPtr(CkString obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public void setString(String text) {
    mText = (text == null) ? "" : text;
  }

  @Override
  public String toString() {
    return mText;
  }
}
