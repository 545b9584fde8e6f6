/*
 * Signs a challenge string with an ECC private key through a native library. The Base64 key text
 * is decoded and loaded into the native side, the challenge bytes are signed there, and the
 * signature is returned as lowercase hex. Any exception along the way is logged and gives a null
 * result.
 */
package com.britedor.baseapplet.connection.structs;

import com.britedor.baseapplet.connection.encryption.Base64;
import com.britedor.utils.BALog;

public class EccSignature {
	static {
		// Runs once, when the class is initialized; a missing library raises an Error, which the
		// catch blocks here do not handle.
		System.loadLibrary("ecc_signature");
	}	
	
	public static String LoadPrivKeyFromPEMBase64AndSign(String privkey, String unsignedChallenge)
	{
		BALog.WriteToLog("[EccSignature] - loadPrivKeyFromPEMBase64");
		String signatureResult = null;
		try
		{			
			// Every "=" is replaced by "-" before the project's Base64 decoder runs.
			byte[] keyb = Base64.decode(privkey.replace("=", "-"));
			if (LoadPrivKeyFromPEMBase64(keyb))
			{
				// The challenge is encoded with the platform default charset.
				byte[] signature = Sign(unsignedChallenge.getBytes());
				if (signature != null)
				{
					signatureResult = BufferTools.byteArrayToHexString(signature);					
				}
			}
		} catch (Exception ex){
			BALog.WriteToLog("[EccSignature] - loadPrivKeyFromPEMBase64 - Exception: " + ex.getLocalizedMessage());
		}
		// Null when the key fails to load, when signing returns null, or after an exception.
		return signatureResult;
	}	
	
	private static native boolean  LoadPrivKeyFromPEMBase64(byte[] privkey);
	/**
	 * Sign takes no key argument, so it depends on a successful LoadPrivKeyFromPEMBase64 call
	 * first.
	 */
	private static native byte[]  Sign(byte[] data);
}
