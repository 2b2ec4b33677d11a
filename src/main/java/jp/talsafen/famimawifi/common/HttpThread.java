/*
 * Sends HTTP PUT requests through an Apache HttpClient that each instance creates once and reuses.
 * doPutRequest builds the request from an optional header map and a body, then passes it to
 * doRequest. doRequest registers the HTTPS scheme for https URLs, applies the timeouts from
 * FMConst, executes the request on the calling thread and returns the raw response. Network
 * failures are logged with the URI and rethrown to the caller.
 */
package jp.talsafen.famimawifi.common;

import android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.CoreConnectionPNames;

/**
 * HTTPクライアント通信クラス.<br>
 */
public class HttpThread {

    public static final String TAG = "HttpThread";

    private HttpClient httpClient = null;

    /**
     * Each instance gets its own DefaultHttpClient, whose parameters and scheme registry carry
     * over between all requests made through it.
     */
    protected HttpThread() {
        if (httpClient == null) {
            // クライアント作る
            httpClient = new DefaultHttpClient();
        }
    }

    /**
     * Headers are copied only when the map is non-null, and the entity is set as the PUT body
     * exactly as given.
     */
    protected HttpResponse doPutRequest(String uri,
            HashMap<String, String> headers,
            HttpEntity entity) throws ClientProtocolException, IOException, GeneralSecurityException {
        HttpUriRequest request = new HttpPut(uri);

        if (headers != null) {
            request.setHeaders(createHeader(
                    headers));
        }
        ((HttpPut) request).setEntity(entity);
        return this.doRequest(request, uri);
    }

    /**
     * Makes one BasicHeader per map entry. The array follows HashMap iteration order, not the
     * order in which entries were put.
     */
    private Header[] createHeader(HashMap<String, String> headers) {

        ArrayList<Header> arrayList = new ArrayList<Header>();
        for (String key : headers.keySet()) {
            arrayList.add(new BasicHeader(key, headers.get(key)));
        }
        return arrayList.toArray(new Header[arrayList.size()]);
    }

    /**
     * リクエストを実行し、レスポンスを返す.<br>
     *
     * @param request
     *            リクエスト
     * @return レスポンス
     * @throws IOException
     *             HTTP通信エラー
     */
    private HttpResponse doRequest(HttpUriRequest request,
            String uri) throws ClientProtocolException, IOException, GeneralSecurityException {

        String protocol;
        // new URL throws MalformedURLException, which is an IOException, for a string it cannot
        // parse, and it does so before any request is sent.
        protocol = new URL(uri).getProtocol();
        if ("https".equals(protocol)) {
            // Registers the https scheme again on every https request; registering under the same
            // name replaces the earlier entry.
            this.setHttps();
        }

        HttpResponse result;

        // 通信実行
        try {

            // The timeouts are written onto the client's shared params just before each execute,
            // so they also hold for later requests on this client.
            httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, FMConst.HTTP_CONN_SO_TIMEOUT);
            httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, FMConst.HTTP_CONN_TIMEOUT);
            result = httpClient.execute(request);
            Log.d(TAG, "StatusCode:" + result.getStatusLine().getStatusCode());
        } catch (IOException e) {
            // Logs the request URI, then rethrows, so the caller still receives the IOException.
            Log.e(TAG, "HTTPS請求失敗" + request.getURI(), e);
            throw e;
        }

        return result;

    }

    /**
     * HTTPSスキームを登録する
     *
     * @throws GeneralSecurityException
     * @throws IOException
     */
    private void setHttps() throws GeneralSecurityException, IOException {

        // Uses the library's default SSL socket factory for the https scheme on port 443.
        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", sf, 443));

    }

}
