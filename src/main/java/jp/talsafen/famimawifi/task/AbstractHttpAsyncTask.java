/*
 * Base for AsyncTasks that talk HTTP through one Apache HttpClient held by each task. Subclasses
 * call doGetRequest, doPostRequest or doPutRequest from doInBackground. Each of these builds a
 * request, turns the header map into Header objects and hands it to doRequest. doRequest registers
 * an https scheme when the URL uses https, applies the socket and connection timeouts and then
 * executes the request. GET and POST turn off automatic redirect handling, so the caller gets a
 * 3xx response with its location header. shutdownConnection closes the current client's connection
 * manager once a subclass has finished.
 */
package jp.talsafen.famimawifi.task;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.talsafen.famimawifi.common.FMConst;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

/**
 * HTTP処理タスク抽象クラス
 */
public abstract class  AbstractHttpAsyncTask<Params,Progress,Result>
                                                    extends AsyncTask<Params,Progress,Result>{

    /**
     * ログタグ
     */
    public static final String TAG = "AbstractHttpAsyncTask";

    /**
     * HttpClient
     */
    private HttpClient httpClient = new DefaultHttpClient();

    /**
     * Socketタイムアウト
     */
    private int socketTimeOut = 0;

    /**
     * Connectionタイムアウト
     */
    private int connectionTimeOut = 0;

    /**
     * Socketタイムアウトを設定する。<br>
     * @param socketTimeOut 指定時間
     */
    public void setSocketTimeOut(int socketTimeOut) {
        // Milliseconds. 0 means the FMConst default. The value is read when doRequest runs, so it
        // must be set before a request is made.
        this.socketTimeOut = socketTimeOut;
    }

    /**
     * Connectionタイムアウトを設定する。<br>
     * @param connectionTimeOut 指定時間
     */
    public void setConnectionTimeOut(int connectionTimeOut) {
        // Milliseconds. 0 means the FMConst default. Like the socket timeout, it is only applied
        // when doRequest runs.
        this.connectionTimeOut = connectionTimeOut;
    }

    /**
     * Intentionally empty. No setup runs on the UI thread before the background work.
     */
    @Override
    protected void onPreExecute() {
    }

    /**
     * ConnectionManager切断
     */
    protected void shutdownConnection(){
        // This guards against setHttpClient having stored null. The call shuts down whichever
        // client is current at that moment.
        if(httpClient!=null){
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * POSTリクエストを実行する。
     * @param requestUri リクエスト先URI
     * @param headers ヘッダ一覧
     * @param requestEntity リクエストデータ
     * @throws org.apache.http.client.ClientProtocolException クライアントエラー
     * @throws java.io.IOException 入出力操作例外
     * @throws java.security.GeneralSecurityException セキュリティ関連設定エラー
     * @return レスポンスデータ
     */
    protected org.apache.http.HttpResponse doPostRequest(String requestUri,
                              HashMap<String,String> headers, org.apache.http.HttpEntity requestEntity)
            throws ClientProtocolException,IOException,GeneralSecurityException{


        HttpPost request = new HttpPost(requestUri);
        // A null map sends no headers, and an empty map gives an empty header array.
        if(headers !=null){
            request.setHeaders(createHeader(headers));
        }
        HttpParams httpParameters = new BasicHttpParams();
        // With redirects off, a 302 comes back as it is, which lets FamimaLastCheckTask read its
        // location header.
        httpParameters.setParameter(ClientPNames.HANDLE_REDIRECTS, false);
        request.setParams(httpParameters);
        request.setEntity(requestEntity);
        return doRequest(request,requestUri);
    }

    /**
     * GETリクエストを実行する。
     * @param requestUri リクエスト先URI
     * @param headers ヘッダ一覧
     * @throws org.apache.http.client.ClientProtocolException クライアントエラー
     * @throws java.io.IOException 入出力操作例外
     * @throws java.security.GeneralSecurityException セキュリティ関連設定エラー
     * @return レスポンスデータ
     */
    protected org.apache.http.HttpResponse doGetRequest(String requestUri,
                              HashMap<String,String> headers)
            throws ClientProtocolException,IOException,GeneralSecurityException{
        HttpGet request = new HttpGet(requestUri);
        if(headers !=null) {
            request.setHeaders(createHeader(headers));
        }
        HttpParams httpParameters = new BasicHttpParams();
        // The GET also keeps 3xx responses, and GetAccessPointKeyTask reads the location header of
        // its GET response.
        httpParameters.setParameter(ClientPNames.HANDLE_REDIRECTS, false);
        request.setParams(httpParameters);
        return doRequest(request,requestUri);
    }

    /**
     * PUTリクエストを実行する。
     * @param requestUri リクエスト先URI
     * @param headers ヘッダ一覧
     * @param requestEntity リクエストデータ
     * @throws org.apache.http.client.ClientProtocolException クライアントエラー
     * @throws java.io.IOException 入出力操作例外
     * @throws java.security.GeneralSecurityException セキュリティ関連設定エラー
     * @return レスポンス
     */
    protected org.apache.http.HttpResponse doPutRequest(String requestUri,
                               HashMap<String,String> headers, HttpEntity requestEntity)
            throws ClientProtocolException,IOException,GeneralSecurityException{
        HttpPut request = new HttpPut(requestUri);
        if(headers !=null) {
            request.setHeaders(createHeader(headers));
        }
        // No params are set on the PUT, so it keeps the client's default redirect handling.
        request.setEntity(requestEntity);
        return doRequest(request,requestUri);
    }

    /**
     * HTTPリクエスト実行する
     * @param request uriRequest
     * @param requestUri リクエスト先
     * @throws org.apache.http.client.ClientProtocolException クライアントエラー
     * @throws java.io.IOException 入出力操作例外
     * @throws java.security.GeneralSecurityException セキュリティ関連設定エラー
     * @return レスポンスデータ
     */
    private org.apache.http.HttpResponse doRequest(org.apache.http.client.methods.HttpUriRequest request,
                          String requestUri)
            throws ClientProtocolException,IOException,GeneralSecurityException{

        // A malformed string throws MalformedURLException, which is an IOException, before any
        // request is sent.
        URL uri = new URL(requestUri);
        if("https".equals(uri.getProtocol())){
            // The scheme is registered on port 443 on the current client's registry each time an
            // https URL is requested.
            this.setHttps();
        }
        org.apache.http.HttpResponse response;
        try{
            // The timeouts are written into the client's own params, so they also apply to later
            // requests on this client. For example, after setSocketTimeOut(10000) SO_TIMEOUT is
            // 10000; if it was never set, HTTP_CONN_SO_TIMEOUT is used.
            if(socketTimeOut !=0){
                httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT,socketTimeOut);
            }else{
                httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT,FMConst.HTTP_CONN_SO_TIMEOUT);
            }
            if(connectionTimeOut !=0){
                httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,connectionTimeOut);
            }else{
                httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, FMConst.HTTP_CONN_TIMEOUT);
            }
            // A non-2xx status does not throw here, so callers must check the status code
            // themselves.
            response = httpClient.execute(request);
            Log.d(TAG, "StatusCode:"+ response.getStatusLine().getStatusCode());

        } catch(IOException e){
            // The URI is logged and the exception is rethrown, so the subclass's catch decides the
            // result. Runtime exceptions are not caught here.
            Log.e(TAG, "HTTPS請求失敗"+request.getURI(),e);
            throw e;
        }
        return response;

    }

    /**
     * HTTPSスキームを設定する。
     *  @throws java.security.GeneralSecurityException セキュリティ関連設定エラー
     *  @throws IOException 入出力例外
     */
    private void setHttps() throws GeneralSecurityException, IOException{

        // Uses the library's default SSL socket factory for the https scheme.
        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        httpClient.getConnectionManager().getSchemeRegistry().register(
                new Scheme("https", sf, 443));
    }

    /**
     * ヘッダを生成する。
     * @param headers ヘッダ情報
     * @return ヘッダー一覧
     */
    private org.apache.http.Header[] createHeader(HashMap<String,String> headers){
        ArrayList<org.apache.http.Header> headerList = new ArrayList<org.apache.http.Header>();
        // HashMap iteration order is not fixed, so header order may vary. Each key gives exactly
        // one header.
        for(String key:headers.keySet()){
            headerList.add(new BasicHeader(key,headers.get(key)));
        }
        org.apache.http.Header[] header = headerList.toArray(new Header[headerList.size()]);
        return header;
    }

    /**
     * HttpClientを取得する
     * @return HttpClient
     */
	public HttpClient getHttpClient() {
		// Returns the client that requests and shutdownConnection use.
		return httpClient;
	}

    /**
     *  HttpClientを設定する
     * @param httpClient HttpClient
     */
	public void setHttpClient(HttpClient httpClient) {
		// Replacing the client must happen before a request. Timeouts and the https scheme are
		// applied to whichever client is current.
		this.httpClient = httpClient;
	}

	@Override
	protected Result doInBackground(Params... params){
		// Default body that returns null. The shown subclasses override it.
		return null;
	}

}
