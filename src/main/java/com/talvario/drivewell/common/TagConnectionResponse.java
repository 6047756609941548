/*
 * Holds one server reply for a tag connection: the firmware version, image, CRC and CMAC the
 * server wants on the tag, the log ranges it still needs, and instructions for the phone.
 * TagStatus keeps one instance and decodes the Base64 firmware strings on request. It hands out
 * cloned copies of the log ranges and removes ranges from missingLogChunks once they are pulled,
 * which depends on LogChunkDesc equality by offset and length.
 */
package com.talvario.drivewell.common;

import com.talvario.drivewell.api.Version;

import java.util.List;

/**
 * Tag connection response from the server.
 */
public class TagConnectionResponse {

    /**
     * Inner (non-static) class naming one byte range of the tag log; the outer instance takes no
     * part in clone, equals or hashCode.
     */
    public class LogChunkDesc implements Cloneable {
        public long startOffset;
        public int length;

        public LogChunkDesc(long startOffset, int length) {
            this.startOffset = startOffset;
            this.length = length;
        }

        @Override
        public LogChunkDesc clone() {
            return new LogChunkDesc(startOffset, length);
        }

      /**
       * Equal only for the same concrete class with matching length and startOffset, so a clone
       * equals its source; TagStatus.setPulledLogChunks relies on this through List.removeAll.
       */
      @Override
      public boolean equals(Object obj) {
        if (this == obj) {
          return true;
        }
        if (obj == null) {
          return false;
        }
        if (getClass() != obj.getClass()) {
          return false;
        }
        final LogChunkDesc other = (LogChunkDesc) obj;
        if (this.length != other.length) {
          return false;
        } else if (this.startOffset != other.startOffset) {
          return false;
        }
        return true;
      }

      @Override
      public int hashCode() {
        // Folds the 64-bit offset into an int by XORing its high and low halves, e.g. offset
        // 0x100000002 gives 1 ^ 2 = 3, then the result is 31 * 3 + length.
        int result = (int) (startOffset ^ (startOffset >>> 32));
        result = 31 * result + length;
        return result;
      }

      @Override
      public String toString() {
        return "LogChunkDesc [startOffset=" + startOffset + ", length=" + length + "]";
      }

        private TagConnectionResponse getOuterType() {
            return TagConnectionResponse.this;
        }
    }

    // version info for firmware. beta==0 ==> released version.
    // don't consult this (it's not an update flag!) - use firmwareUpdateReady() on TagStatus object instead
    final Version desiredFirmwareVersion;

    // base64 representation of desired firmware image
    final String desiredFirmwareImage;

    final String desiredFirmwareCrc;
    final String desiredFirmwareCmac;

    // log chunks that we need from the tag log
    final List<LogChunkDesc> missingLogChunks;

    // instructions for the phone to carry out, e.g. write some characteristic
    final List<TagInstruction> instructions;

    /**
     * Stores both lists as given, without copying, so removals made later through TagStatus change
     * the caller's list too.
     */
    public TagConnectionResponse(Version desiredFirmwareVersion, String desiredFirmwareImage, String desiredFirmwareCrc,
                                 String desiredFirmwareCmac, List<LogChunkDesc> missingLogChunks,
                                 List<TagInstruction> instructions) {
        this.desiredFirmwareVersion = desiredFirmwareVersion;
        this.desiredFirmwareImage = desiredFirmwareImage;
        this.desiredFirmwareCrc = desiredFirmwareCrc;
        this.desiredFirmwareCmac = desiredFirmwareCmac;
        this.missingLogChunks = missingLogChunks;
        this.instructions = instructions;
    }

    @Override
    public String toString() {
        // Prints only a shortened form of the firmware image and appends its full length when
        // present, so logging a response does not dump the whole Base64 image.
        return "TagConnectionResponse{" +
                "desiredFirmwareVersion=" + desiredFirmwareVersion +
                ", desiredFirmwareImage='" + StringUtils.getShortenedString(desiredFirmwareImage) + '\'' +
                (desiredFirmwareImage != null ? " len=" + desiredFirmwareImage.length() : "") +
                ", desiredFirmwareCrc='" + desiredFirmwareCrc + '\'' +
                ", desiredFirmwareCmac='" + desiredFirmwareCmac + '\'' +
                ", missingLogChunks=" + missingLogChunks +
                ", instructions=" + instructions +
                '}';
    }

}
