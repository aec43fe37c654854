package com.chilkatsoft;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the Chilkat library's byte buffer (its native library cannot be had).
 */
public class CkByteData {
  private final long swigCPtr = chilkatJNI.newHandle();
  private byte[] mData = new byte[0];

  public static long getCPtr(CkByteData obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Replaces the content with the file's bytes; false, and empty, when it cannot be read.
   */
  public boolean loadFile(String path) {
    try {
      mData = Files.readAllBytes(Paths.get(path));
      return true;
    } catch (IOException e) {
      mData = new byte[0];
      return false;
    }
  }

  public long getSize() {
    return mData.length;
  }

  public byte[] toByteArray() {
    return mData.clone();
  }

  void setData(byte[] data) {
    mData = data.clone();
  }
}
