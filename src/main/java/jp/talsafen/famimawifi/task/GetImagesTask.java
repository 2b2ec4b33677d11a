/*
 * Downloads one image as raw bytes with HttpURLConnection. doInBackground takes urls[0],
 * URL-encodes only its last path segment and GETs it with a 5000 ms read timeout. It copies the
 * stream into memory in 1024-byte chunks. Any failure gives null. onPostExecute passes the bytes
 * on when a listener was set through the constructor or setListener before the task runs.
 */
package jp.talsafen.famimawifi.task;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * @description:　URLによって、インターネットから画像を取得する。
 */
public class GetImagesTask extends AsyncTask<String,Integer,byte[]> {

    private OnImageAchievedListener listener;
    private String TAG = "GetImagesTask";
    /**
     * Leaves the listener null, so nothing is reported unless setListener is called.
     */
    public GetImagesTask(){

    }

    public GetImagesTask(OnImageAchievedListener listener){
        this.listener = listener;
    }

    public void setListener(OnImageAchievedListener listener) {
		this.listener = listener;
	}

	/**
     * 画像URLを利用して、画像を取得する
     * @param urls URLリスト
     * @return byteArray 画像ファイル
     */
	@Override
	protected byte[] doInBackground(String... urls) {
        Log.i(TAG,"URLにより、イメージを取得");
        byte[] byteArray = null;
        HttpURLConnection conn = null;
        try{
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Only the first URL is used. With no arguments the index throws, and the catch
            // returns null.
            String str = urls[0];
            String[] target = str.split("/");
            StringBuffer strBuffer = new StringBuffer();
            // Only the last path segment is URL-encoded, keeping escapes already there. For
            // example, ".../img/a b.png" becomes ".../img/a%20b.png" and "a%20b.png" stays.
            for(int i =0;i<target.length;i++){
                if(i==target.length-1){
                    target[i] = Uri.encode(target[i], "%");
                }
                strBuffer.append(target[i]);
                if(i!=target.length-1){
                    strBuffer.append("/");
                }
            }
            URL url = new URL(strBuffer.toString());
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // 5000 ms is the longest wait between reads. No connect timeout is set here.
            conn.setReadTimeout(5000);

            // HttpURLConnection throws for 4xx and 5xx statuses here, so those also return null.
            InputStream input = conn.getInputStream();
            int len ;

            while((len = input.read(buffer)) != -1){
                out.write(buffer, 0, len);
            }
            input.close();
            out.close();
            // Closing a ByteArrayOutputStream has no effect, so its bytes can still be read.
            byteArray = out.toByteArray();
        }catch (Exception e){
            byteArray = null;
        }finally{
            if(conn != null){
                // This runs on success and on failure, releasing the connection once it has been
                // opened.
                conn.disconnect();
            }
        }
        return byteArray;
	}

    /**
     * リクエスト処理の後処理
     * @param image image
     */
    @Override
    protected void onPostExecute(byte[] image){
    	// image is null after any failure.
    	if(listener != null){
    		listener.onImageAchieved(image);
    	}
    }
    
    public interface OnImageAchievedListener{
    	void onImageAchieved(byte[] image); 
    }
}
