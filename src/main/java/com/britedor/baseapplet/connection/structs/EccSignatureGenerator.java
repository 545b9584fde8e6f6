/*
 * Wraps EccSignature's sign call as a public entry point, logging each call and returning null
 * when an exception escapes.
 */
package com.britedor.baseapplet.connection.structs;

import com.britedor.utils.BALog;

public class EccSignatureGenerator {
    /**
     * Returns the lowercase hex signature, or null on any failure reported by EccSignature or by
     * an exception. Errors such as a failed native load are not caught.
     */
    public static String GenerateHexSignatureWithBase64PrivateKey(String privateKey_Base64, String unsignedChallenge)
    {
		BALog.WriteToLog("[EccSignatureGenerator] - EccSignatureGenerator");
        String challengeResult = null;
        try
        {
            challengeResult = EccSignature.LoadPrivKeyFromPEMBase64AndSign(privateKey_Base64, unsignedChallenge);
        }
        catch (Exception ex)
        {
            BALog.WriteToLog("[EccSignatureGenerator] - EccSignatureGenerator - Exception: " + ex.getLocalizedMessage());
            challengeResult = null;
        }
        return challengeResult;
    }
}
