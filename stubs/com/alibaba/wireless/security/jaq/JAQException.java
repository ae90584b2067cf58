// Replacement for the security guard's init exception.
package com.alibaba.wireless.security.jaq;

public class JAQException extends Exception {
}
