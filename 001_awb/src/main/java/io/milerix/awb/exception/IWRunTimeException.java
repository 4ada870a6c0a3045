package io.milerix.awb.exception;

import com.google.common.base.Throwables;

import io.milerix.awb.conf.JobConf;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * Unchecked job error named by a key of the error catalog (JobConf.getIWErrorConf(), loaded from
 * error.conf.properties). The key may be written with or without braces ("{KEY}" or "KEY"); its
 * catalog entry reads identifier:code:message. A key missing from the catalog keeps the key as
 * identifier, no code and the cause's message.
 */
public class IWRunTimeException extends RuntimeException {

    private final String errorIdentifier;
    private final String errorCode;
    private final String errorMessage;
    private final Throwable propagatedException;

    public IWRunTimeException(String errorKey, Throwable propagatedException) {
        // The catalog is read before super, so the exception's message is the catalog's message.
        this(resolve(errorKey, propagatedException), propagatedException);
    }

    private IWRunTimeException(String[] error, Throwable propagatedException) {
        super(error[2], propagatedException);
        this.errorIdentifier = error[0];
        this.errorCode = error[1];
        this.errorMessage = error[2];
        this.propagatedException = propagatedException;
    }

    private static String[] resolve(String errorKey, Throwable cause) {
        // Braces are stripped from both ends only, so "{KEY}" and "KEY" find the same entry.
        String key = StringUtils.strip(errorKey, "{}");
        Properties errorConf = JobConf.getInstance().getIWErrorConf();
        String entry = (errorConf != null) ? errorConf.getProperty(key) : null;
        if (entry == null) {
            // Without an entry, the message falls back to the cause's message, or to the key when
            // there is no cause.
            return new String[]{key, null, (cause != null) ? cause.getMessage() : key};
        }
        // The limit of 3 keeps colons inside the message, e.g. "E_READ:1001:Could not read a:b"
        // gives "E_READ", "1001" and "Could not read a:b".
        String[] error = entry.split(":", 3);
        // An entry with fewer than three parts becomes the whole message, under the key and with
        // no code.
        return (error.length == 3) ? error : new String[]{key, null, entry};
    }

    /**
     * Throws e when it is already an IWRunTimeException, else e wrapped under errorKey.
     */
    public static void propagate(Throwable e, String errorKey) {
        // Rethrown as is, so the first error's identifier and code are kept and never wrapped
        // twice.
        if (e instanceof IWRunTimeException) {
            throw (IWRunTimeException) e;
        }
        throw new IWRunTimeException(errorKey, e);
    }

    public Throwable getPropagatedException() {
        return propagatedException;
    }

    public String getErrorIdentifier() {
        return errorIdentifier;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * The message of the propagated exception's root cause (null without one), e.g. the SQL
     * error of a failed query.
     */
    public String getDetailedErrorMessage() {
        // The root cause is the last exception in the cause chain.
        return (propagatedException != null) ? Throwables.getRootCause(propagatedException).getMessage() : null;
    }
}
