// A stand-in for the Zendesk Support SDK 1.x (com.zendesk:sdk) Identity, because that SDK is not
// served here.
package com.zendesk.sdk.model.access;

public interface Identity {
}
