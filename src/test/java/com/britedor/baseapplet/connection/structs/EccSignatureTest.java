package com.britedor.baseapplet.connection.structs;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.britedor.utils.BALog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.HexFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EccSignatureTest {

    @Rule public TemporaryFolder logs = new TemporaryFolder();

    /**
     * agentPrivateKey: Base64 of the PEM text of a PKCS#8 EC key, '=' sent as '-'; the gateway
     * verifies the hex of the DER signature with the public key.
     */
    @Test
    public void signedChallengeVerifiesWithThePublicKey() throws Exception {
        BALog.INSTANCE.setDirectory(logs.getRoot() + "/");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        String pem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder(64, "\n".getBytes())
                .encodeToString(pair.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n";

        String hex = EccSignatureGenerator.GenerateHexSignatureWithBase64PrivateKey(
                Base64.getEncoder().encodeToString(pem.getBytes()).replace('=', '-'), "3f9a7c01");

        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(pair.getPublic());
        verifier.update("3f9a7c01".getBytes());
        assertTrue(verifier.verify(HexFormat.of().parseHex(hex)));
    }
}
