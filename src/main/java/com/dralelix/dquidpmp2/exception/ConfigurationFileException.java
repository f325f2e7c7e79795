package com.dralelix.dquidpmp2.exception;

/**
 * Exception related to the configuration file
 */
public class ConfigurationFileException extends Exception {
    /**
     * The message is passed unchanged to Exception and is returned by getMessage().
     */
    public ConfigurationFileException(String errorMessage) {
        super(errorMessage);
    }
}
