/*
 * Converts byte order for each primitive width by swapping bytes unconditionally, and packs an int
 * or the low half of a long into four-byte arrays.
 */
package com.syroria.report.gateway.util;

public class UbiNetworkUtil {

    /******************************************************************
     * 바이트순서 변환
     ******************************************************************/
    public static short htonl(short i) {
        // Example: 0x1234 shifted left gives 0x123400, OR 0x12 gives 0x123412, and the cast to
        // short keeps 0x3412.
        return (short) ((i << 8) | (i >> 8 & 0xFF));
    }

    public static char htonl(char i) {
        return (char) ((i << 8) | (i >> 8 & 0xFF));
    }

    public static int htonl(int i) {
        // Swaps each half and exchanges the halves, so 0x12345678 becomes 0x78560000 | 0x3412 =
        // 0x78563412. The mask binds before the OR.
        return (htonl((short)i) << 16) | htonl((short)(i >> 16)) & 0xFFFF;
    }

    public static long htonl(long i) {
        return ((long) htonl((int)i) << 32) | htonl((int)(i >> 32)) & 0xFFFFFFFFL;
    }

    public static float htonl(float f) {
        return Float.intBitsToFloat(htonl(Float.floatToRawIntBits(f)));
    }

    public static double htonl(double f) {
        return Double.longBitsToDouble(htonl(Double.doubleToRawLongBits(f)));
    }

    /**
     * Writes only the low 32 bits, most significant byte first, and drops the higher bits of the
     * long.
     */
    public static byte[] htonlBytes(final long i) {
        final byte[] res = new byte[4] ;
        res[0] = (byte) ((i >> 24) & 0xFF);
        res[1] = (byte) ((i >> 16) & 0xFF);
        res[2] = (byte) ((i >> 8)  & 0xFF);
        res[3] = (byte) (i & 0xFF);
        return res;
    }

    /**
     * Least significant byte first, so 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
     */
    public static byte[] GetBytes(final int i) {
        final byte[] bReturn = new byte[4] ;

        int nTemp1  = i & 0xFFFF0000;
        int nTemp2  = i & 0x0000FFFF;

        nTemp1      = nTemp1 >> 16;

        bReturn[0] = (byte) (nTemp2 & 0xFF);
        bReturn[1] = (byte) ((nTemp2 & 0xFF00) >> 8);
        bReturn[2] = (byte) (nTemp1 & 0xFF);
        bReturn[3] = (byte) ((nTemp1 & 0xFF00) >> 8);

        return bReturn;
    }
}
