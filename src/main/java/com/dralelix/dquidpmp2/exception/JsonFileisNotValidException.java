package com.dralelix.dquidpmp2.exception;

/**
 * Exception related to JSON file validity
 */
public class JsonFileisNotValidException extends Exception{
    /**
     * Checked exception; the message reaches getMessage() through the Exception constructor.
     */
    public JsonFileisNotValidException(String errorMessage) {
        super(errorMessage);
    }
}
