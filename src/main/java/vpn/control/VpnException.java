/*
 * Carries an error code and an optional raw Map of data. CommandTask wraps the data into the error
 * details, and the two-argument constructor leaves both data and details null.
 */
package vpn.control;

import java.util.Map;

/** A failure that the client sees as an error with this code, message and data. */
public final class VpnException extends Exception {
    public final String code;
    public final Map data;

    public VpnException(String code, String message) {
        this(code, message, null);
    }

    public VpnException(String code, String message, Map data) {
        super(message);
        this.code = code;
        this.data = data;
    }
}
