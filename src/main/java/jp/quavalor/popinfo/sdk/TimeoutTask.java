/*
 * Runs when the location timeout fires: it stops updates, then delivers the held coarse network
 * fix as final, or reports a timeout if no fix arrived.
 */
package jp.quavalor.popinfo.sdk;

final class TimeoutTask implements Runnable {
	final LocationRequester requester;
	
	TimeoutTask(final LocationRequester requester) {
		this.requester = requester;
	}

	@Override
	public final void run() {
        requester.cancel();
        if (requester.lastLocation != null) {
        	// retryIfInaccurateのための位置情報が得られていたら続行する
            requester.callback.onReceiveLocation(requester, requester.lastLocation, true);
        } else {
            requester.callback.onTimeout(requester);
        }
	}
}
