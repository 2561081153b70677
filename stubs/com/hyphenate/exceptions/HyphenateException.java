// Stand-in for the IM SDK's HyphenateException (the SDK is not served here).
package com.hyphenate.exceptions;

public class HyphenateException extends Exception {
    public HyphenateException(String message) {
        super(message);
    }
}
