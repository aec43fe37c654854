/*
 * Handles come from one counter starting at 1, so 0 never names a live object; only component
 * constructors add a property map, so a buffer's handle, or one after delete, makes props throw
 * IllegalStateException. An unset property reads as an empty string, 0 or false.
 */
package com.chilkatsoft;

import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the Chilkat library's native side (libchilkatJNI cannot be had). A handle is a key
 * into a table of per-object properties. The app never uses CkCgi, CkOmaDrm or CkSocksProxy; they
 * are licensed components, and UnlockComponent always refuses, so every operation fails with a
 * "not unlocked" last error. Property setters and getters keep and return values per object.
 */
public class chilkatJNI {
  private static final AtomicLong mNextHandle = new AtomicLong(1);
  private static final Map<Long, Object> mObjects = new HashMap<Long, Object>();

  /**
   * A handle for a buffer (CkString, CkByteData), which keeps its own content.
   */
  static long newHandle() {
    return mNextHandle.getAndIncrement();
  }

  private static long newComponent() {
    long handle = newHandle();
    synchronized (mObjects) {
      mObjects.put(handle, new HashMap<String, Object>());
    }
    return handle;
  }

  private static void delete(long cPtr) {
    synchronized (mObjects) {
      mObjects.remove(cPtr);
    }
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> props(long cPtr) {
    synchronized (mObjects) {
      Object obj = mObjects.get(cPtr);
      if (!(obj instanceof Map)) {
        throw new IllegalStateException("no object at handle " + cPtr);
      }
      return (Map<String, Object>) obj;
    }
  }

  private static Object get(long cPtr, String name, Object missing) {
    Object value = props(cPtr).get(name);
    return (value != null) ? value : missing;
  }

  private static void put(long cPtr, String name, Object value) {
    props(cPtr).put(name, value);
  }

  private static String str(long cPtr, String name) {
    return (String) get(cPtr, name, "");
  }

  private static int integer(long cPtr, String name) {
    return (Integer) get(cPtr, name, 0);
  }

  private static boolean bool(long cPtr, String name) {
    return (Boolean) get(cPtr, name, false);
  }

  private static void out(CkString str, String value) {
    if (str != null) {
      str.setString(value);
    }
  }

  /**
   * Every operation of a locked component: records why it failed and fails.
   */
  private static boolean locked(long cPtr, String operation) {
    put(cPtr, "LastErrorText", operation + ": the component is not unlocked");
    return false;
  }

  private static boolean unlock(long cPtr) {
    put(cPtr, "LastErrorText", "UnlockComponent: no valid licence, the component stays locked");
    return false;
  }

  private static String errorXml(long cPtr) {
    return "<error>" + str(cPtr, "LastErrorText") + "</error>";
  }

  private static String errorHtml(long cPtr) {
    return "<p>" + str(cPtr, "LastErrorText") + "</p>";
  }

  private static boolean saveLastError(long cPtr, String path) {
    try (FileWriter writer = new FileWriter(path)) {
      writer.write(str(cPtr, "LastErrorText"));
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  private static void outBytes(CkByteData data, byte[] bytes) {
    if (data != null) {
      data.setData(bytes);
    }
  }

  /**
   * Copies native bytes out; the stand-in has no native memory, so any address is refused.
   */
  public static byte[] SWIG_JavaArrayOutUchar(long jenv, long cPtr, long sz) {
    throw new IllegalArgumentException("no native bytes at address " + cPtr);
  }

  public static void SWIG_JavaArrayInUchar(long jenv, long jarrPtr, CkByteData jarr, byte[] carr) {
    jarr.setData(carr);
  }

  // CkCgi
  public static long new_CkCgi() { return newComponent(); }
  public static void delete_CkCgi(long cPtr) { delete(cPtr); }
  public static boolean CkCgi_SaveLastError(long cPtr, CkCgi self, String path) { return saveLastError(cPtr, path); }
  public static void CkCgi_LastErrorXml(long cPtr, CkCgi self, long sPtr, CkString s) { out(s, errorXml(cPtr)); }
  public static void CkCgi_LastErrorHtml(long cPtr, CkCgi self, long sPtr, CkString s) { out(s, errorHtml(cPtr)); }
  public static void CkCgi_LastErrorText(long cPtr, CkCgi self, long sPtr, CkString s) { out(s, str(cPtr, "LastErrorText")); }
  public static String CkCgi_lastErrorText(long cPtr, CkCgi self) { return str(cPtr, "LastErrorText"); }
  public static String CkCgi_lastErrorXml(long cPtr, CkCgi self) { return errorXml(cPtr); }
  public static String CkCgi_lastErrorHtml(long cPtr, CkCgi self) { return errorHtml(cPtr); }

  // CkOmaDrm
  public static long new_CkOmaDrm() { return newComponent(); }
  public static void delete_CkOmaDrm(long cPtr) { delete(cPtr); }
  public static boolean CkOmaDrm_UnlockComponent(long cPtr, CkOmaDrm self, String code) { return unlock(cPtr); }
  public static boolean CkOmaDrm_SaveLastError(long cPtr, CkOmaDrm self, String path) { return saveLastError(cPtr, path); }
  public static void CkOmaDrm_LastErrorXml(long cPtr, CkOmaDrm self, long sPtr, CkString s) { out(s, errorXml(cPtr)); }
  public static void CkOmaDrm_LastErrorHtml(long cPtr, CkOmaDrm self, long sPtr, CkString s) { out(s, errorHtml(cPtr)); }
  public static void CkOmaDrm_LastErrorText(long cPtr, CkOmaDrm self, long sPtr, CkString s) { out(s, str(cPtr, "LastErrorText")); }
  public static boolean CkOmaDrm_LoadDcfFile(long cPtr, CkOmaDrm self, String path) { return locked(cPtr, "LoadDcfFile"); }
  public static boolean CkOmaDrm_LoadDcfData(long cPtr, CkOmaDrm self, long dPtr, CkByteData d) { return locked(cPtr, "LoadDcfData"); }
  public static void CkOmaDrm_get_Base64Key(long cPtr, CkOmaDrm self, long sPtr, CkString s) { out(s, str(cPtr, "Base64Key")); }
  public static void CkOmaDrm_put_Base64Key(long cPtr, CkOmaDrm self, String v) { put(cPtr, "Base64Key", v); }
  public static int CkOmaDrm_get_DrmContentVersion(long cPtr, CkOmaDrm self) { return integer(cPtr, "DrmContentVersion"); }
  public static void CkOmaDrm_get_ContentType(long cPtr, CkOmaDrm self, long sPtr, CkString s) { out(s, str(cPtr, "ContentType")); }
  public static void CkOmaDrm_put_ContentType(long cPtr, CkOmaDrm self, String v) { put(cPtr, "ContentType", v); }
  public static void CkOmaDrm_get_ContentUri(long cPtr, CkOmaDrm self, long sPtr, CkString s) { out(s, str(cPtr, "ContentUri")); }
  public static void CkOmaDrm_put_ContentUri(long cPtr, CkOmaDrm self, String v) { put(cPtr, "ContentUri", v); }
  public static void CkOmaDrm_get_Headers(long cPtr, CkOmaDrm self, long sPtr, CkString s) { out(s, str(cPtr, "Headers")); }
  public static void CkOmaDrm_put_Headers(long cPtr, CkOmaDrm self, String v) { put(cPtr, "Headers", v); }
  public static void CkOmaDrm_get_IV(long cPtr, CkOmaDrm self, long dPtr, CkByteData d) { outBytes(d, (byte[]) get(cPtr, "IV", new byte[0])); }
  public static void CkOmaDrm_put_IV(long cPtr, CkOmaDrm self, long dPtr, CkByteData d) { put(cPtr, "IV", d.toByteArray()); }
  public static void CkOmaDrm_get_EncryptedData(long cPtr, CkOmaDrm self, long dPtr, CkByteData d) { locked(cPtr, "EncryptedData"); outBytes(d, new byte[0]); }
  public static void CkOmaDrm_get_DecryptedData(long cPtr, CkOmaDrm self, long dPtr, CkByteData d) { locked(cPtr, "DecryptedData"); outBytes(d, new byte[0]); }
  public static boolean CkOmaDrm_SaveDecrypted(long cPtr, CkOmaDrm self, String path) { return locked(cPtr, "SaveDecrypted"); }
  public static boolean CkOmaDrm_GetHeaderField(long cPtr, CkOmaDrm self, String name, long sPtr, CkString s) { out(s, ""); return locked(cPtr, "GetHeaderField"); }
  public static void CkOmaDrm_LoadUnencryptedData(long cPtr, CkOmaDrm self, long dPtr, CkByteData d) { locked(cPtr, "LoadUnencryptedData"); }
  public static boolean CkOmaDrm_LoadUnencryptedFile(long cPtr, CkOmaDrm self, String path) { return locked(cPtr, "LoadUnencryptedFile"); }
  public static void CkOmaDrm_SetEncodedIV(long cPtr, CkOmaDrm self, String iv, String encoding) { locked(cPtr, "SetEncodedIV"); }
  public static boolean CkOmaDrm_CreateDcfFile(long cPtr, CkOmaDrm self, String path) { return locked(cPtr, "CreateDcfFile"); }
  public static String CkOmaDrm_lastErrorText(long cPtr, CkOmaDrm self) { return str(cPtr, "LastErrorText"); }
  public static String CkOmaDrm_lastErrorXml(long cPtr, CkOmaDrm self) { return errorXml(cPtr); }
  public static String CkOmaDrm_lastErrorHtml(long cPtr, CkOmaDrm self) { return errorHtml(cPtr); }
  public static String CkOmaDrm_base64Key(long cPtr, CkOmaDrm self) { return str(cPtr, "Base64Key"); }
  public static String CkOmaDrm_contentType(long cPtr, CkOmaDrm self) { return str(cPtr, "ContentType"); }
  public static String CkOmaDrm_contentUri(long cPtr, CkOmaDrm self) { return str(cPtr, "ContentUri"); }
  public static String CkOmaDrm_headers(long cPtr, CkOmaDrm self) { return str(cPtr, "Headers"); }
  public static String CkOmaDrm_getHeaderField(long cPtr, CkOmaDrm self, String name) { locked(cPtr, "getHeaderField"); return null; }

  // CkSocksProxy
  public static long new_CkSocksProxy() { return newComponent(); }
  public static void delete_CkSocksProxy(long cPtr) { delete(cPtr); }
  public static boolean CkSocksProxy_get_Utf8(long cPtr, CkSocksProxy self) { return bool(cPtr, "Utf8"); }
  public static void CkSocksProxy_put_Utf8(long cPtr, CkSocksProxy self, boolean v) { put(cPtr, "Utf8", v); }
  public static boolean CkSocksProxy_SaveLastError(long cPtr, CkSocksProxy self, String path) { return saveLastError(cPtr, path); }
  public static void CkSocksProxy_LastErrorXml(long cPtr, CkSocksProxy self, long sPtr, CkString s) { out(s, errorXml(cPtr)); }
  public static void CkSocksProxy_LastErrorHtml(long cPtr, CkSocksProxy self, long sPtr, CkString s) { out(s, errorHtml(cPtr)); }
  public static void CkSocksProxy_LastErrorText(long cPtr, CkSocksProxy self, long sPtr, CkString s) { out(s, str(cPtr, "LastErrorText")); }
  public static String CkSocksProxy_lastErrorText(long cPtr, CkSocksProxy self) { return str(cPtr, "LastErrorText"); }
  public static String CkSocksProxy_lastErrorXml(long cPtr, CkSocksProxy self) { return errorXml(cPtr); }
  public static String CkSocksProxy_lastErrorHtml(long cPtr, CkSocksProxy self) { return errorHtml(cPtr); }
  public static boolean CkSocksProxy_UnlockComponent(long cPtr, CkSocksProxy self, String code) { return unlock(cPtr); }
  public static int CkSocksProxy_get_SocksVersion(long cPtr, CkSocksProxy self) { return integer(cPtr, "SocksVersion"); }
  public static boolean CkSocksProxy_get_AuthenticatedSocks5(long cPtr, CkSocksProxy self) { return bool(cPtr, "AuthenticatedSocks5"); }
  public static boolean CkSocksProxy_get_ConnectionPending(long cPtr, CkSocksProxy self) { return bool(cPtr, "ConnectionPending"); }
  public static int CkSocksProxy_get_ClientPort(long cPtr, CkSocksProxy self) { return integer(cPtr, "ClientPort"); }
  public static int CkSocksProxy_get_ServerPort(long cPtr, CkSocksProxy self) { return integer(cPtr, "ServerPort"); }
  public static void CkSocksProxy_get_ClientIp(long cPtr, CkSocksProxy self, long sPtr, CkString s) { out(s, str(cPtr, "ClientIp")); }
  public static String CkSocksProxy_clientIp(long cPtr, CkSocksProxy self) { return str(cPtr, "ClientIp"); }
  public static void CkSocksProxy_get_ServerIp(long cPtr, CkSocksProxy self, long sPtr, CkString s) { out(s, str(cPtr, "ServerIp")); }
  public static String CkSocksProxy_serverIp(long cPtr, CkSocksProxy self) { return str(cPtr, "ServerIp"); }
  public static void CkSocksProxy_get_Login(long cPtr, CkSocksProxy self, long sPtr, CkString s) { out(s, str(cPtr, "Login")); }
  public static String CkSocksProxy_login(long cPtr, CkSocksProxy self) { return str(cPtr, "Login"); }
  public static void CkSocksProxy_get_Password(long cPtr, CkSocksProxy self, long sPtr, CkString s) { out(s, str(cPtr, "Password")); }
  public static String CkSocksProxy_password(long cPtr, CkSocksProxy self) { return str(cPtr, "Password"); }
  public static boolean CkSocksProxy_Initialize(long cPtr, CkSocksProxy self, int port) { return locked(cPtr, "Initialize"); }
  public static boolean CkSocksProxy_WaitForConnection(long cPtr, CkSocksProxy self, int maxWaitMs) { return locked(cPtr, "WaitForConnection"); }
  public static boolean CkSocksProxy_AllowConnection(long cPtr, CkSocksProxy self) { return locked(cPtr, "AllowConnection"); }
  public static boolean CkSocksProxy_ProceedSocks5(long cPtr, CkSocksProxy self) { return locked(cPtr, "ProceedSocks5"); }
  public static boolean CkSocksProxy_RejectConnection(long cPtr, CkSocksProxy self) { return locked(cPtr, "RejectConnection"); }
  public static boolean CkSocksProxy_get_AllowUnauthenticatedSocks5(long cPtr, CkSocksProxy self) { return bool(cPtr, "AllowUnauthenticatedSocks5"); }
  public static void CkSocksProxy_put_AllowUnauthenticatedSocks5(long cPtr, CkSocksProxy self, boolean v) { put(cPtr, "AllowUnauthenticatedSocks5", v); }
  public static void CkSocksProxy_get_ListenBindIpAddress(long cPtr, CkSocksProxy self, long sPtr, CkString s) { out(s, str(cPtr, "ListenBindIpAddress")); }
  public static String CkSocksProxy_listenBindIpAddress(long cPtr, CkSocksProxy self) { return str(cPtr, "ListenBindIpAddress"); }
  public static void CkSocksProxy_put_ListenBindIpAddress(long cPtr, CkSocksProxy self, String v) { put(cPtr, "ListenBindIpAddress", v); }
  public static void CkSocksProxy_get_OutboundBindIpAddress(long cPtr, CkSocksProxy self, long sPtr, CkString s) { out(s, str(cPtr, "OutboundBindIpAddress")); }
  public static String CkSocksProxy_outboundBindIpAddress(long cPtr, CkSocksProxy self) { return str(cPtr, "OutboundBindIpAddress"); }
  public static void CkSocksProxy_put_OutboundBindIpAddress(long cPtr, CkSocksProxy self, String v) { put(cPtr, "OutboundBindIpAddress", v); }
  public static int CkSocksProxy_get_OutboundBindPort(long cPtr, CkSocksProxy self) { return integer(cPtr, "OutboundBindPort"); }
  public static void CkSocksProxy_put_OutboundBindPort(long cPtr, CkSocksProxy self, int v) { put(cPtr, "OutboundBindPort", v); }
  public static boolean CkSocksProxy_GetTunnelsXml(long cPtr, CkSocksProxy self, long sPtr, CkString s) { out(s, ""); return locked(cPtr, "GetTunnelsXml"); }
  public static String CkSocksProxy_getTunnelsXml(long cPtr, CkSocksProxy self) { locked(cPtr, "getTunnelsXml"); return null; }
  public static boolean CkSocksProxy_StopAllTunnels(long cPtr, CkSocksProxy self, int timeoutMs) { return locked(cPtr, "StopAllTunnels"); }
}
