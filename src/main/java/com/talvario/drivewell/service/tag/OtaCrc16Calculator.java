/*
 * Computes a 32-bit CRC over bytes fed in one or more update calls: polynomial 0x04C11DB7 split
 * into 16-bit halves, all-ones start and final XOR, and bit-reflected input and output, the common
 * CRC-32 parameters. The register lives in crcLow and crcHigh. getResult finalizes it once and
 * returns it little-endian, after which updates are refused until reset restores the all-ones
 * start.
 */
package com.talvario.drivewell.service.tag;

import com.talvario.drivewell.service.CLog;

public class OtaCrc16Calculator {
    private long crcLow;
    private long crcHigh;
    private boolean finalized = false;

    public OtaCrc16Calculator() {
        crcLow = 0xFFFF;
        crcHigh = 0xFFFF;
    }

    public void reset() {
        crcLow = 0xFFFF;
        crcHigh = 0xFFFF;
        finalized = false;
    }

    /**
     * Finalizing happens only on the first call, so repeated calls return the same four bytes,
     * lowest byte of crcLow first.
     */
    public byte[] getResult() {
        if (!finalized) {
            finalizeCrc();
        }
        byte[] result = new byte[4];
        result[0] = (byte) (crcLow & 0xFF);
        result[1] = (byte) (crcLow >>> 8);
        result[2] = (byte) (crcHigh & 0xFF);
        result[3] = (byte) (crcHigh >>> 8);
        return result;
    }

    public boolean update(byte[] bytes) {
        return updateRange(bytes, bytes.length);
    }

    /**
     * Processes bytes[0] up to lengthToUse, so a zero or negative length changes nothing and
     * returns true, while a length past the array end throws.
     */
    public boolean updateRange(byte[] bytes, int lengthToUse) {
        if (finalized) {
            CLog.e("OTAFUCRC", "Can't update CRC after pulling the result - it has been finalized.");
            return false;
        }
        for (int srcIdx = 0; srcIdx < lengthToUse; ++srcIdx) {
            // The reflected byte shifted left 24 has zero low 16 bits, so only crcHigh changes:
            // byte 0x01 reflects to 0x80 and flips crcHigh by 0x8000.
            long d0 = reverseByteBits(bytes[srcIdx]) << 24;
            // xor the reflected input byte into the top of the 32-bit register
            crcLow ^= ((d0 << 0) & 0xFFFFL);
            crcHigh ^= ((d0 >>> 16) & 0xFFFFL);
            crcLow &= 0xFFFFL;
            crcHigh &= 0xFFFFL;
            for (int i=8; i>0; --i) {
                // When bit 31 is set, the shift pushes it out and the polynomial halves 0x04C1 and
                // 0x1DB7 are XORed in. Both branches carry crcLow bit 16 into crcHigh and mask
                // each half back to 16 bits.
                if (((crcHigh >>> 15) & 1) == 1) {
                    crcLow <<= 1;
                    crcHigh <<= 1;
                    crcHigh |= ((crcLow >>> 16) & 1);
                    crcLow &= 0xFFFFL;
                    crcHigh &= 0xFFFFL;
                    crcLow ^= 0x1db7L;
                    crcHigh ^= 0x4c1L;
                } else {
                    crcLow <<= 1;
                    crcHigh <<= 1;
                    crcHigh |= ((crcLow >>> 16) & 1);
                    crcLow &= 0xFFFFL;
                    crcHigh &= 0xFFFFL;
                }
            }
        }
        return true;
    }

    private void finalizeCrc() {
        long reversed = (crcHigh << 16) | (crcLow);
        reversed = reverseLongBits(reversed);
        crcHigh = (reversed >>> 16) ^ 0xFFFFL;
        crcLow = (reversed & 0xFFFFL) ^ 0xFFFFL;
        finalized = true;
    }

    private long reverseByteBits(byte b) {
        // Masking to 0xFF keeps negative bytes positive: (byte) 0xF0 becomes 0xF0 and reverses to
        // 0x0F.
        long i = (((long) b) & 0x00000000000000FFL);
        long j = 0;
        for (int exp = 0; exp < 8; ++exp) {
            j |= ((i & 1) > 0) ? (1L << (7 - exp)) : (0);
            i >>>= 1;
        }
        return j;
    }

    private long reverseLongBits(long i) {
        long j = 0;
        for (int exp = 0; exp < 32; ++exp) {
            j |= ((i & 1) > 0) ? (1L << (31 - exp)) : (0);
            i >>>= 1;
        }
        return j;
    }
}
