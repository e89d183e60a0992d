/*
 * Makes three standalone HTTP calls: one fetches app-version information, one requests a
 * client-credentials token, and one looks up client info to get a reset-password URL.
 * getClientInfoUrl chains the last two and passes the token from the first into the Bearer header
 * of the second. Each call reads a 200 body line by line into a string and reports any 5xx status.
 * On failure each ends with an empty result rather than an exception.
 */
package com.lorsatec.android.restapi;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.RCMConfig;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.api.Utils;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.clientInfo.ClientInfoService;
import com.ixlevan.android.service.response.ClientInfoResponse;
import com.ixlevan.android.utils.crittercism.CrittercismUtils;
import com.ringcentralapp.android.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * this request includes the following -- version upgrade check -- access token
 * -- client info -- reset password url
 */
public class CommonHttpRequest {

    /**
     * Returns the raw response body. If the status is not 200 or the request throws, the result is
     * an empty string, because the builder is converted whatever the outcome. Null comes only from
     * the invalid-brand branch.
     */
    public static String getForceUpgradeRelatedInfo() {
        String forceUpgradeInformationResponse;
        int brandId = 2;
        Context context = IxleVanApp.getContextRC();
        String[] arrBrand = context.getResources().getStringArray(R.array.brand_array);
        if (brandId == 6) {
            MktLog.e("[RC]CommonHttpRequest", "it's not valid brand");
            forceUpgradeInformationResponse = null;
        } else {
            String url = getUrl(context, brandId, arrBrand);
            StringBuilder strResponse = new StringBuilder();
            try {
                HttpGet httpPost = new HttpGet(url);
                // Uses the pooled client keyed by the current mailbox id. The token and
                // client-info calls instead each build a fresh DefaultHttpClient.
                RestHttpClient restClient = RestHttpClient.getClient(String
                        .valueOf(CurrentUserSettings.getSettings().getCurrentMailboxId()));
                HttpResponse response = restClient.getHttpClient().execute(httpPost);
                int status = response.getStatusLine().getStatusCode();
                if (status == 200) {
                    HttpEntity httpEntity = response.getEntity();
                    InputStream inputStream = httpEntity.getContent();
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    try {
                        String inputLine = "";
                        while ((inputLine = bufferedReader.readLine()) != null) {
                            // readLine strips line terminators, so each line gets a newline
                            // appended. A non-empty body therefore ends with an extra newline.
                            strResponse.append(inputLine).append("\n");
                        }
                    } finally {
                        try {
                            // Closing the buffered reader also closes the entity's content stream.
                            // A failure to close is ignored, so the text already collected is
                            // still returned.
                            bufferedReader.close();
                        } catch (IOException e) {
                        }

                    }
                } else if (status / 100 == 5) {
                    // Integer division groups statuses by class: 503 / 100 == 5, so any 5xx status
                    // is reported. Any other non-200 status leaves the body empty without a
                    // report.
                    CrittercismUtils.trackCommonHttpRequestServerError(status);
                }
            } catch (ClientProtocolException e) {
            } catch (Exception e) {
            }
            forceUpgradeInformationResponse = strResponse.toString();
        }
        return forceUpgradeInformationResponse;
    }

    private static String getUrl(Context context, int brandId, String[] arrBrand) {
        RCMConfig.get_ENV_NAME(context);
        // The version URL is a format template whose placeholder takes a brand name. brandId is
        // 1-based, so brandId 2 picks arrBrand[1]. The session is appended to the formatted URL
        // afterwards.
        String tempUrl = String.format(
                RCMConfig.get_fetch_app_version_URL(IxleVanApp.getContextRC(), false),
                arrBrand[brandId - 1]);
        return Utils.addSessionToUrl(tempUrl);
    }

    /**
     * Makes two blocking network calls in order. If the token request fails, the empty token is
     * still sent, so the header becomes just "Bearer ".
     */
    public static String getClientInfoUrl() {
        String accessToken = getAccessToken();
        return getClientInfo(accessToken);
    }

    private static String getAccessToken() {

        Context context = IxleVanApp.getContextRC();
        String url = RCMConfig.get_REST_URL(context) + "/restapi/oauth/token";
        StringBuilder strResponse = new StringBuilder();
        // The brand id comes from the reset-password brand array, not from the brandId used for
        // the version check.
        int brand_id = getBrandIdForResetPassword(context);
        try {
            HttpPost httpPost = new HttpPost(url);
            httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            httpPost.addHeader("Connection", "keep-alive");
            httpPost.addHeader("Accept", "application/json");
            UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(
                    "YOUR_CLIENT_ID",
                    "YOUR_CLIENT_SECRET");
            // BasicScheme encodes the client id and secret as a Basic Authorization header, which
            // is how the client_credentials grant authenticates the client.
            BasicScheme scheme = new BasicScheme();
            Header authHeader = scheme.authenticate(credentials, httpPost);
            httpPost.addHeader(authHeader);
            // Form-encoded body that asks for a token lasting 7200 seconds, that is two hours, for
            // the given brand id.
            httpPost.setEntity(new StringEntity("access_token_ttl=7200&grant_type=client_credentials&brand_id="
                    + brand_id));
            DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(httpPost);
            int status = response.getStatusLine().getStatusCode();
            MktLog.i("[RC]CommonHttpRequest", "getAccessToken code=" + status
                    + "brandId=" + brand_id);
            if (status == 200) {
                HttpEntity httpEntity = response.getEntity();
                InputStream inputStream = httpEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                try {
                    String inputLine = "";
                    while ((inputLine = bufferedReader.readLine()) != null) {
                        strResponse.append(inputLine).append("\n");
                    }
                } finally {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                    }

                }
            } else if (status / 100 == 5) {
                CrittercismUtils.trackCommonHttpRequestServerError(status);
            }
        } catch (ClientProtocolException e) {
        } catch (Exception e) {
        }

        // Parsing runs even when nothing was read. With an empty buffer beginObject throws; the
        // exception is logged and the empty default token is returned.
        String accessToken = "";

        Reader reader = new StringReader(strResponse.toString());
        JsonReader jsonReader = new JsonReader(reader);

        try {
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String key = jsonReader.nextName();
                // Only access_token is kept. Every other field is consumed with skipValue so the
                // reader stays positioned at the next name.
                if (key.equals("access_token")) {
                    accessToken = jsonReader.nextString();
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();

        } catch (Exception e) {
            MktLog.e("[RC]CommonHttpRequest", "ex=" + e);
        }
        return accessToken;
    }

    private static String getClientInfo(String accessToken) {
        Context context = IxleVanApp.getContextRC();
        String url = RCMConfig.get_REST_URL(context) + "/restapi/v1.0/client-info";
        StringBuilder strResponse = new StringBuilder();
        try {
            HttpGet httpPost = new HttpGet(url);
            httpPost.addHeader("Accept", "application/json");
            httpPost.addHeader("Authorization", "Bearer " + accessToken);
            DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(httpPost);
            int status = response.getStatusLine().getStatusCode();
            MktLog.i("[RC]CommonHttpRequest", "getClientInfo code=" + status);
            if (status == 200) {
                HttpEntity httpEntity = response.getEntity();
                InputStream inputStream = httpEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                try {
                    String inputLine = "";
                    while ((inputLine = bufferedReader.readLine()) != null) {
                        strResponse.append(inputLine).append("\n");
                    }
                } finally {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                    }

                }
            } else if (status / 100 == 5) {
                CrittercismUtils.trackCommonHttpRequestServerError(status);
            }
        } catch (ClientProtocolException e) {
        } catch (Exception e) {
        }

        MktLog.d("[RC]CommonHttpRequest", "getClientInfo, response: " + strResponse.toString());
        String resetPasswordUrl = "";
        // Parsing is skipped when the request produced no body, which leaves the empty default
        // URL.
        if (!TextUtils.isEmpty(strResponse.toString())) {

            Reader reader = new StringReader(strResponse.toString());

            try {
                Gson gson = new Gson();
                ClientInfoResponse clientInfoResponse = gson.fromJson(reader,
                        ClientInfoResponse.class);

                // A missing level anywhere in this chain throws, and the catch below handles it.
                // If the failure happens before this assignment the result stays empty; if it
                // happens later, the raw URL is kept.
                resetPasswordUrl = clientInfoResponse.getProvisioning().getWebUris()
                        .getMobileWebResetPassword();

                ClientInfoService service = (ClientInfoService) ServiceFactory.getInstance()
                        .getService(ClientInfoService.class.getName());

                // The raw mobile reset-password URL goes through the client-info service, and the
                // service's result replaces it as the return value.
                resetPasswordUrl = service.getResetPasswordUrl(resetPasswordUrl);
            } catch (Exception e) {
                MktLog.e("[RC]CommonHttpRequest", "parser client info response", e);
            }
        }
        return resetPasswordUrl;
    }

    /**
     * Reads index 1 of brand_array_for_reset_password and parses it as an integer. A non-numeric
     * entry throws NumberFormatException to the caller.
     */
    public static int getBrandIdForResetPassword(Context context) {
        String[] arrBrand = context.getResources().getStringArray(R.array.brand_array_for_reset_password);
        return Integer.valueOf(arrBrand[1]);
    }
}
