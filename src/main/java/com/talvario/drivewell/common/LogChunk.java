/*
 * Holds one chunk of a tag log transfer: its offset and remaining count, the tag and nonces it
 * belongs to, a CRC, stream type and version. The payload and AES-CMAC are kept as Base64 text and
 * converted on each set and get.
 */
package com.talvario.drivewell.common;

import android.util.Base64;

public class LogChunk {

    @Override
    public String toString() {
        return "Offset=" + xferOffset + ","
                + "remain=" + xferRemainTotal + ","
                + data;
    }

    public long xferOffset;        // Offset of this chunk
    public int xferRemainTotal;    // Remaining data in this log
    public String tagMacAddress;
    public int connectionNonce;
    public int xferNonce;
    public int crc;
    private String data;           // base64 encoded data
    public byte streamType;
    public boolean startOfLog;
    public int version;

    private String aesCmac;         // base64 encoded

    public LogChunk() {
    }

    public void setData(byte[] data) {
        // Base64.DEFAULT adds line breaks to long output; getData() decodes with the same flag,
        // which accepts them, so the round trip returns the original bytes.
        this.data = Base64.encodeToString(data, Base64.DEFAULT);
    }

    public void setAesCmac(byte[] aesCmac) {
        this.aesCmac = Base64.encodeToString(aesCmac, Base64.DEFAULT);
    }

    public byte[] getData() {
        return Base64.decode(data, Base64.DEFAULT);
    }

    public byte[] getAesCmac() {
        return Base64.decode(aesCmac, Base64.DEFAULT);
    }

    public long getOffset() {
        return xferOffset;
    }

}
