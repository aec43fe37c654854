/*
 * Wraps one native SOCKS proxy object, held as a numeric pointer, and forwards every accessor and
 * method to a static chilkatJNI function along with that pointer and this instance. The pointer
 * stays usable until delete() sets it to zero, and any later call passes zero. delete releases the
 * native object only when this wrapper owns it, and finalize calls delete as a fallback. Most
 * string properties come in pairs: a get_ or capitalized form that fills a caller-supplied
 * CkString, and a lowercase form that returns a Java String.
 */
package com.chilkatsoft;

public class CkSocksProxy {
  /**
   * True when this wrapper must free the native object. delete clears it before freeing, so the
   * object is never freed twice.
   */
  protected boolean swigCMemOwn;
  /**
   * Native address of the wrapped object; zero means none was given or delete has already released
   * it.
   */
  private long swigCPtr;

  /**
   * Adopts an existing native pointer. Pass false for cMemoryOwn when something else frees the
   * object, otherwise delete would free it as well.
   */
  public CkSocksProxy(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * A null wrapper maps to 0, so callers can pass optional wrappers straight through to chilkatJNI
   * without a null check.
   */
  public static long getCPtr(CkSocksProxy obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Fallback cleanup when the garbage collector reclaims the wrapper. The JVM does not guarantee
   * when finalizers run, so call delete explicitly to release native memory promptly.
   */
  @Override
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so that a user thread and the finalizer cannot both reach the native delete. The
   * pointer is zeroed even for non-owned objects, so the wrapper is unusable afterwards in both
   * cases.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        chilkatJNI.delete_CkSocksProxy(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public CkSocksProxy() {
    // Creates a new native object and takes ownership, so delete or finalize will free it.
    this(chilkatJNI.new_CkSocksProxy(), true);
  }

  public boolean get_Utf8() {
    return chilkatJNI.CkSocksProxy_get_Utf8(swigCPtr, this);
  }

  public void put_Utf8(boolean _Utf8) {
    chilkatJNI.CkSocksProxy_put_Utf8(swigCPtr, this, _Utf8);
  }

  public boolean SaveLastError(String pathname) {
    return chilkatJNI.CkSocksProxy_SaveLastError(swigCPtr, this, pathname);
  }

  /**
   * Writes the text into the native string behind str instead of returning it; lastErrorXml and
   * its siblings return a new Java String instead.
   */
  public void LastErrorXml(CkString str) {
    chilkatJNI.CkSocksProxy_LastErrorXml(swigCPtr, this, CkString.getCPtr(str), str);
  }

  public void LastErrorHtml(CkString str) {
    chilkatJNI.CkSocksProxy_LastErrorHtml(swigCPtr, this, CkString.getCPtr(str), str);
  }

  public void LastErrorText(CkString str) {
    chilkatJNI.CkSocksProxy_LastErrorText(swigCPtr, this, CkString.getCPtr(str), str);
  }

  public String lastErrorText() {
    return chilkatJNI.CkSocksProxy_lastErrorText(swigCPtr, this);
  }

  public String lastErrorXml() {
    return chilkatJNI.CkSocksProxy_lastErrorXml(swigCPtr, this);
  }

  public String lastErrorHtml() {
    return chilkatJNI.CkSocksProxy_lastErrorHtml(swigCPtr, this);
  }

  public boolean UnlockComponent(String code) {
    return chilkatJNI.CkSocksProxy_UnlockComponent(swigCPtr, this, code);
  }

  public int get_SocksVersion() {
    return chilkatJNI.CkSocksProxy_get_SocksVersion(swigCPtr, this);
  }

  public boolean get_AuthenticatedSocks5() {
    return chilkatJNI.CkSocksProxy_get_AuthenticatedSocks5(swigCPtr, this);
  }

  public boolean get_ConnectionPending() {
    return chilkatJNI.CkSocksProxy_get_ConnectionPending(swigCPtr, this);
  }

  public int get_ClientPort() {
    return chilkatJNI.CkSocksProxy_get_ClientPort(swigCPtr, this);
  }

  public int get_ServerPort() {
    return chilkatJNI.CkSocksProxy_get_ServerPort(swigCPtr, this);
  }

  public void get_ClientIp(CkString str) {
    chilkatJNI.CkSocksProxy_get_ClientIp(swigCPtr, this, CkString.getCPtr(str), str);
  }

  public String clientIp() {
    return chilkatJNI.CkSocksProxy_clientIp(swigCPtr, this);
  }

  public void get_ServerIp(CkString str) {
    chilkatJNI.CkSocksProxy_get_ServerIp(swigCPtr, this, CkString.getCPtr(str), str);
  }

  public String serverIp() {
    return chilkatJNI.CkSocksProxy_serverIp(swigCPtr, this);
  }

  public void get_Login(CkString str) {
    chilkatJNI.CkSocksProxy_get_Login(swigCPtr, this, CkString.getCPtr(str), str);
  }

  public String login() {
    return chilkatJNI.CkSocksProxy_login(swigCPtr, this);
  }

  public void get_Password(CkString str) {
    chilkatJNI.CkSocksProxy_get_Password(swigCPtr, this, CkString.getCPtr(str), str);
  }

  public String password() {
    return chilkatJNI.CkSocksProxy_password(swigCPtr, this);
  }

  public boolean Initialize(int winsockLocalPort) {
    return chilkatJNI.CkSocksProxy_Initialize(swigCPtr, this, winsockLocalPort);
  }

  public boolean WaitForConnection(int maxWaitMs) {
    return chilkatJNI.CkSocksProxy_WaitForConnection(swigCPtr, this, maxWaitMs);
  }

  public boolean AllowConnection() {
    return chilkatJNI.CkSocksProxy_AllowConnection(swigCPtr, this);
  }

  public boolean ProceedSocks5() {
    return chilkatJNI.CkSocksProxy_ProceedSocks5(swigCPtr, this);
  }

  public boolean RejectConnection() {
    return chilkatJNI.CkSocksProxy_RejectConnection(swigCPtr, this);
  }

  public boolean get_AllowUnauthenticatedSocks5() {
    return chilkatJNI.CkSocksProxy_get_AllowUnauthenticatedSocks5(swigCPtr, this);
  }

  public void put_AllowUnauthenticatedSocks5(boolean _AllowUnauthenticatedSocks5) {
    chilkatJNI.CkSocksProxy_put_AllowUnauthenticatedSocks5(swigCPtr, this, _AllowUnauthenticatedSocks5);
  }

  public void get_ListenBindIpAddress(CkString str) {
    chilkatJNI.CkSocksProxy_get_ListenBindIpAddress(swigCPtr, this, CkString.getCPtr(str), str);
  }

  public String listenBindIpAddress() {
    return chilkatJNI.CkSocksProxy_listenBindIpAddress(swigCPtr, this);
  }

  public void put_ListenBindIpAddress(String _ListenBindIpAddress) {
    chilkatJNI.CkSocksProxy_put_ListenBindIpAddress(swigCPtr, this, _ListenBindIpAddress);
  }

  public void get_OutboundBindIpAddress(CkString str) {
    chilkatJNI.CkSocksProxy_get_OutboundBindIpAddress(swigCPtr, this, CkString.getCPtr(str), str);
  }

  public String outboundBindIpAddress() {
    return chilkatJNI.CkSocksProxy_outboundBindIpAddress(swigCPtr, this);
  }

  public void put_OutboundBindIpAddress(String _OutboundBindIpAddress) {
    chilkatJNI.CkSocksProxy_put_OutboundBindIpAddress(swigCPtr, this, _OutboundBindIpAddress);
  }

  public int get_OutboundBindPort() {
    return chilkatJNI.CkSocksProxy_get_OutboundBindPort(swigCPtr, this);
  }

  public void put_OutboundBindPort(int _OutboundBindPort) {
    chilkatJNI.CkSocksProxy_put_OutboundBindPort(swigCPtr, this, _OutboundBindPort);
  }

  /**
   * The boolean reports success and the XML goes into _output. getTunnelsXml returns the text
   * directly and gives no separate success flag.
   */
  public boolean GetTunnelsXml(CkString _output) {
    return chilkatJNI.CkSocksProxy_GetTunnelsXml(swigCPtr, this, CkString.getCPtr(_output), _output);
  }

  public String getTunnelsXml() {
    return chilkatJNI.CkSocksProxy_getTunnelsXml(swigCPtr, this);
  }

  public boolean StopAllTunnels(int abortCheckTimeoutMs) {
    return chilkatJNI.CkSocksProxy_StopAllTunnels(swigCPtr, this, abortCheckTimeoutMs);
  }

}
