/*
 * A response carrying only the dndStatus string that PresenceService stores.
 */
package com.ixlevan.android.service.response;

public class PresenceResponse extends AbstractResponse {
    public String dndStatus;
}
