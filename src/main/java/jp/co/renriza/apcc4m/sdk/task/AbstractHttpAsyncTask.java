/*
 * Base for the SDK's HTTP tasks, holding one HttpClient that onPreExecute creates on first use
 * unless setHttpClient supplied one. Subclasses build a request through doGetRequest,
 * doPostRequest, doPutRequest or doDeleteRequest, each of which copies the header map onto the
 * request and passes it to doRequest. doRequest registers an https scheme when the URL needs it,
 * applies the timeouts, executes and returns the raw response. Subclasses call shutdownConnection
 * when finished, which closes the client's connection manager.
 */
package jp.co.renriza.apcc4m.sdk.task;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.renriza.apcc4m.sdk.common.ConfigConst;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.CoreConnectionPNames;

/**
 * 非同期タスクの基底クラス
 */
public abstract class AbstractHttpAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {

	/**
	 * Used by every request of this task; doRequest reads it directly, so it has to be set by
	 * onPreExecute (run through execute) or by setHttpClient before any request method is called.
	 */
	private HttpClient httpClient = null;

	@Override
	protected Result doInBackground(Params... params) {
		// Subclasses replace this; the base body does no work and yields null.
		return null;
	}

	@Override
	protected void onPreExecute() {
		// The null check keeps a client injected through setHttpClient; a subclass overriding
		// onPreExecute must call this to get the default client.
		if (httpClient == null) {
			httpClient = new DefaultHttpClient();
		}
	}

	/**
	 * HttpCilentをShutdownする。
	 */
	protected void shutdownConnection() {
		if (httpClient != null) {
			// Nothing happens when no client was ever set.
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * POST通信実行
	 * @param url String URL
	 * @param headers HEADER情報HashMap
	 * @param entity HttpEntity
	 * @return HTTP response情報
	 */
	protected HttpResponse doPostRequest(String url,
			HashMap<String, String> headers, HttpEntity entity)
			throws ClientProtocolException, IOException, GeneralSecurityException {
		HttpPost request = new HttpPost(url);

		if (headers != null) {
			// A null header map or null entity simply leaves the request without them.
			request.setHeaders(this.createHeader(headers));
		}

		if (entity != null) {
			request.setEntity(entity);
		}

		return this.doRequest(request, url);
	}

	/**
	 * GET通信実行
	 * @param url String URL
	 * @param headers HEADER情報HashMap
	 * @return HTTP response情報
	 */
	protected HttpResponse doGetRequest(String url,
			HashMap<String, String> headers) throws ClientProtocolException,
			IOException, GeneralSecurityException {
		HttpGet request = new HttpGet(url);

		if (headers != null) {
			request.setHeaders(this.createHeader(headers));
		}

		return this.doRequest(request, url);
	}

	/**
	 * PUT通信実行
	 * @param url String URL
	 * @param headers HEADER情報HashMap
	 * @param entity HttpEntity
	 * @return HTTP response情報
	 */
	protected HttpResponse doPutRequest(String url,
			HashMap<String, String> headers, HttpEntity entity)
			throws ClientProtocolException, IOException, GeneralSecurityException {
		HttpPut request = new HttpPut(url);

		if (headers != null) {
			request.setHeaders(this.createHeader(headers));
		}

		if (entity != null) {
			request.setEntity(entity);
		}

		return this.doRequest(request, url);
	}

	/**
	 * DELETE通信実行
	 * @param url String URL
	 * @param headers HEADER情報HashMap
	 * @return HTTP response情報
	 */
	protected HttpResponse doDeleteRequest(String url,
			HashMap<String, String> headers) throws ClientProtocolException,
			IOException, GeneralSecurityException {
		HttpDelete request = new HttpDelete(url);

		if (headers != null) {
			request.setHeaders(this.createHeader(headers));
		}

		return this.doRequest(request, url);
	}

	/**
	 * HttpClient execute実施
	 * <br>HTTPSでの通信の場合、HTTPSの設定を実施
	 * @param request HttpUriRequest
	 * @param url String URL
	 * @return HTTP response情報
	 */
	private HttpResponse doRequest(HttpUriRequest request, String url)
			throws ClientProtocolException, IOException, GeneralSecurityException {
		HttpResponse response;
		// URL parsing happens before the try, so a malformed URL throws MalformedURLException, an
		// IOException, without the failure log below.
		URL uri = new URL(url);

		// HTTPSの場合にはHTTPSの設定を行う
		if ("https".equals(uri.getProtocol())) {
			Log.d(ConfigConst.APCC_SDK_TAG, "Using https");
			// The https scheme is registered again on every https request, using the client's own
			// scheme registry.
			setHttps();
		}

		try {
			//ソケット読み込みと接続のタイムアウトはそれぞれ50秒
			httpClient.getParams().setIntParameter(
					CoreConnectionPNames.SO_TIMEOUT, ConfigConst.HTTP_CONN_SO_TIMEOUT);
			// Both timeouts are written to the client parameters on every request, so they also
			// apply to an injected client.
			httpClient.getParams().setIntParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, ConfigConst.HTTP_CONN_TIMEOUT);
			response = httpClient.execute(request);
			Log.d(ConfigConst.APCC_SDK_TAG, "StatusCode:"
					+ response.getStatusLine().getStatusCode());
		} catch (IOException e) {
			Log.e(ConfigConst.APCC_SDK_TAG, "Failed to HttpRequest:"
					+ request.getURI(), e);
			// The failure is logged with the request URI and rethrown, leaving its handling to the
			// calling task.
			throw e;
		}

		return response;
	}

	/**
	 * httpsのための設定をする。
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	private void setHttps() throws GeneralSecurityException, IOException {
		// The library's default SSL socket factory is bound to the configured default https port.
		SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

		httpClient.getConnectionManager().getSchemeRegistry()
				.register(new Scheme("https", sf, ConfigConst.HTTPS_DEFAULT_PORT));
	}

	/**
	 * 引数のHashMapからHTTPのヘッダを作成
	 * @param headers ヘッダ
	 * @return ヘッダ配列
	 */
	private Header[] createHeader(HashMap<String, String> headers) {
		List<Header> l = new ArrayList<Header>();

		for (String key : headers.keySet()) {
			// Each key yields one header, in the HashMap's iteration order, which is unspecified.
			l.add(new BasicHeader(key, headers.get(key)));
		}

		return l.toArray(new Header[l.size()]);
	}
	
	/**
	 * HTTPクライアントを返却する。<br>
	 * @return HTTPクライアント
	 */
	public HttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * HTTPクライアントを設定する。<br>
	 * @param httpClient HTTPクライアント
	 */
	public void setHttpClient(HttpClient httpClient) {
		// To replace the default client this has to be called before execute, since onPreExecute
		// only creates one when none is set.
		this.httpClient = httpClient;
	}
	
}
