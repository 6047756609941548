/*
 * Holds one chunk of a tag's log transfer, with its offset, remaining count, nonces and CRC
 * status. The payload and CMAC bytes are kept as Base64 text, which the getters decode back into
 * new arrays.
 */
package com.talvario.drivewell.service.types;

import android.util.Base64;

public class LogChunk {
    public byte streamType;
    public int version;
    public long xferOffset;
    public int xferRemainTotal;

    public int xferNonce;
    public int connectionNonce;
    public int crc;
    public boolean crcOk;
    public boolean startOfLog;

    public String tagMacAddress;


    @Override
    public String toString() {
        return "Offset=" + xferOffset + ",remain=" + xferRemainTotal + "," +
                data;
    }

    private String data;
    private String aesCmac;

    public void setData(byte[] data) {
        // Base64.DEFAULT inserts line breaks, and decoding with the same flag accepts them, so set
        // and get round-trip the bytes.
        this.data = Base64.encodeToString(data, Base64.DEFAULT);
    }

    public void setAesCmac(byte[] data) {
        this.aesCmac = Base64.encodeToString(data, Base64.DEFAULT);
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
