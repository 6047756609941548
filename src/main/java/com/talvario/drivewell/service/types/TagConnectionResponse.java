/*
 * Carries the answer to a tag connection: the firmware version, image, CRC and CMAC the tag should
 * have, the log ranges still missing, instructions addressed to tag characteristics, and a session
 * key with its hash. All top-level fields are final and set once by the constructor, which stores
 * the lists as the same references it receives. LogChunkDesc describes one missing range as a
 * start offset plus a length.
 */
package com.talvario.drivewell.service.types;

import com.talvario.drivewell.api.Version;
import com.talvario.drivewell.common.StringUtils;

import java.util.List;

public class TagConnectionResponse {
    /**
     * Because this is an inner class and not a static nested one, each instance is bound to an
     * enclosing TagConnectionResponse and can only be created through one.
     */
    public class LogChunkDesc implements Cloneable {
        public long startOffset;
        public int length;
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            LogChunkDesc other = (LogChunkDesc) obj;
            if (length != other.length)
                return false;
            if (startOffset != other.startOffset)
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit offset into an int by XORing its high and low halves, then mixes in
            // length; for example, offset 0x100000002 gives 1 ^ 2 = 3, and length 10 gives 31*3+10
            // = 103.
            int result = (int) (startOffset ^ (startOffset >>> 32));
            result = 31 * result + length;
            return result;
        }

        @Override
        public String toString() {
            return "LogChunkDesc [startOffset=" + startOffset
                    + ", length=" + length
                    + "]";
        }

        public LogChunkDesc(long offset, int length) {
            this.startOffset = offset;
            this.length = length;
        }

        @Override
        public LogChunkDesc clone() {
            return new LogChunkDesc(startOffset, length);
        }

        private TagConnectionResponse getOuterType() {
            return TagConnectionResponse.this;
        }
    }


    public final Version desiredFirmwareVersion;

    public final String desiredFirmwareImage;
    public final String desiredFirmwareCrc;   // CRC of the firmware image

    public final String desiredFirmwareCmac;

    public final List<LogChunkDesc> missingLogChunks;

    public final String sessionKey;
    public final String sessionKeyHash;

    public final List<TagInstruction> instructions;


    public TagConnectionResponse(
            final Version fwVer,
            final String fwImage,
            final String fwCrc,
            final String fwCmac,
            final List<LogChunkDesc> chunks,
            final List<TagInstruction> instructions,
            final String sessionKey,
            final String sessionKeyHash)
    {
        this.desiredFirmwareVersion = fwVer;
        this.desiredFirmwareImage = fwImage;
        this.desiredFirmwareCrc = fwCrc;
        this.desiredFirmwareCmac = fwCmac;
        this.missingLogChunks = chunks;
        this.instructions = instructions;
        this.sessionKey = sessionKey;
        this.sessionKeyHash = sessionKeyHash;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TagConnectionResponse{");
        sb.append("desiredFirmwareVersion=").append(desiredFirmwareVersion);
        // The image string is shortened before printing, and its full length is appended
        // separately so the size is still visible.
        sb.append(", desiredFirmwareImage='").append(StringUtils.getShortenedString(desiredFirmwareImage)).append('\'');
        sb.append(desiredFirmwareImage != null ? " len=" + desiredFirmwareImage.length() : "");
        sb.append(", desiredFirmwareCrc='").append(desiredFirmwareCrc).append('\'');
        sb.append(", desiredFirmwareCmac='").append(desiredFirmwareCmac).append('\'');
        sb.append(", missingLogChunks=").append(missingLogChunks);
        sb.append(", instructions=").append(instructions);
        // Only the hash is printed here; sessionKey itself never appears in toString.
        sb.append(", sessionKeyHash=").append(sessionKeyHash);
        sb.append('}');
        return sb.toString();
    }

}
