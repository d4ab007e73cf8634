package garnono.sasl.util;

public class CommonUtil {

    /**
     * Appends Strings Objects
     *
     * @param strs      Objects to append. They can only be String or byte[].
     * @return          concatenation of Objects
     */
    public static byte[] appendStrings(Object[] strs) {
        // first get the size;
        int size = 0;
        for (int i = 0; i < strs.length; i++) {
            if (strs[i] instanceof String) {
                size += ((String) strs[i]).getBytes().length;
            } else if (strs[i] instanceof byte[]) {
                size += ((byte[]) strs[i]).length;
            } else {
                // A null element also lands here, since instanceof is false for null.
                throw new IllegalArgumentException();// not implemented type
            }
        }
        // An empty input gives a zero-length array.
        byte[] ret = new byte[size];
        // now copy
        int j = 0;
        for (int i = 0; i < strs.length; i++) {
            byte[] ba = null;
            if (strs[i] instanceof String) {
                // This must encode exactly as the sizing pass did, with the platform default
                // charset, or the copy overruns or underfills ret.
                ba = ((String) strs[i]).getBytes();
            } else if (strs[i] instanceof byte[]) {
                ba = (byte[]) strs[i];
            } else {
                throw new IllegalArgumentException();// not implemented type
            }
            for (int k = 0; k < ba.length; k++) {
                ret[j] = ba[k];
                j++;
            }
        }
        return ret;
    }

    public static void printByteArray(byte[] ar) {
        System.out.println();
        for (int i = 0; i < ar.length; i++) {
            System.out.print(ar[i] + " ");
        }
    }

    public static String byteArrayToString(byte[] ar) {
        String ret = "";
        for (int i = 0; i < ar.length; i++) {
            // Bytes are signed decimals, each followed by a space: {1, -2} gives "1 -2 ".
            ret += ar[i] + " ";
        }
        return ret;
    }

}
