/*
 * On each network-change broadcast, runs three separate actions in order: BusinessUtil's network
 * and page check, a WifiPushAcceptor pass that may fetch Wi-Fi pushes, and an asynchronous upload
 * of error information.
 */
package jp.talsafen.famimawifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.talsafen.famimawifi.task.UploadErrorInfoTask;
import jp.talsafen.famimawifi.util.BusinessUtil;

/**
 * ネットワーク状態の変更を受信する。
 *
 */
public class NetWorkStatusBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // android网络连接状态发生变化事件
        BusinessUtil.checkNetWorkIsPageShow(context);

        // wifiプッシュの取得
        WifiPushAcceptor wPush = new WifiPushAcceptor();
        wPush.wifiPushAcceptorControl(context);

        // エラー情報をアップロード
        new UploadErrorInfoTask().execute(context);
    }

}
