/*
 * Unchecked exception thrown when config rows can't populate an object; it is marked as a
 * UserFriendlyError.
 */
package com.torbera.JavaOne.configobjects;

import com.torbera.JavaOne.ui.UserFriendlyError;

public class BadConfigException extends RuntimeException implements UserFriendlyError {
    private static final long serialVersionUID = 7789060101892789001L;

    public BadConfigException(String string) {
        super(string);
    }
}
