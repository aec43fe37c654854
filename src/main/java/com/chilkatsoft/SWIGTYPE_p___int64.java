/*
 * Opaque holder for a native __int64 pointer; it stores the address but neither reads it nor frees
 * it.
 */
package com.chilkatsoft;

public class SWIGTYPE_p___int64 {
  private long swigCPtr;

  protected SWIGTYPE_p___int64(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p___int64() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p___int64 obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
