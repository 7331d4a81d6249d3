/*
 * An unchecked exception, so callers need not declare it, with the usual constructor forms: none,
 * message, cause, or both.
 */
package com.mobile.bizo.videolibrary;

public class NotImplementedException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    
    public NotImplementedException() {
        
    }
    
    public NotImplementedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
    
    public NotImplementedException(String detailMessage) {
        super(detailMessage);
    }
    
    public NotImplementedException(Throwable throwable) {
        super(throwable);
    }
}
