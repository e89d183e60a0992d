/*
 * A response holding an array of API versions plus the server revision and version strings.
 */
package com.ixlevan.android.service.response;

import com.ixlevan.android.model.apiversion.ApiVersions;

public class GetApiVersionResponse extends AbstractResponse {
    public ApiVersions[] apiVersions;
    public String serverRevision;
    public String serverVersion;
}
