// Plain stand-in for the api-client's Google Play services credential, in the older form that the
// app calls (usingOAuth2 with one scope); Google Play services can't be had here (see README,
// stubs/). It signs nothing: it points the Drive client's requests at LocalDriveServer, the small
// working replacement of the Drive server that serves a folder of this machine.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.io.IOException;

public class GoogleAccountCredential implements HttpRequestInitializer {
    static final String GOOGLE_APIS = "https://www.googleapis.com/";

    private final Context mContext;
    private final String mScope;
    private String mAccountName;

    private GoogleAccountCredential(Context context, String scope) {
        mContext = context;
        mScope = scope;
    }

    public static GoogleAccountCredential usingOAuth2(Context context, String scope) {
        return new GoogleAccountCredential(context, "oauth2:" + scope);
    }

    public String getScope() {
        return mScope;
    }

    public GoogleAccountCredential setSelectedAccountName(String accountName) {
        mAccountName = accountName;
        return this;
    }

    public String getSelectedAccountName() {
        return mAccountName;
    }

    public Intent newChooseAccountIntent() {
        return new Intent(mContext, GoogleAccountPickerActivity.class);
    }

    /** Sends each request that goes to Google's APIs to the local Drive replacement instead. */
    @Override
    public void initialize(HttpRequest request) {
        request.setInterceptor(new HttpExecuteInterceptor() {
            @Override
            public void intercept(HttpRequest r) throws IOException {
                // Unlike the real credential, this adds no Authorization header and sets no 401
                // handler; a URL under GOOGLE_APIS, such as its drive/v2/files path, just keeps
                // its path and query behind the local server's baseUrl().
                String url = r.getUrl().build();
                if (url.startsWith(GOOGLE_APIS)) {
                    r.setUrl(new GenericUrl(LocalDriveServer.baseUrl() + url.substring(GOOGLE_APIS.length())));
                }
            }
        });
    }
}
