// A stand-in for the Zendesk Support SDK 1.x (com.zendesk:sdk) ZendeskConfig, because that SDK is
// not served here: it keeps the identity it is given.
package com.zendesk.sdk.network.impl;

import com.zendesk.sdk.model.access.Identity;

public enum ZendeskConfig {
    INSTANCE;

    private volatile Identity identity;

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public Identity getIdentity() {
        return identity;
    }
}
