/*
 * Implements the RC4 cipher. The constructor runs key scheduling into RC4Data and snapshots the
 * result in OrgKey. RC4Crypt XORs data with the keystream while it permutes Key. Key carries over
 * between calls, and RC4Reset returns it to the snapshot. RC4SaveState and RC4RestoreState copy
 * both arrays to and from a second TRC4Data.
 */
package com.britedor.baseapplet.connection.encryption;

import com.britedor.baseapplet.connection.structs.PtrByteArray;

public class TRC4Crypt {
    private TRC4Data RC4Data;
    private TRC4Data RC4SavedState;

    private void RC4Init(byte[] aKey) {
        int i, j;
        byte[] lPwDataBuf = new byte[256];
        int lPwLen = aKey.length;

        for(i = 0; i < 256; i++ ) {
            RC4Data.Key[i] = (byte)i;
            // The key repeats to fill 256 bytes. An empty key throws ArithmeticException from the
            // modulo.
            lPwDataBuf[i] = aKey[i % lPwLen];
        }

        j = 0;
        for(i = 0; i < 256; i++ ) {
            // Masking with 0xff makes the signed byte sums work modulo 256. A stored (byte)200
            // reads as -56, and (10 + -56) & 0xff equals (10 + 200) & 0xff.
            j = 0xff & (j+ RC4Data.Key[i] + lPwDataBuf[i]);
            byte b = RC4Data.Key[i];
            RC4Data.Key[i] = RC4Data.Key[j];
            RC4Data.Key[j] = b;
        }
        System.arraycopy(RC4Data.Key,0,RC4Data.OrgKey,0,256);
    }

    public TRC4Crypt(byte[] aKey) {
        RC4Data = new TRC4Data();
        RC4SavedState = new TRC4Data();
        RC4Init(aKey);
    }

    /**
     * Clears only the working state; the saved copy in RC4SavedState is untouched.
     */
    public void RC4Erase() {
        RC4Data.Erase();
    }

    public void RC4Reset() {
        System.arraycopy(RC4Data.OrgKey,0,RC4Data.Key,0,RC4Data.Key.length);
    }

    public void RC4SaveState() {
        System.arraycopy(RC4Data.Key,0,RC4SavedState.Key,0,256);
        System.arraycopy(RC4Data.OrgKey,0,RC4SavedState.OrgKey,0,256);
    }

    public void RC4RestoreState() {
        System.arraycopy(RC4SavedState.Key,0,RC4Data.Key,0,256);
        System.arraycopy(RC4SavedState.OrgKey,0,RC4Data.OrgKey,0,256);
    }

    /**
     * output.value must be at least as long as input.
     */
    public void RC4Crypt(byte[] input, PtrByteArray output) {
        int len, i, k;
        int x, y;

        len = input.length;
        // x and y restart at zero on each call, while the Key permutation keeps the changes from
        // earlier calls.
        x = 0;
        y = 0;
        k = 0;

        for(i = 0; i < len; i++) {
            x = ((x + 1) & 0xff);
            y = ((y + RC4Data.Key[x]) & 0xff);
            byte b = RC4Data.Key[x];

            RC4Data.Key[x] =  RC4Data.Key[y];
            RC4Data.Key[y] = b;

            k = (RC4Data.Key[x] + RC4Data.Key[y]) & 0xff;
            output.value[i] = (byte) ((RC4Data.Key[k] ^ input[i]) & 0xff);
        }
    }

    public byte[] RC4Crypt(byte[] aBuf) {
        PtrByteArray lBuf = new PtrByteArray();
        lBuf.value = new byte[aBuf.length];
        RC4Crypt(aBuf, lBuf);
        return lBuf.value;
    }
}
