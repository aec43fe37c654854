/*
 * The first two cases make one component, try UnlockComponent and a method that needs it, and
 * check the error text and that plain property accessors still work. The third checks that CkCgi
 * writes its last error text to a file.
 */
package com.valvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.chilkatsoft.CkCgi;
import com.chilkatsoft.CkOmaDrm;
import com.chilkatsoft.CkSocksProxy;
import com.chilkatsoft.CkString;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The licensed components the app never uses stay locked.
 */
public class ChilkatTest
{
	@Test
	public void omaDrmRefusesToUnlockAndFailsWhileLocked()
	{
		CkOmaDrm drm = new CkOmaDrm();
		assertFalse(drm.UnlockComponent("any code"));
		// The refusal is recorded in the last error text.
		assertTrue(drm.lastErrorText().contains("UnlockComponent"));
		assertFalse(drm.LoadDcfFile("/tmp/x.dcf"));
		assertTrue(drm.lastErrorText(), drm.lastErrorText().contains("LoadDcfFile: the component is not unlocked"));
		// No header is available after the failed load.
		assertNull(drm.getHeaderField("Content-Type"));
		// Plain properties still set and read back while the component is locked.
		drm.put_ContentType("audio/mp3");
		assertEquals("audio/mp3", drm.contentType());
		drm.delete();
	}

	@Test
	public void socksProxyRefusesToUnlockAndFailsWhileLocked()
	{
		CkSocksProxy proxy = new CkSocksProxy();
		assertFalse(proxy.UnlockComponent("any code"));
		assertFalse(proxy.Initialize(1080));
		CkString err = new CkString();
		proxy.LastErrorText(err);
		assertTrue(err.toString(), err.toString().contains("Initialize: the component is not unlocked"));
		proxy.put_OutboundBindPort(5000);
		assertEquals(5000, proxy.get_OutboundBindPort());
		// A fresh instance shows the default 0, so the port set above belongs to one object only.
		assertEquals(0, new CkSocksProxy().get_OutboundBindPort());
	}

	@Test
	public void cgiSavesItsLastError() throws Exception
	{
		CkCgi cgi = new CkCgi();
		File fl = File.createTempFile("cgi", ".txt");
		assertTrue(cgi.SaveLastError(fl.getPath()));
		assertEquals(cgi.lastErrorText(), new String(Files.readAllBytes(fl.toPath())));
		// A path below a regular file cannot be written, so saving fails.
		assertFalse(cgi.SaveLastError(new File(fl, "no/such/dir").getPath()));
		fl.delete();
	}
}
