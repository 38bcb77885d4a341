/*
 * Runs the device VPN tunnel through a sing-box core and, for URIs that VPNParserVlessMax
 * recognises, through a local VlessMaxSocks5Server started before the core. A tunnel starts from
 * onStartCommand or from a broadcast with action "vpn_service", whose integer "action" extra
 * selects restart, stop, status query, ping, traffic poll or route reload. Replies go out as
 * "vpn_app" broadcasts limited to VPNManager.ApplicationPackageName. isConnected, currentURI and
 * vlessMaxServer describe the running tunnel: they are set only after a successful start and
 * cleared by stopCore. Every restart path calls stopCore before startTunnel so two cores never
 * overlap.
 */
package org.vd.dragon.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.vd.dragon.R;
import org.vd.dragon.vpn.singbox.SingBoxRuntime;
import org.vd.dragon.vpn.vlessmax.VlessMaxSocks5Server;

public class XVPNService extends VpnService {
    private static final String TAG = "vApp";
    private BroadcastReceiver msgReceiver;
    private static final String FOREGROUND_CHANNEL_ID = "vcam_vpn_forground_id";
    private static final String FOREGROUND_CHANNEL_NAME = "vCam VPN 服务守护进程";
    private static final int FOREGROUND_NOTIFICATION_ID = 1000001;
    /**
     * Holds the URI of the running tunnel; it is empty while disconnected, so status broadcasts
     * sent after a stop carry an empty "uri".
     */
    private String currentURI = "";

    private boolean isConnected = false;
    /**
     * Non-null only while a VLESSMAX node is running; startTunnel assigns it after the server has
     * started, and stopVlessMax stops and clears it.
     */
    private VlessMaxSocks5Server vlessMaxServer;

    private boolean isGlobalMode = false;

    /**
     * Running totals add up the per-second rates reported at each traffic poll, not raw byte
     * counts.
     */
    private long totalDownload = 0;
    private long totalUpload = 0;
    /**
     * A value of -1 means no sample has been taken since the last tunnel start.
     */
    private long lastRxBytes = -1;
    private long lastTxBytes = -1;
    private long lastStatAt = 0;
    /**
     * A single daemon thread runs route reloads one at a time, in request order, off the
     * receiver's thread, and it does not keep the process alive.
     */
    private final ExecutorService routeReloadExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "app-route-reload");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * VpnService.Builder is an inner class, so it needs this service as its enclosing instance;
     * this hands other classes a fresh builder.
     */
    public Builder createVpnBuilder() {
        return new Builder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "XVPNService onCreate");
        VPNParser.setLogLevel("error");
        // Foreground status is requested at the start of onCreate, before any tunnel work.
        startForegroundNotification(getApplicationContext());
        // Lifts all StrictMode thread checks, so network or disk work started on the main thread,
        // as the receiver's handlers do, is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        this.msgReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                if(extras == null){
                    return;
                }
                // A missing "action" key reads as 0 and is therefore handled as a mode change.
                int action = extras.getInt("action");

                // Action 0 restarts the tunnel with a new URI and mode, and keeps the earlier
                // connected state so no fresh Connected status is sent.
                if(action == 0){
                    String uri = extras.getString("uri");
                    boolean isGlobal = extras.getBoolean("isGlobalMode");
                    changeMode(uri,isGlobal);
                }
                else if(action == 1){
                    stopVPN();
                }
                else if(action == 2){
                    // Action 2 asks for status; nothing is sent back while disconnected.
                    if(isConnected){
                        invokeCallback(Callback.K_Connected);
                    }
                } else if(action == 3){
                    int type = extras.getInt("type");
                    String[] uris = extras.getStringArray("uris");
                    if(uris == null){
                        return;
                    }

                    // Each ping result sends its own reply, so the caller gets one broadcast per
                    // URI, matched by "uri" and "type".
                    VPNManager.pingInTunnel(uris,type,XVPNService.this,(rtt, uri) -> {
                        Intent reply = new Intent();
                        reply.setAction("vpn_app").setPackage(VPNManager.ApplicationPackageName).putExtra("action",3)
                                .putExtra("uri", uri)
                                .putExtra("type",type)
                                .putExtra("rtt",rtt);
                        getApplicationContext().sendBroadcast(reply);
                    });
                } else if(action == 4){
                    // Example: the previous rx was 4,000, rx is now 10,000 and 2,000 ms have
                    // passed, so (6,000 × 1000) / 2,000 = 3,000 bytes/s. The first poll after a
                    // start reports 0 because the sample was reset.
                    long nowAt = SystemClock.elapsedRealtime();
                    long rx = TrafficStats.getUidRxBytes(android.os.Process.myUid());
                    long tx = TrafficStats.getUidTxBytes(android.os.Process.myUid());
                    long downLink = 0;
                    long upLink = 0;
                    // Traffic stats unsupported: report zero and keep the previous sample
                    if(rx != TrafficStats.UNSUPPORTED && tx != TrafficStats.UNSUPPORTED){
                        if (lastRxBytes != -1 && lastStatAt > 0){
                            // A delta of at least 1 ms avoids a division by zero, and clamping at
                            // 0 hides counters that went backwards.
                            long delta = Math.max(1L, nowAt - lastStatAt);
                            downLink = Math.max(0L, (rx - lastRxBytes) * 1000 / delta);
                            upLink = Math.max(0L, (tx - lastTxBytes) * 1000 / delta);
                        }
                        lastRxBytes = rx;
                        lastTxBytes = tx;
                        lastStatAt = nowAt;
                    }
                    // The caller's "hash" is echoed so it can match this reply to its request.
                    int hash = extras.getInt("hash");
                    totalDownload+=downLink;
                    totalUpload+=upLink;
                    Intent reply = new Intent();
                    reply.setAction("vpn_app").setPackage(VPNManager.ApplicationPackageName).putExtra("action",4)
                            .putExtra("hash", hash)
                            .putExtra("downloadlink", downLink)
                            .putExtra("uploadlink", upLink)
                            .putExtra("mdownloadlink", totalDownload)
                            .putExtra("muploadlink", totalUpload);
                    getApplicationContext().sendBroadcast(reply);
                } else if (action == 6){
                    // Action 6 captures state on the receiver thread before queuing, so the reload
                    // uses values as of the request even if a later restart changes them.
                    String uri = currentURI;
                    boolean global = isGlobalMode;
                    boolean wasConnected = isConnected;
                    routeReloadExecutor.execute(() -> reloadAppRoute(uri, global, wasConnected));
                }
            }
        };

        IntentFilter filter = new IntentFilter("vpn_service");
        // The receiver is registered on the Application context, so onDestroy must unregister it
        // there.
        if (Build.VERSION.SDK_INT >= 26) getApplication().registerReceiver(this.msgReceiver, filter, Context.RECEIVER_NOT_EXPORTED); else getApplication().registerReceiver(this.msgReceiver, filter);

        // A failed setup is only logged; the service keeps running and a later start reports the
        // failure itself.
        try {
            SingBoxRuntime.setup(this);
        } catch (Exception e) {
            Log.e(TAG, "sing-box setup failed", e);
        }
    }


    private void changeMode(String newURI, boolean isGlobal){
        // Read before stopCore clears it, so a successful restart after a live tunnel does not
        // broadcast Connected again.
        boolean wasConnected = this.isConnected;
        stopCore();
        startTunnel(newURI, isGlobal,wasConnected);
    }

    private void reloadAppRoute(String uri, boolean global, boolean wasConnected){
        // Result codes: 2 means nothing to reload (not connected or no URI), 1 means the reload
        // succeeded, and 0 means it failed.
        int result = 2;
        if (wasConnected && uri != null && !uri.isEmpty()) {
            boolean ok = SingBoxRuntime.reload(uri, global, VPNParserVlessMax.isUrl(uri), this);
            result = ok ? 1 : 0;
        }
        Intent intent = new Intent();
        intent.setAction("vpn_app").setPackage(VPNManager.ApplicationPackageName).putExtra("action",6).putExtra("code",result);
        getApplicationContext().sendBroadcast(intent);
    }

    private void invokeCallback(int status){
        Intent intent = new Intent();
        intent.setAction("vpn_app").setPackage(VPNManager.ApplicationPackageName).putExtra("action",0).putExtra("status",status).putExtra("uri",currentURI);
        getApplicationContext().sendBroadcast(intent);
    }
    /**
     * Exceptions from the sing-box stop are logged so that the local server and the connection
     * fields are still reset.
     */
    private void stopCore(){
        try {
            SingBoxRuntime.stop();
        }catch (Exception e){
            Log.i(TAG,"stop sing-box exception:"+e);
        }
        stopVlessMax();
        this.isConnected = false;
        this.currentURI = "";
    }

    /** 核心停止后回调，随之停止 VPN 服务。 */
    public void onCoreStopped(){
        Log.w(TAG, "sing-box core stopped");
        stopVPN();
    }

    /**
     * Order matters: the core is stopped before Disconnected is broadcast, and only then does the
     * service stop itself; any exception skips the remaining steps.
     */
    private void stopVPN(){
        Log.i(TAG,"stop vpn service start");
        try {
            stopCore();
            invokeCallback(Callback.K_Disconnected);
            stopSelf();
        }catch (Exception e){
            Log.i(TAG,"stop vpn exception:"+e);
        }
        Log.i(TAG,"stop vpn service done");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a sticky restart; the service stays up without a tunnel until a
        // new command arrives.
        if (intent == null) {
            return START_STICKY;
        }
        String uri = intent.getStringExtra("uri");
        boolean isGlobal = intent.getBooleanExtra("isGlobalMode",false);
        // Router and repatriate settings go into VPNParser's static fields before startTunnel
        // parses the URI.
        VPNParser.__router__ = intent.getStringExtra("router");
        VPNParser.__repatriate__ = intent.getBooleanExtra("repatriate", false);
        // Unlike changeMode, no earlier connected state is passed on, so a successful start here
        // always broadcasts Connected.
        if(this.isConnected){
            stopCore();
        }
        startTunnel(uri,isGlobal);
        return START_STICKY;
    }


    @Override
    public void onRevoke() {
        // Called when the VPN permission is taken away; the tunnel is torn down and Disconnected
        // is reported.
        this.stopVPN();
        super.onRevoke();
    }

    private void startTunnel(String uri,boolean global){
        startTunnel(uri,global,false);
    }

    /**
     * When wasConnected is true, a successful start sends no status-2 broadcast, so a mode change
     * is not reported as a fresh connection.
     */
    private void startTunnel(String uri,boolean global,boolean wasConnected){

        // The mode is stored even when the URI is then rejected below.
        this.isGlobalMode = global;
        VPNParser.setGlobalEnable(global);
        boolean isVlessMax = VPNParserVlessMax.isUrl(uri);
        Map<String,Object> node = VPNParser.parse(uri);
        // A URI is refused only when VPNParser, VPNParserVlessMax and VPNManager.canStartUri all
        // fail to accept it; the refusal is reported as Disconnected.
        if(node == null && !isVlessMax && !VPNManager.canStartUri(uri)){
            invokeCallback(Callback.K_Disconnected);
            return;
        }
        // Resetting the samples keeps the first traffic poll after a start from measuring across
        // two sessions.
        lastRxBytes = -1;
        lastTxBytes = -1;
        lastStatAt = 0;
        try {
            if (isVlessMax) {
                VlessMaxSocks5Server server = new VlessMaxSocks5Server(uri, this);
                server.start();
                vlessMaxServer = server;
            }
            SingBoxRuntime.start(uri, global, isVlessMax, this);
            // A core that returns without running is turned into an exception, so the catch block
            // does the cleanup.
            if (!SingBoxRuntime.isRunning()) {
                throw new IllegalStateException("sing-box TUN 未就绪");
            }
            this.isConnected = true;
            this.currentURI = uri;
            if (isVlessMax) {
                Log.i(TAG, "VLESSMAX service started: " + vlessMaxServer.redactedDescription());
            } else {
                // A URI that VPNParser could not parse is logged as "vless".
                Log.i(TAG, "sing-box started protocol=" + (node != null ? node.get("xx") : "vless"));
            }
            if(!wasConnected){
                invokeCallback(Callback.K_Connected);
            }
        } catch (Exception e) {
            Log.e(TAG, "startTunnel failed", e);
            // stopCore also stops a VLESSMAX server that started before the core failed;
            // Disconnected is sent even during a mode change.
            stopCore();
            invokeCallback(Callback.K_Disconnected);
        }
    }

    /**
     * Calling this with no server does nothing, so stopCore can run repeatedly.
     */
    private void stopVlessMax() {
        if (vlessMaxServer == null) {
            return;
        }
        vlessMaxServer.stop();
        vlessMaxServer = null;
    }

    @Override
    public void onDestroy() {
        stopCore();
        // Unregister errors are ignored, and the field is nulled so a second call skips this
        // block.
        if(this.msgReceiver!=null){
            try {
                getApplication().unregisterReceiver(this.msgReceiver);
            }catch (Exception e){

            }
            this.msgReceiver = null;
        }
        // No reload can be requested once the receiver is gone; queued ones still run.
        routeReloadExecutor.shutdown();
        super.onDestroy();
        Log.i(TAG,"XVPNService onDestroy");
    }

    private void startForegroundNotification(Context context){
        if(Build.VERSION.SDK_INT >= 26){
            NotificationManager notiManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(FOREGROUND_CHANNEL_ID,FOREGROUND_CHANNEL_NAME,NotificationManager.IMPORTANCE_DEFAULT);
            notiManager.createNotificationChannel(channel);
        }

        Notification notification = null;
        // Below API 26 a bare Notification is used; from API 26 on, where startForeground needs a
        // channel, a built notification on the channel made above opens the launcher activity
        // when tapped.
        if(Build.VERSION.SDK_INT < 26){
            notification = new Notification();
        }else{
            Intent nfIntent = new Intent();
            nfIntent.setPackage(getPackageName());
            nfIntent.setAction(Intent.ACTION_MAIN);
            nfIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent pendingIntent = PendingIntent.getActivity(this,0,nfIntent,PendingIntent.FLAG_IMMUTABLE);
            CharSequence appName = this.getApplicationInfo().loadLabel(getPackageManager());
            notification = new Notification.Builder(this,FOREGROUND_CHANNEL_ID)
                    .setContentTitle(getString(R.string.notification_running_title, String.valueOf(appName)))
                    .setContentText(getString(R.string.notification_running_warn, String.valueOf(appName)))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(false)
                    .setSmallIcon(R.drawable.ic_launcher_background)
                    .build();
        }

        try {
            // From API 34 the foreground service type must be given explicitly; a failure is only
            // logged, and the service carries on without foreground status.
            if(Build.VERSION.SDK_INT >= 34){
                startForeground(FOREGROUND_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            }else{
                startForeground(FOREGROUND_NOTIFICATION_ID,notification);
            }
        }catch (Exception e){
            Log.e(TAG,"startForeground failed",e);
        }
    }
}
