// Replacement for the security guard's component exception.
package com.alibaba.wireless.security.open;

public class SecException extends Exception {

    public SecException(String message) {
        super(message);
    }
}
