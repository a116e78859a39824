package org.lorvetra.andy.zmqbaseservice.exception;

/** Thrown when received data cannot be understood. */
public class MalformedDataException extends Exception {

    /**
     * Keeps the cause so the log shows why the data was rejected.
     */
    public MalformedDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
