/*
 * Static helpers that unwrap their opaque arguments into raw pointers with getCPtr and forward
 * them to the matching chilkatJNI functions, which move unsigned-byte data to and from Java byte
 * arrays.
 */
package com.chilkatsoft;

public class chilkat {
  public static byte[] SWIG_JavaArrayOutUchar(SWIGTYPE_p_JNIEnv jenv, SWIGTYPE_p_unsigned_char result, long sz) {
    return chilkatJNI.SWIG_JavaArrayOutUchar(SWIGTYPE_p_JNIEnv.getCPtr(jenv), SWIGTYPE_p_unsigned_char.getCPtr(result), sz);
  }

  /**
   * jarr is passed both as a pointer and as the object itself, along with the Java array carr.
   */
  public static void SWIG_JavaArrayInUchar(SWIGTYPE_p_JNIEnv jenv, CkByteData jarr, byte[] carr) {
    chilkatJNI.SWIG_JavaArrayInUchar(SWIGTYPE_p_JNIEnv.getCPtr(jenv), CkByteData.getCPtr(jarr), jarr, carr);
  }

}
