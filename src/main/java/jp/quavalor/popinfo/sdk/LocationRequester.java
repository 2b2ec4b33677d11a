/*
 * Gets one location fix for a callback. It uses a recent cached fix when one qualifies; otherwise
 * it registers GPS and network listeners with a timeout. request starts the work, and the first
 * accepted fix or the timeout ends it through cancel, which GpsListener, NetworkListener and
 * TimeoutTask reach through package fields. A wake lock shared by all instances can keep the CPU
 * awake across the wait.
 */
package jp.quavalor.popinfo.sdk;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.PowerManager;

final class LocationRequester {
    /**
     * Static and shared by every instance under lock; it is created only when null, so one lock
     * serves all requesters.
     */
    private static PowerManager.WakeLock wakeLock;
    private static final Object lock = LocationRequester.class;
	LocationCallback callback;
	LocationManager locationManager;    
    private LocationListener gpsListener;
    LocationListener networkListener;
    private Context context;
    private int maxAgeMillis = 1000 * 60 * 2;   // 2分以内の情報
    private int timeoutMillis = 15 * 1000;    // 15秒
    Location lastLocation;
    
    /**
     * Network fixes with an accuracy radius above this are treated as coarse.
     */
    int accuracyLimit = 100;    // 100m
    private boolean useGps = true;
    private boolean useNetwork = true;
    private boolean oneShot = false;
    private Handler handler;
	private Runnable timeoutTask;

    private LocationRequester(final Context context, final LocationManager locationManager, final LocationCallback callback) {
        this.context = context;
    	this.locationManager = locationManager;
    	this.callback = callback;
    }
    
    static LocationRequester create(final Context context, final LocationCallback callback) {
        LocationManager manager = 
        		(LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Returns null when the platform has no location service, so callers must check the
        // result.
        if (manager == null) {
            return null;
        }
        return new LocationRequester(context, manager, callback);
    }
    
    // lock objectを使用し、排他をする。
    static void releaseWakeLock() {
    	synchronized (lock) {
            if(wakeLock != null && wakeLock.isHeld()) {
            	wakeLock.release();
            }
        }
    }

    final void acquireWakeLock() {
        synchronized(lock) {
            if(null==wakeLock) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationRequest");
                // Not reference counted, so one release frees it however many times it was
                // acquired.
                wakeLock.setReferenceCounted(false);
            }
        }
        // Acquired with a timeout of timeoutMillis plus 30 s, which is 45,000 ms by default, so it
        // releases itself even if releaseWakeLock is never reached.
        wakeLock.acquire(timeoutMillis + 30 * 1000);
        
    }
    
    final void setMaxAgeMillis(final int milli) {
    	this.maxAgeMillis = milli;
    }

    final void setUseGps(final boolean value) {
    	this.useGps = value;
    }

    final void setOneShot(final boolean value) {
    	this.oneShot = value;
    }

    // 返り値：位置情報を返した、または取得を開始した場合はtrue
    final boolean request() {
        // Cleared so that a coarse network fix left from an earlier request cannot be delivered by
        // this request's timeout.
        lastLocation = null;
    	
        boolean isGpsProvider = useGps && locationManager.getProvider(LocationManager.GPS_PROVIDER) != null &&
        		locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkProvider = useNetwork && 
        		locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null &&
        		locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        
        if (!isGpsProvider && !isNetworkProvider) {
            return false;
        }

        // キャッシュされたlocationを取得
        if(maxAgeMillis>0) {
            // Cached fixes are considered only when maxAgeMillis is positive; age is measured from
            // wall-clock time to the fix's time.
            long now = System.currentTimeMillis();
            if (isGpsProvider) {
                Location cached = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // A GPS fix must be younger than maxAgeMillis and no more than five minutes in the
                // future. With the default of 2 minutes, a fix stamped 90 s ago is used and one
                // stamped 3 minutes ago is not.
                if(cached != null 
                		&& (now - cached.getTime()) < maxAgeMillis
                		&& (now - cached.getTime()) > (-5 * 60 * 1000)) {
                    callback.onReceiveLocation(this, cached, true);
                    return true;
                }            	
            }
            
            if (isNetworkProvider) {
		        Location cached = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	            // Network fixes have no future-time bound, but they must meet the accuracy limit
	            // unless oneShot accepts any accuracy.
	            if(cached != null 
	            	&& (now - cached.getTime()) < maxAgeMillis
	            	&& (oneShot || cached.getAccuracy() <= accuracyLimit)) {
	                callback.onReceiveLocation(this, cached, true);
	                return true;
	            }
            }
        }

        // oneShot only looks at cached fixes: with none usable, it returns false without
        // registering listeners.
        if (oneShot) {
        	return false;
        }

        // Update Requestを開始
        if(isGpsProvider) {
            if (gpsListener == null) {
            	gpsListener = new GpsListener(this);
            }
            // Zero time and distance ask for every update; the listeners are created once and
            // reused on later requests.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, gpsListener);
        }
        if(isNetworkProvider) {
            if (networkListener == null) {
            	// Network fixes wait for better accuracy only while GPS is also running.
            	networkListener = new NetworkListener(this, isGpsProvider);
            }
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, networkListener);
        }
        if (handler == null) {
        	// Created on the first request with the calling thread's Looper, which that thread
        	// must have; the timeout runs on that thread.
        	handler = new Handler();
        	timeoutTask = new TimeoutTask(this);
        }
        // The timeout defaults to 15 s; cancel removes it when a fix arrives first.
        handler.postDelayed(timeoutTask, timeoutMillis);

        return true;
    }

    /**
     * Stops what request started and skips any listener or handler never created, so it may be
     * called more than once.
     */
    final void cancel() {
        if(gpsListener != null) {
        	locationManager.removeUpdates(gpsListener);
        }
        if(networkListener != null) {
        	locationManager.removeUpdates(networkListener);
        }
        if(handler != null) {
        	handler.removeCallbacks(timeoutTask);
        }
    }

}
