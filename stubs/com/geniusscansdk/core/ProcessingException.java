// Stand-in for the GeniusScan SDK (not served): its processing error.
package com.geniusscansdk.core;

public class ProcessingException extends Exception {
    public ProcessingException(String message) {
        super(message);
    }
}
