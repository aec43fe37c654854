package com.chilkatsoft;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Chilkat library's crypto object (its native library cannot be had): the HMAC
 * that the uploader signs its files with, through javax.crypto.
 */
public class CkCrypt2 {
  private String mHashAlgorithm = "sha1";
  private byte[] mHmacKey = new byte[0];

  /**
   * A hash name such as "sha256"; the HMAC is javax.crypto's "Hmac" + that name.
   */
  public void put_HashAlgorithm(String name) {
    mHashAlgorithm = name;
  }

  public void SetHmacKeyString(String key) {
    mHmacKey = key.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * The HMAC of inData into outData; false when the algorithm is unknown.
   */
  public boolean HmacBytes(CkByteData inData, CkByteData outData) {
    try {
      String algorithm = "Hmac" + mHashAlgorithm.replace("-", "").toUpperCase();
      Mac mac = Mac.getInstance(algorithm);
      mac.init(new SecretKeySpec(mHmacKey, algorithm));
      outData.setData(mac.doFinal(inData.toByteArray()));
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
