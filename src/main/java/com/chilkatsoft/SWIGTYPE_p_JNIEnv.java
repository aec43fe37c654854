/*
 * Opaque holder for a native JNIEnv pointer that chilkat's static helpers unwrap through getCPtr.
 */
package com.chilkatsoft;

public class SWIGTYPE_p_JNIEnv {
  private long swigCPtr;

  protected SWIGTYPE_p_JNIEnv(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_JNIEnv() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_JNIEnv obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
