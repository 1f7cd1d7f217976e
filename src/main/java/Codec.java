import java.security.MessageDigest;

/**
 * Text codings of the score protocol: md5 gives the MD5 digest sent as MD5=, decode reads the
 * base64 of the CAPTCHA image and of the MESSAGE text.
 */
final class Codec
{
    /**
     * Digits for the hex form, indexed by one 4-bit value (0 to 15).
     */
    private static final String HEX = "0123456789abcdef";

    private static final String ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private Codec()
    {
    }

    /* s的MD5摘要, 32个小写十六进制字符; 出错时返回null */
    static String md5(String s)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < digest.length; i++)
            {
                // Java bytes are signed, so the mask keeps the index in 0 to 15. For byte -85
                // (0xAB), -85 >> 4 is -6, and -6 & 15 is 10, which gives 'a'.
                sb.append(HEX.charAt((digest[i] >> 4) & 15)).append(HEX.charAt(digest[i] & 15));
            }
            return sb.toString();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Standard base64. Stops at the first '='; CR, LF, spaces and any other character outside the
     * alphabet are skipped, so bad input gives garbage bytes, never an exception.
     */
    static byte[] decode(char[] c)
    {
        // Every 4 characters give 3 bytes. The +1 covers a trailing partial group, and skipped
        // characters only leave spare room.
        byte[] buffer = new byte[c.length * 3 / 4 + 1];
        int n = 0;
        int bits = 0;
        int count = 0;

        for (int i = 0; i < c.length && c[i] != '='; i++)
        {
            int v = ALPHABET.indexOf(c[i]);
            if (v < 0)
            {
                continue;
            }
            // At most 10 bits are pending here, so 12 bits are enough and the shift never
            // overflows.
            bits = (bits << 6 | v) & 0xFFF;
            count += 6;
            if (count >= 8)
            {
                count -= 8;
                // Emits the 8 bits above the `count` leftover bits. Leftover bits under 8 at the
                // end are dropped.
                buffer[n++] = (byte) (bits >> count);
            }
        }

        byte[] result = new byte[n];
        System.arraycopy(buffer, 0, result, 0, n);
        return result;
    }
}
