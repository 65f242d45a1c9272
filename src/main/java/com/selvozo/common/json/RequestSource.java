/*
 * Supplies two NetworkRequest instances, exposed as primary and secondary.
 */
package com.selvozo.common.json;

public interface RequestSource
{
    public NetworkRequest getPrimary();

    public NetworkRequest getSecondary();
}
