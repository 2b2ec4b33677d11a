package jp.talsafen.famimawifi.task;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

import jp.co.renriza.apcc4m.sdk.common.ConfigUtil;
import jp.co.renriza.apcc4m.sdk.common.UserRegUtil;
import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.common.FamiMaSQLiteDataBaseHelper;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;

/**
 * Posts stored error records one at a time, then clears the store if at least one post succeeded.
 */
public class UploadErrorInfoTask extends AbstractHttpAsyncTask<Object, Void, Void>{
	
	@Override
	protected Void doInBackground(Object... params) {
		Context context = (Context)params[0];
		//Get userId
		String userId = UserRegUtil.getUserID(context);
		// Without a user ID nothing is sent and nothing is deleted.
		if(TextUtils.isEmpty(userId)){
			return null;
		}
		boolean isSucess = false;
		//Post error informations to server one by one
		//Get url header
		HashMap<String, String> headers = new HashMap<String, String>();
		// The loop ends only when getErrorInfo returns "", reading indices 0, 1, 2 and so on.
		for(int i = 0; ;) {
			//Get error information
			String errorInfo = FamiMaSQLiteDataBaseHelper.newInstanceSQLHelper(context).getErrorInfo(i++);
			if("".equals(errorInfo)){
				//Delete all error informations when at least one was uploaded
				if(i > 1 && isSucess){
					FamiMaSQLiteDataBaseHelper.newInstanceSQLHelper(context).deleteErrorInfo();
				}
				return null;
			}
			try {
				//Set the parameter
				StringEntity strEntity = new StringEntity(errorInfo, "UTF-8");
				headers.put("X-APC-Auth-Token", (String)ConfigUtil.readConfigStrValue(context, "X-APC-Auth-Token"));
				headers.put("Content-type", "application/json");
				headers.put("X-APC-User-Id", userId);
				//Error log url
				String uri = (String)ConfigUtil.readConfigStrValue(context, "APCC4M_MFS_URL") + FMConst.ERROR_LOGS_URI;
				//Post information to server				
				HttpResponse response = doPostRequest(uri, headers, strEntity);
				int resultCode = response.getStatusLine().getStatusCode();
				// Only 201 Created marks a success. Other codes and exceptions leave the flag
				// unchanged.
				if(resultCode == HttpStatus.SC_CREATED){
					isSucess = true;
				}
			} catch (Exception e) {
				// A failed post does not stop the loop, and the next record is still tried.
				e.printStackTrace();
				//Post fail
			}
		}
	}

}
