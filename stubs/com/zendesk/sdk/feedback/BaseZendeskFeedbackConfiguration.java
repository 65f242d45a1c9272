// A stand-in for the Zendesk Support SDK 1.x (com.zendesk:sdk) BaseZendeskFeedbackConfiguration,
// because that SDK is not served here: only the request subject the app supplies.
package com.zendesk.sdk.feedback;

public abstract class BaseZendeskFeedbackConfiguration {
    public abstract String getRequestSubject();
}
