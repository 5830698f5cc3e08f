package com.torbera.JavaOne.ui;

/**
 * Marks an error whose message is written for the user and can be shown as is.
 */
public interface UserFriendlyError
{
}
