/*
 * A response with no fields beyond those inherited from AbstractResponse.
 */
package com.ixlevan.android.service.response;

public class UpdateExtensionResponse extends AbstractResponse {
}
