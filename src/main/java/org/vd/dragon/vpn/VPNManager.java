/*
 * Drives a tunnel that runs as XVPNService: it starts the service with an intent carrying the node
 * URI and options, and otherwise sends "vpn_service" broadcasts restricted to one package and
 * keyed by an integer action. Replies return as "vpn_app" broadcasts handled by the receiver that
 * setApplicationContext registers, so that call must come first; most other methods return false
 * or do nothing while applicationContext is null. The singleton caches the last known status and
 * URI, and these decide whether a command is sent at all. Pings either ask the running service or
 * probe hosts directly through native calls on a shared thread pool.
 */
package org.vd.dragon.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.vd.dragon.node.NodeLinkGate;
import org.vd.dragon.vpn.vlessmax.VlessMaxCredential;

public class VPNManager {
	private static final String TAG = "vApp";
	/**
	 * Every "vpn_service" broadcast is limited to this package, so only receivers in it get the
	 * commands.
	 */
	public static final String ApplicationPackageName = "com.vd.drag";
	public static final String ApplicationMainActivity = "org.vd.base.MainActivity";
	
	
	private Callback callback;
	/**
	 * Starts true; sent with each start and with each live URI or mode change.
	 */
	private boolean isGlobalMode = true;
	private static volatile VPNManager g_instance = null;
 	private String currentURI = "";
 	private Context applicationContext = null;
	/**
	 * Double-checked locking; uiHandler is set before the volatile write of g_instance, so any
	 * thread that sees the instance also sees a main-thread handler.
	 */
	public static VPNManager sharedManager() {
		if(g_instance == null) {
			synchronized (VPNManager.class) {
				if(g_instance == null) {
					VPNManager manager = new VPNManager();
					manager.uiHandler = new Handler(Looper.getMainLooper());
					g_instance = manager;
				}
			}
		}
		return g_instance;
	}
	
	/**
	 * Holds one of the Callback status codes and starts at K_IDLE.
	 */
	private int currentStatus = Callback.K_IDLE;
	/**
	 * Read only by startTunnel, so a change takes effect at the next start.
	 */
	private boolean __repatriate__ = false;
	public  void setLogDir(String logDir) {
		mLogDir = logDir;
	}
	public void setVPNConnectionStatusCallback(Callback callback) {
		this.callback = callback;
	}
	
	private Handler uiHandler;
	/**
	 * Only the first context is kept and later calls return at once, so the receiver is registered
	 * once; it is never unregistered here, so the context should live as long as the process.
	 */
	public void setApplicationContext(Context context) {
		if(applicationContext != null) {
			return;
		}
		
		applicationContext = context;
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle bundle = intent.getExtras();
				if(bundle == null) {
					return;
				}
				// Bundle.getInt returns 0 for a missing key, so a broadcast with extras but no
				// "action" is handled as a status update.
				int action = bundle.getInt("action");
				if(action == 0) {
					int status = bundle.getInt("status");
					String uri = bundle.getString("uri");
					// Overwrites the cached URI with whatever the service reports, null included
					// when the extra is absent.
					currentURI = uri;
					invokeCallback(status);
					Log.i(TAG, "currentStatus:"+currentStatus+" uri:"+VlessMaxCredential.redact(uri));
				} else if (action == 3) {
					int rtt = bundle.getInt("rtt");
					String uri = bundle.getString("uri");
					Callback callback =  VPNManager.sharedManager().callback;
					if(callback != null) {
						callback.onPingResponse(rtt, uri);
					}
				} else if (action == 4) {
					int hash = bundle.getInt("hash");
					long downloadLink = bundle.getLong("downloadlink");
					long uploadLink = bundle.getLong("uploadlink");
					long totalDownload = bundle.getLong("mdownloadlink");
					long totalUpload = bundle.getLong("muploadlink");
					// Any statistics reply clears every pending callback, so when two requests
					// overlap only the one whose hash matches is answered and the other is
					// dropped.
					VPNStatisticsCallback callback = mCallbacks.get(hash);
					if(callback != null) {
						callback.onStatisticsResponse(downloadLink, uploadLink, totalDownload, totalUpload);
					}
					mCallbacks.clear();
				} else if (action == 6) {
					int code = bundle.getInt("code");
					// Clears the pending callback before posting, so the timeout in reloadAppRoute
					// finds it gone and does not report a second result.
					AppRouteReloadCallback callback = appRouteReloadCallback;
					appRouteReloadCallback = null;
					if(callback != null) {
						uiHandler.post(() -> {
							callback.onResult(code);
						});
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter("vpn_app");
		// On API 26 and later the receiver is registered as not exported.
		if (Build.VERSION.SDK_INT >= 26) applicationContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED); else applicationContext.registerReceiver(receiver, filter);
		// Sent only after the receiver is registered, so a status reply cannot arrive unheard;
		// until one arrives currentStatus stays K_IDLE.
		getConnectionStatus();
		mCallbacks = new HashMap<>();
	}
	
	private String mLogDir = "";
 	
 	/**
 	 * Sent as the "router" extra only when non-null.
 	 */
 	private String __router__;
	/**
	 * Keyed by the callback's hashCode, so two callbacks with equal hash codes overwrite each
	 * other; it stays null until setApplicationContext runs.
	 */
	private HashMap<Integer, VPNStatisticsCallback> mCallbacks;
 	
	private void getConnectionStatus() {
		Intent intent = new Intent();
		intent.setAction("vpn_service").setPackage(ApplicationPackageName).putExtra("action", 2);
		applicationContext.sendBroadcast(intent);
	}
 	
	/**
	 * Returns false only without a context, otherwise true even when nothing is sent. The new mode
	 * reaches the service right away only while connecting or connected with a non-empty URI;
	 * otherwise it is just stored for the next startTunnel.
	 */
	public boolean setGlobalMode(boolean isGlobalMode) {
		if(applicationContext == null) {
			return false;
		}
		
		if(this.isGlobalMode == isGlobalMode) {
			return true;
		}
		this.isGlobalMode = isGlobalMode;
 		
		if(Utils.isEmpty(currentURI)) {
			return true;
		}
		
		if(this.currentStatus == Callback.K_Connected || this.currentStatus == Callback.K_Connecting) {
			Intent intent = new Intent();
			intent.setAction("vpn_service").setPackage(ApplicationPackageName).putExtra("action", 0).putExtra("uri", currentURI).putExtra("isGlobalMode", this.isGlobalMode);
			applicationContext.sendBroadcast(intent);
		}
		return true;
	}
	
	public String getCurrentURI() {
		return currentURI;
	}
	
	public void setCurrentURI(String uri) {
		currentURI = uri;
	}
	
	public int getCurrentStatus() {
		return this.currentStatus;
	}
	
	/**
	 * Records the status before notifying; the listener runs on the caller's thread, which for
	 * broadcasts is the main thread.
	 */
	private void invokeCallback(int status) {
		
		this.currentStatus = status;
		
		
		Callback callback = this.callback;
		if(callback != null) {
			callback.connectionStatusDidChange(status);
		}
	}
	
	public boolean startTunnel(String uri) {
		return startTunnel(uri, false);
	}
	
	
	
	/**
	 * Without interrupt, a tunnel already connecting or connected is left alone and true is
	 * returned, even for a different uri. With interrupt, an active tunnel or a cached URI
	 * triggers stopTunnel and then blocks the calling thread for 1200 ms, so the stop broadcast
	 * can take effect before the service is started again.
	 */
	public  boolean startTunnel(String uri, boolean interrupt) {
		if(applicationContext == null) {
			return false;
		}
		if(!canStartUri(uri)) {
			return false;
		}
		
		if(!interrupt) {
			if(this.currentStatus == Callback.K_Connected || this.currentStatus == Callback.K_Connecting) {
	 			return true;
			}
		}
		
		if(interrupt) {
			if(this.currentStatus == Callback.K_Connected || this.currentStatus == Callback.K_Connecting || !Utils.isEmpty(currentURI)) {
				
				stopTunnel();
 				try {
					Thread.sleep(1200);
				} catch (InterruptedException e) {
					// Restores the interrupt flag; the start still goes ahead.
					Thread.currentThread().interrupt();
				}
			}
			
			
		}
		
		Intent intent = new Intent(applicationContext, XVPNService.class);
		intent.putExtra("uri", uri);
 		intent.putExtra("timeout", mTimeout);
		intent.putExtra("repatriate", __repatriate__);
		intent.putExtra("isGlobalMode", isGlobalMode);
		intent.putExtra("flagsExtra", mFlagsExtra);
		intent.putExtra("logDir", mLogDir);
 		
 		if(__router__ != null) {
 			intent.putExtra("router", __router__);
 		}
 		
		// Listeners see K_Connecting before the service is asked to start, and currentURI is
		// updated only afterwards.
		invokeCallback(Callback.K_Connecting);
		// From API 26 a background app must use startForegroundService, and the service then has
		// to call startForeground.
		if (Build.VERSION.SDK_INT > 25) {
			applicationContext.startForegroundService(intent);
		} else {
			applicationContext.startService(intent);
		}
		currentURI = uri;
		return true;
	}
	
	private  String mFlagsExtra = "";
	public  void SetVlessEncoding(String flags) {
		mFlagsExtra = flags;
	}
	
	public void setRepatriate(boolean value) {
		__repatriate__ = value;
	}
	
	/**
	 * Sets K_Disconnected directly without calling the listener; later status broadcasts from the
	 * service can still change it.
	 */
	public boolean stopTunnel() {
		if(applicationContext == null) {
			return false;
		}
		
		Intent intent = new Intent();
		intent.setAction("vpn_service").setPackage(ApplicationPackageName).putExtra("action", 1);
		applicationContext.sendBroadcast(intent);
		this.currentStatus = Callback.K_Disconnected;
		return true;
	}
	
	/**
	 * Does nothing unless connected; the callback runs only when a reply with its hash arrives,
	 * and nothing times it out.
	 */
	public void getStatistics(VPNStatisticsCallback callback) {
		if(this.currentStatus != Callback.K_Connected) {
			return;
		}
		mCallbacks.put(callback.hashCode(), callback);
		Intent intent = new Intent();
		intent.setAction("vpn_service").setPackage(ApplicationPackageName).putExtra("action", 4).putExtra("hash", callback.hashCode());
		applicationContext.sendBroadcast(intent);
	}
	
	
	private AppRouteReloadCallback appRouteReloadCallback;
	
	/**
	 * Without a context the result 0 is posted at once. Otherwise a second call made before a
	 * reply replaces the pending callback, and the first call's 10-second timeout then finds a
	 * different callback and never reports.
	 */
	public void reloadAppRoute(AppRouteReloadCallback callback) {
		if(applicationContext == null) {
			uiHandler.post(() -> {
				callback.onResult(0);
			});
		} else {
			 appRouteReloadCallback = callback;
			 Intent intent = new Intent();
			 intent.setAction("vpn_service").setPackage(ApplicationPackageName).putExtra("action", 6);
			 applicationContext.sendBroadcast(intent);
			 uiHandler.postDelayed(() -> {
					if(appRouteReloadCallback == callback) {
						appRouteReloadCallback = null;
						callback.onResult(0);
					}
			 },10000);
		}
	}
	
	/**
	 * Connected or connecting: the new URI goes to the service as action 0. Otherwise an
	 * interrupting start runs, and because currentURI was already set to uri it always sees a
	 * non-empty URI, so it always calls stopTunnel and sleeps 1200 ms first.
	 */
	public boolean changeURL(String uri) {
		if(applicationContext == null) {
			return false;
		}
		
		if(Utils.isEmpty(uri)) {
			return false;
		}
		
		if(!canStartUri(uri)) {
			return false;
		}
		
		currentURI = uri;

		if(this.currentStatus == Callback.K_Connected || this.currentStatus == Callback.K_Connecting) {
			Intent intent = new Intent();
			intent.setAction("vpn_service").setPackage(ApplicationPackageName).putExtra("action", 0).putExtra("uri", currentURI).putExtra("isGlobalMode", isGlobalMode);
			applicationContext.sendBroadcast(intent);
			return true;
		} else {
			return startTunnel(uri, true);
		}
	}
	
	/**
	 * A URI passes if VPNParserVlessMax accepts it; otherwise NodeLinkGate decides.
	 */
	static boolean canStartUri(String uri) {
		if(Utils.isEmpty(uri)) {
			return false;
		}
		if(VPNParserVlessMax.isUrl(uri)) {
			return true;
		}
		return NodeLinkGate.canUseUrl(uri);
	}
	
	public void setRouterConfiguration(String pathList) {
		__router__ = pathList;
	}
	
	/**
	 * Starts at -1 and goes with each start; a change is pushed live as action 5 only while
	 * connected.
	 */
	private long mTimeout = -1;
	public  void setTimeout(long timeout) {
		mTimeout = timeout;
		if(currentStatus != Callback.K_Connected) {
			return;
		}
		Intent intent = new Intent();
		intent.setAction("vpn_service").setPackage(ApplicationPackageName).putExtra("action", 5).putExtra("timeout", timeout);
		applicationContext.sendBroadcast(intent);
	}
	
	private static volatile ExecutorService mExecutorService;
	private static void performOnThread(final Runnable runnable) {
		initExecutorService();
		mExecutorService.execute(runnable);
	}
	/**
	 * Locks on NetworkManager.class. With 4 processors baseCount is 8, giving 16 core threads, 32
	 * at most and 128 queued tasks; threads above core exit after 30 idle seconds, and
	 * DiscardPolicy silently drops tasks once all are full, so those pings never report.
	 */
	private static void initExecutorService() {
		if (mExecutorService == null) {
			synchronized (NetworkManager.class) {
				if (mExecutorService == null) {
	                int baseCount = Runtime.getRuntime().availableProcessors() * 2;
	                int corePoolSize = baseCount * 2;
	                int maximumPoolSize = baseCount * 4;
	                int queueCapacity = 128;
	                mExecutorService = new ThreadPoolExecutor(
	                        corePoolSize,
	                        maximumPoolSize,
	                        30L, TimeUnit.SECONDS,
	                        new ArrayBlockingQueue<>(queueCapacity),
	                        Executors.defaultThreadFactory(),
	                        new ThreadPoolExecutor.DiscardPolicy()
	                );
	            }
			}
		}
	}
 
	
	/**
	 * While connected the service does the pinging and replies arrive as action 3 broadcasts;
	 * otherwise each URI is probed here and its result is posted to the main thread.
	 */
	public static  void ping(List<String> uris, int type) {
		if(VPNManager.sharedManager().currentStatus == Callback.K_Connected) {
			Intent intent = new Intent();
			// Copies the list into an array for the String[] intent extra.
			String[] arr = new String[uris.size()];
			for (int idx = 0; idx < uris.size(); idx++) {
				arr[idx] = uris.get(idx);
			}
			intent.setAction("vpn_service").setPackage(ApplicationPackageName).putExtra("action", 3).putExtra("uris", arr).putExtra("type", type);
			VPNManager.sharedManager().applicationContext.sendBroadcast(intent);
			return;
		}
		
		
		for (String uri : uris) {
			Map<String, Object> config = VPNParser.parse(uri);
			if (config == null) {
				performOnThread(()-> {
					VPNManager.sharedManager().uiHandler.post(() -> {
						Callback callbackTmp =   VPNManager.sharedManager().callback;
						if (callbackTmp != null) {
							callbackTmp.onPingResponse(-1, uri);
						}
					});
				});
			} else {
				String host = (String) config.get("address");
				// The parsed config must hold an Integer port; otherwise the cast or unboxing
				// throws on the calling thread before any task is queued for that URI.
				int port = (Integer) config.get("port");
				performOnThread(() -> {
					int rtt = -1;
					try {
						int fd = N_Socket(host, port);
						// Only a descriptor above zero is used; a failed socket, a native error or
						// an unparseable reply leaves rtt at -1.
						if (fd > 0) {
							String reply = N_Ping(host, port, fd);
							rtt = Integer.parseInt(reply);
						}
					} catch (Throwable ignored) {
						Log.w(TAG, "ping failed", ignored);
					}
					
					final int result = rtt;
					VPNManager.sharedManager().uiHandler.post(() -> {
						// Reads the listener when the result is delivered, so it goes to whichever
						// listener is set at that time.
						Callback callbackTmp =   VPNManager.sharedManager().callback;
						if (callbackTmp != null) {
							callbackTmp.onPingResponse(result, uri);
						}
					});
				});
			}
		}
	}
	
	
	/**
	 * The callback is called with no null check, so it must be non-null. Unparseable URIs report
	 * -1 without using the thread pool.
	 */
	public static void pingInTunnel(String[] uris, int type, XVPNService service, VPNCallback callback) {
		for (String uri : uris) {
			Map<String, Object> config = VPNParser.parse(uri);
			if (config == null) {
				VPNManager.sharedManager().uiHandler.post(() -> {
					callback.onPingResponse(-1, uri);
				});
			} else {
				String host = (String) config.get("address");
				int port = (Integer) config.get("port");
				performOnThread(() -> {
					int rtt = -1;
					try {
						int fd = N_Socket(host, port);
						Log.i(TAG, "socket:" + fd);
						if (fd > 0) {
							// Excludes the probe socket from the VPN, so it reaches the node
							// directly instead of going through the tunnel.
							service.protect(fd);
							String reply = N_Ping(host, port, fd);
							rtt = Integer.parseInt(reply);
						}
					} catch (Throwable ignored) {
						Log.w(TAG, "pingInTunnel failed", ignored);
					}
					
					Log.i(TAG, "rtt:" + rtt);
					final int result = rtt;
					VPNManager.sharedManager().uiHandler.post(() -> {
						callback.onPingResponse(result, uri);
					});
				});
			}
		}
	}
	
	private static native void N_Setup();
	/**
	 * Both ping paths treat only a return value above zero as a usable socket descriptor.
	 */
	private static native int N_Socket(String addr, int port);
	/**
	 * Callers parse the returned text with Integer.parseInt as the round-trip time.
	 */
	private static native String N_Ping(String addr, int port, int fd);
	
	
	/**
	 * Also receives 0 when there is no context or no reply comes within 10 seconds.
	 */
	public interface AppRouteReloadCallback {
		public void onResult(int code);
	}
	
	
	/**
	 * Receives the four long values read from the statistics broadcast, in the order download,
	 * upload, total download, total upload.
	 */
	public interface VPNStatisticsCallback {
		public void onStatisticsResponse(long downloadLink, long uploadLink, long totalDownload, long totalUpload);
	}
	
	/**
	 * Per-call listener for pingInTunnel; -1 marks a failed or unparseable URI.
	 */
	public interface VPNCallback {
		public void onPingResponse(int ms, String uri);
	}
	
}
