package com.valvotec;

import com.chilkatsoft.CkCrypt2;
import com.chilkatsoft.CkHttp;

/**
 * What the upload server expects of a client: the HTTP set-up and the HMAC that signs each file.
 * The server checks the MAC with the same key and algorithm.
 */
public class MacDetails
{
	/**
	 * The server checks the MAC with these two values, so changing either makes every check fail
	 * there.
	 */
	public static final String HMAC_ALGORITHM = "sha256";
	public static final String HMAC_KEY = "valvotec-upload-hmac-key";

	/**
	 * Seconds to wait for the server to accept a connection.
	 */
	private static final int CONNECT_TIMEOUT = 10;

	public static CkHttp createHttp()
	{
		CkHttp http = new CkHttp();
		// Only the connect timeout is set; all other CkHttp settings keep their defaults.
		http.put_ConnectTimeout(CONNECT_TIMEOUT);
		return http;
	}

	public static CkCrypt2 createHmacCrypt()
	{
		CkCrypt2 crypt = new CkCrypt2();
		crypt.put_HashAlgorithm(HMAC_ALGORITHM);
		crypt.SetHmacKeyString(HMAC_KEY);
		return crypt;
	}
}
