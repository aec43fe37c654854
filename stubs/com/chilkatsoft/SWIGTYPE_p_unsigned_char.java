package com.chilkatsoft;

/**
 * Stand-in for the Chilkat wrapper's pointer to native bytes: in the stand-in, a handle into
 * chilkatJNI's table.
 */
public class SWIGTYPE_p_unsigned_char {
  private long swigCPtr;

  protected SWIGTYPE_p_unsigned_char(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected static long getCPtr(SWIGTYPE_p_unsigned_char obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
