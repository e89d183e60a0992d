/*
 * Keeps a process-wide map from a key to a wrapped RCMHttpClient. Each client has its own pooling
 * connection manager and the same fixed params, so callers using one key share connections and
 * client state. getClient is synchronized, so two threads never build two clients for the same
 * key. Entries are never removed from the map.
 */
package com.lorsatec.android.restapi;

import com.lorsatec.android.logging.utils.AppInfo;

import java.util.HashMap;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * One HTTP client per key (the mailbox id), made on first use and kept for the process: it keeps
 * the connections and the cookies of that mailbox.
 */
@SuppressWarnings("deprecation")
public class RestHttpClient {

    /**
     * 30 s to open a connection and 60 s of silence on an open socket before a read fails. Both
     * apply to every request of the client.
     */
    private static final int CONNECTION_TIMEOUT_MS = 30000;
    private static final int SOCKET_TIMEOUT_MS = 60000;

    /**
     * A plain HashMap, read and written only inside the synchronized getClient.
     */
    private static final HashMap<String, RestHttpClient> sClients = new HashMap<String, RestHttpClient>();

    private final HttpClient mHttpClient;

    private RestHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MS);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        // The server's client info tells from this whether the app's version needs an upgrade.
        HttpProtocolParams.setUserAgent(params, "IxleVan/" + AppInfo.getTrunctionVersionName());
        PoolingClientConnectionManager manager =
                new PoolingClientConnectionManager(SchemeRegistryFactory.createDefault());
        mHttpClient = new RCMHttpClient(manager, params);
    }

    public static synchronized RestHttpClient getClient(String key) {
        RestHttpClient client = sClients.get(key);
        if (client == null) {
            client = new RestHttpClient();
            sClients.put(key, client);
        }
        return client;
    }

    public HttpClient getHttpClient() {
        return mHttpClient;
    }
}
