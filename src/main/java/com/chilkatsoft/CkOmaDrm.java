/*
 * Wraps one native object, whose address is held in swigCPtr, and forwards every call to a
 * chilkatJNI native function along with that address and this wrapper. Results come back in one of
 * two ways: by filling a CkString or CkByteData that the caller passes in, or as a returned Java
 * String. The native object's lifetime is tied to delete(), which frees it only when the wrapper
 * owns it. finalize() also calls delete().
 */
package com.chilkatsoft;

public class CkOmaDrm {
  /**
   * Set to true when this wrapper must free the native object. It is cleared before the free
   * happens, so a second call to delete cannot free the object twice.
   */
  protected boolean swigCMemOwn;
  /**
   * Address of the native object, which is zero once delete has run.
   */
  private long swigCPtr;

  /**
   * Adopts an existing native address. Passing false for cMemoryOwn leaves freeing that object to
   * some other owner.
   */
  public CkOmaDrm(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(CkOmaDrm obj) {
    // A null wrapper maps to address 0, so native calls receive a null address instead of the code
    // throwing a Java exception here.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so that an explicit delete and the finalizer cannot both free the same object.
   * The address is zeroed even for non-owned objects, so this wrapper stops using it either way.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        chilkatJNI.delete_CkOmaDrm(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public CkOmaDrm() {
    // Creates a fresh native object and marks it as owned, so a later delete frees it.
    this(chilkatJNI.new_CkOmaDrm(), true);
  }

  public boolean UnlockComponent(String unlockCode) {
    return chilkatJNI.CkOmaDrm_UnlockComponent(swigCPtr, this, unlockCode);
  }

  public boolean SaveLastError(String path) {
    return chilkatJNI.CkOmaDrm_SaveLastError(swigCPtr, this, path);
  }

  public void LastErrorXml(CkString str) {
    // Passes both the CkString's native address and the Java object itself, which keeps that
    // object reachable while the native call fills it.
    chilkatJNI.CkOmaDrm_LastErrorXml(swigCPtr, this, CkString.getCPtr(str), str);
  }

  public void LastErrorHtml(CkString str) {
    chilkatJNI.CkOmaDrm_LastErrorHtml(swigCPtr, this, CkString.getCPtr(str), str);
  }

  public void LastErrorText(CkString str) {
    chilkatJNI.CkOmaDrm_LastErrorText(swigCPtr, this, CkString.getCPtr(str), str);
  }

  public boolean LoadDcfFile(String path) {
    return chilkatJNI.CkOmaDrm_LoadDcfFile(swigCPtr, this, path);
  }

  public boolean LoadDcfData(CkByteData data) {
    return chilkatJNI.CkOmaDrm_LoadDcfData(swigCPtr, this, CkByteData.getCPtr(data), data);
  }

  /**
   * Getters prefixed get_ write into the caller's CkString, while put_ setters take a plain Java
   * String.
   */
  public void get_Base64Key(CkString str) {
    chilkatJNI.CkOmaDrm_get_Base64Key(swigCPtr, this, CkString.getCPtr(str), str);
  }

  public void put_Base64Key(String str) {
    chilkatJNI.CkOmaDrm_put_Base64Key(swigCPtr, this, str);
  }

  public int get_DrmContentVersion() {
    return chilkatJNI.CkOmaDrm_get_DrmContentVersion(swigCPtr, this);
  }

  public void get_ContentType(CkString str) {
    chilkatJNI.CkOmaDrm_get_ContentType(swigCPtr, this, CkString.getCPtr(str), str);
  }

  public void put_ContentType(String str) {
    chilkatJNI.CkOmaDrm_put_ContentType(swigCPtr, this, str);
  }

  public void get_ContentUri(CkString str) {
    chilkatJNI.CkOmaDrm_get_ContentUri(swigCPtr, this, CkString.getCPtr(str), str);
  }

  public void put_ContentUri(String str) {
    chilkatJNI.CkOmaDrm_put_ContentUri(swigCPtr, this, str);
  }

  public void get_Headers(CkString str) {
    chilkatJNI.CkOmaDrm_get_Headers(swigCPtr, this, CkString.getCPtr(str), str);
  }

  public void put_Headers(String str) {
    chilkatJNI.CkOmaDrm_put_Headers(swigCPtr, this, str);
  }

  public void get_IV(CkByteData outData) {
    chilkatJNI.CkOmaDrm_get_IV(swigCPtr, this, CkByteData.getCPtr(outData), outData);
  }

  public void put_IV(CkByteData newVal) {
    chilkatJNI.CkOmaDrm_put_IV(swigCPtr, this, CkByteData.getCPtr(newVal), newVal);
  }

  public void get_EncryptedData(CkByteData outData) {
    chilkatJNI.CkOmaDrm_get_EncryptedData(swigCPtr, this, CkByteData.getCPtr(outData), outData);
  }

  public void get_DecryptedData(CkByteData outBytes) {
    chilkatJNI.CkOmaDrm_get_DecryptedData(swigCPtr, this, CkByteData.getCPtr(outBytes), outBytes);
  }

  public boolean SaveDecrypted(String path) {
    return chilkatJNI.CkOmaDrm_SaveDecrypted(swigCPtr, this, path);
  }

  public boolean GetHeaderField(String name, CkString str) {
    // Returns the native call's boolean status, and the field's text is written into str.
    return chilkatJNI.CkOmaDrm_GetHeaderField(swigCPtr, this, name, CkString.getCPtr(str), str);
  }

  public void LoadUnencryptedData(CkByteData newVal) {
    chilkatJNI.CkOmaDrm_LoadUnencryptedData(swigCPtr, this, CkByteData.getCPtr(newVal), newVal);
  }

  public boolean LoadUnencryptedFile(String path) {
    return chilkatJNI.CkOmaDrm_LoadUnencryptedFile(swigCPtr, this, path);
  }

  /**
   * Takes the IV as encoded text plus the name of its encoding, unlike put_IV, which takes raw
   * bytes.
   */
  public void SetEncodedIV(String encodedIv, String encoding) {
    chilkatJNI.CkOmaDrm_SetEncodedIV(swigCPtr, this, encodedIv, encoding);
  }

  public boolean CreateDcfFile(String path) {
    return chilkatJNI.CkOmaDrm_CreateDcfFile(swigCPtr, this, path);
  }

  /**
   * Returns a Java String directly instead of filling a caller-supplied CkString.
   */
  public String lastErrorText() {
    return chilkatJNI.CkOmaDrm_lastErrorText(swigCPtr, this);
  }

  public String lastErrorXml() {
    return chilkatJNI.CkOmaDrm_lastErrorXml(swigCPtr, this);
  }

  public String lastErrorHtml() {
    return chilkatJNI.CkOmaDrm_lastErrorHtml(swigCPtr, this);
  }

  public String base64Key() {
    return chilkatJNI.CkOmaDrm_base64Key(swigCPtr, this);
  }

  public String contentType() {
    return chilkatJNI.CkOmaDrm_contentType(swigCPtr, this);
  }

  public String contentUri() {
    return chilkatJNI.CkOmaDrm_contentUri(swigCPtr, this);
  }

  public String headers() {
    return chilkatJNI.CkOmaDrm_headers(swigCPtr, this);
  }

  public String getHeaderField(String name) {
    // String-returning form of GetHeaderField, which gives no separate status flag.
    return chilkatJNI.CkOmaDrm_getHeaderField(swigCPtr, this, name);
  }

}
