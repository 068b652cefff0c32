// Stand-in for the Insight scan library, which can't be had: only the members that the plug-in calls.
package com.telralix.insight.scan.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes text with a message digest algorithm.
 */
public class HashUtils
{
    /**
     * @return the lower-case hex digest of the UTF-8 bytes of the text, e.g. 40 digits for "SHA-1"
     */
    public static String hash( String text, String algorithm )
    {
        try
        {
            StringBuilder hex = new StringBuilder();
            for ( byte b : MessageDigest.getInstance( algorithm ).digest( text.getBytes( StandardCharsets.UTF_8 ) ) )
            {
                hex.append( String.format( "%02x", b ) );
            }
            return hex.toString();
        }
        catch ( NoSuchAlgorithmException e )
        {
            throw new IllegalArgumentException( e );
        }
    }
}
