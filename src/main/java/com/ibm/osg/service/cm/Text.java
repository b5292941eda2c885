/*
 * Fills message templates that carry {n} placeholders, such as the constants here, with values
 * from an argument array. The format method copies the template into a buffer and replaces each
 * three-character token holding one decimal digit with the matching entry of sub, so only indexes
 * 0 to 9 can be filled.
 */
package com.ibm.osg.service.cm;

public class Text
{

    private Text()
    {
    // prevent instantiation of this class
    }


    /**
     * The quoted {0} and {1} tokens in these templates are filled in by format.
     */
    public static final String HEADER_DUPLICATE_KEY_EXCEPTION = "The key \"{0}\" already exists in another case variation";

    public static final String HEADER_ILLEGAL_ARGUMENT_EXCEPTION = "The key \"{0}\" is not a string";

    public static final String CM_CONFIGURATION_ALREADY_DELETED_EXCEPTION = "The Configuration with Factory Pid \"{0}\" and Pid \"{1}\" has already been deleted!";

    public static final String CM_IOEXCEPTION_WHILE_SETTING_BUNDLE_LOCATION = "IOException while setting bundle location!";

    public static final String CM_INTERRUPTED_EXCEPTION_IN_UPDATEEVENTMANAGER = "InterruptedException in UpdateEventManager.";

    public static final String CM_ERROR_WHILE_CALLING_BACK_MSF = "Error while calling back ManagedService[Factory]. Configuration's pid is {0}";

    public static final String CM_ERROR_MODIFYING_CONFIG = "A ConfigurationPlugin failed to modify a configuration";

    public static final String CM_UNEXPECTED_ERROR_INFORMING_PLUGINS =
            "Unexpected error informing ConfigurationPlugins!  Bad filter of \"{0}\"";

    public static final String CM_ERROR_GETTING_PREFS_SERVICE = "Error getting the Persistence Manager.";

    public static final String CM_ERROR_ACCESSING_PREFS =
            "Error accessing Configuration Data from the Persistence Manager. ";

    public static final String CM_ERROR_NULL_PID_FROM_PREFS = "A null pid was returned from PM for node \"{0}\" ";

    public static final String CM_BUNDLE_PID_FORGERY = "Bundle with location: \"{0}\" is trying to forge pid: \"{1}\"";

    public static final String CM_ERROR_WHILE_STARTING = "Error while trying to start CM Activator!";

    public static final String CM_ERROR_WHILE_STOPPING = "Error while trying to stop CM Activator!";
    /** left curly brace */
    private static final char LEFT_CURLY_BRACE = '{';

    /** right curly brace */
    private static final char RIGHT_CURLY_BRACE = '}';

    /** format the message appropriately, replacing {n} tokens with the matching entry of sub
     * @param msg the message to format
     * @param sub the substitution values */
    public static String format( String msg, Object[] sub )
    {
        if ( msg.indexOf( LEFT_CURLY_BRACE ) == -1 ) // The format method won't make any
        {
            // substitutions if our String doesn't contain the Left Brace.
            return msg;
        }
        // Twice the template length leaves room for substituted values so the buffer grows less
        // often, though it still grows if they are longer.
        StringBuffer str = new StringBuffer( msg.length() << 1 );

        char[] chars = msg.toCharArray();
        int len = chars.length;
        // start marks the first character not yet copied to the output, while end scans ahead for
        // a token.
        int start = 0;
        int end = 0;
        int tokenValue;
        while ( end < len )
        {
            // The end + 2 < len check keeps the lookahead inside the array, so a brace among the
            // last two characters is copied as plain text.
            if ( ( chars[ end ] == LEFT_CURLY_BRACE ) && ( ( end + 2 ) < len ) && ( chars[ end + 2 ] == RIGHT_CURLY_BRACE ) )
            {
                char tokenChar = chars[ end + 1 ];

                // Only a digit makes a token, so "{a}" is left in the output unchanged.
                if ( Character.isDigit( tokenChar ) )
                {
                    str.append( chars, start, ( end - start ) );
                    tokenValue = Character.digit( tokenChar, 10 );
                    // An index past the end of sub drops the token entirely: with sub of length 1,
                    // "{0}-{1}" yields the value of sub[0] followed by "-".
                    if ( tokenValue < sub.length )
                    {
                        str.append( sub[ tokenValue ] );
                    }
                    // Moving end onto the closing brace and start just past it skips the token
                    // text, and the loop's increment then resumes scanning after it.
                    end += 2;
                    start = end + 1;
                }
            }
            end++;

        }
        // Copies the tail after the last token, or the whole message when no digit token was
        // found.
        str.append( chars, start, end - start );
        return str.toString();
    }
}
