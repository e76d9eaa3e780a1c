/*
 * Runs the VPN as a foreground service. A start intent registers the service as a state listener,
 * posts the status notification and launches a VPNThreadManager on its own thread. When that
 * manager reports a SOCKS address, establish builds the tun interface with its routes and DNS
 * servers and hands the descriptor to a VPNTunnelManager, which starts pdnsd and tun2socks. The
 * current connection and the thread still connecting are held in atomic references, and replacing
 * either one interrupts or stops the old one; stop, failure and destroy all tear down this way.
 * Stop and restart arrive as in-app broadcasts from the notification buttons or other app code.
 */
package com.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Pair;

import androidx.core.content.ContextCompat;

import com.config.helper.ConfigHelper;
import com.config.models.Config;
import com.pridevik.ConnectionStatus;
import com.pridevik.VPNMode;
import com.pridevik.VpnStatus;
import com.pridevik.receiver.AppActions;
import com.service.manager.VPNThreadManager;
import com.service.manager.VPNTunnelManager;
import com.service.manager.tunnel.TunnelUtils;
import com.service.manager.tunnel.vpn.CIDRIP;
import com.service.manager.tunnel.vpn.NetworkSpace;
import com.service.manager.tunnel.vpn.VpnUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class VPNService extends VpnService
        implements VpnStatus.StateListener {

    /**
     * Ids of the three channels made in createNotificationChannels; onStartCommand posts on the
     * status channel, and updateState reuses whichever channel was last used.
     */
    public static final String NOTIFICATION_CHANNEL_BG_ID = "openvpn_bg";
    public static final String NOTIFICATION_CHANNEL_NEW_STATUS_ID = "openvpn_new_stat";
    public static final String NOTIFICATION_CHANNEL_USER_REQ_ID = "openvpn_user_req";
    /**
     * Action that onStartCommand requires before it starts anything; VpnManager.start sets it on
     * its intent.
     */
    public static String VPN_SERVICE_START = "com.service.VPN_SERVICE_START";

    /**
     * IPv4 and IPv6 route sets that establish fills and then turns into tun routes.
     */
    private final NetworkSpace routes = new NetworkSpace();
    private final NetworkSpace routes6 = new NetworkSpace();

    private ConnectivityManager connMgr;

    private VPNTunnelManager vpnTunnelManager;

    /**
     * Built on the first showNotification call and reused afterwards, so the title and the two
     * action buttons are set only once per service instance.
     */
    private Notification.Builder mNotifyBuilder = null;
    private NotificationManager mNotificationManager;
    /**
     * Channel of the last posted notification; it is null until the first post, and updateState
     * does nothing while it is null.
     */
    private String lastChannel;
    private ReceiveMessageHandler messageHandler;

    /**
     * Set by the first establish call; every later call sees true and returns at once.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Thread still working towards a connection; it is cleared once the manager reports its SOCKS
     * address, so later teardown reaches that thread only through the connection.
     */
    private final AtomicReference<Thread> connectingThread = new AtomicReference<>();
    private final AtomicReference<Connection> connection = new AtomicReference<>();

    /**
     * first is the thread running the manager; second is the VPNThreadManager itself.
     */
    private static class Connection extends Pair<Thread, VPNThreadManager> {
        public Connection(Thread thread, VPNThreadManager vpnThreadManager) {
            super(thread, vpnThreadManager);
        }
    }

    /**
     * Handles the stop and restart keys sent with the service action, from the notification
     * buttons or from VpnManager.stop.
     */
    public class ReceiveMessageHandler extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;

            int key = intent.getIntExtra("key", 0);
            Connection connection = VPNService.this.connection.get();
            if (key == AppActions.MSG_STATE_STOP)
                stopTunnel();

            // A restart needs a live connection. processReconnect runs on a new thread so that
            // onReceive, which runs on the main thread here, returns at once.
            if (key == AppActions.MSG_STATE_RESTART && connection != null) {
                new Thread(() -> connection.second.processReconnect()).start();
            }
        }
    }

    /**
     * Channels exist only from Android O, so older versions return early. Importance rises from
     * minimum for the background channel, through low for status, to high for user requests.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_BG_ID,
                getString(R.string.channel_name_background),
                NotificationManager.IMPORTANCE_MIN);
        channel.setDescription(getString(R.string.channel_description_background));
        channel.enableLights(false);
        channel.setLightColor(Color.DKGRAY);
        mNotificationManager.createNotificationChannel(channel);

        channel = new NotificationChannel(NOTIFICATION_CHANNEL_NEW_STATUS_ID,
                getString(R.string.channel_name_status),
                NotificationManager.IMPORTANCE_LOW);

        channel.setDescription(getString(R.string.channel_description_status));
        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);
        mNotificationManager.createNotificationChannel(channel);


        channel = new NotificationChannel(NOTIFICATION_CHANNEL_USER_REQ_ID,
                getString(R.string.channel_name_userreq),
                NotificationManager.IMPORTANCE_HIGH);

        channel.setDescription(getString(R.string.channel_description_userreq));
        channel.enableVibration(true);
        channel.setLightColor(Color.CYAN);
        mNotificationManager.createNotificationChannel(channel);

    }

    /**
     * Both buttons broadcast the service action within this package, carrying the restart or stop
     * key that ReceiveMessageHandler reads. The two intents differ only in their extras, which
     * PendingIntent matching ignores, so the distinct request codes 0 and 1 stop
     * FLAG_CANCEL_CURRENT on the second from cancelling the first.
     */
    private void addVpnActionsToNotification(Notification.Builder builder) {
        /* Restart button intent */
        Intent restartIntent = new Intent(AppActions.BROADCAST_ACTION_SERVICE);
        restartIntent.setPackage(getPackageName());
        restartIntent.putExtra("key", AppActions.MSG_STATE_RESTART);

        // FLAG_IMMUTABLE exists only from Android M, so older versions get FLAG_CANCEL_CURRENT
        // alone.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE
                | PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_CANCEL_CURRENT;

        PendingIntent restartPendingIntent = PendingIntent.getBroadcast(this, 0, restartIntent, flag);
        builder.addAction(R.drawable.ic_autorenew, getString(R.string.reconnect), restartPendingIntent);

        /* Stop button intent */
        Intent stopIntent = new Intent(AppActions.BROADCAST_ACTION_SERVICE);
        stopIntent.setPackage(getPackageName());
        stopIntent.putExtra("key", AppActions.MSG_STATE_STOP);

        flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE
                | PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_CANCEL_CURRENT;


        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 1, stopIntent, flag);
        builder.addAction(R.drawable.ic_stop, getString(R.string.stop), stopPendingIntent);
    }

    /**
     * Calls setPriority and setUsesChronometer through reflection. A priority of 0 skips both, and
     * a reflective failure is logged rather than thrown; showNotification always passes 1.
     */
    private void jbNotificationExtras(int priority,
                                      Notification.Builder nbuilder) {
        if (priority != 0) {
            try {
                Method setpriority = nbuilder.getClass().getMethod("setPriority", int.class);
                setpriority.invoke(nbuilder, priority);

                Method setUsesChronometer = nbuilder.getClass().getMethod("setUsesChronometer", boolean.class);
                setUsesChronometer.invoke(nbuilder, true);


            } catch (NoSuchMethodException | IllegalArgumentException |
                     InvocationTargetException | IllegalAccessException e) {
                VpnStatus.logException(e);
            }

        }
    }

    private void lpNotificationExtras(Notification.Builder nbuilder, String category) {
        nbuilder.setCategory(category);
        nbuilder.setLocalOnly(true);
    }

    /**
     * Only LEVEL_CONNECTED gets the cloud-on icon; every other level shows cloud-off.
     */
    private int getIconByConnectionStatus(ConnectionStatus level) {
        switch (level) {
            case LEVEL_CONNECTED:
                return R.drawable.ic_cloud_on;
            default:
                return R.drawable.ic_cloud_off;
        }
    }

    /**
     * Posts or updates the single ongoing notification under id 255 and makes the service
     * foreground with it. Icon, text, tap action and channel are refreshed on every call, and a
     * when of 0 keeps the builder's earlier timestamp.
     */
    private void showNotification(final String msg, String channel, long when, ConnectionStatus status, Intent intent) {
        int priority = 1;

        int icon = getIconByConnectionStatus(status);

        if (mNotifyBuilder == null) {
            // The title is taken from the default config's name, and only when the builder is
            // first built.
            mNotifyBuilder = new Notification.Builder(this)

                    .setContentTitle(ConfigHelper.getConfigDefault().getName())
                    .setOnlyAlertOnce(true)
                    .setOngoing(true);

            addVpnActionsToNotification(mNotifyBuilder);
            lpNotificationExtras(mNotifyBuilder, Notification.CATEGORY_SERVICE);
        }

        mNotifyBuilder.setSmallIcon(icon);
        mNotifyBuilder.setContentText(msg);
        mNotifyBuilder.setContentIntent(getMainPendingIntent(this));

        if (when != 0)
            mNotifyBuilder.setWhen(when);

        jbNotificationExtras(priority, mNotifyBuilder);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mNotifyBuilder.setChannelId(channel);

        // The ticker is set only for a non-empty message; an empty one leaves the previous ticker
        // in place.
        if (!(msg == null || msg.equals("")))
            mNotifyBuilder.setTicker(msg);

        Notification notification = mNotifyBuilder.build();

        // A service started with startForegroundService, as VpnManager.start does from Android O,
        // must call startForeground. onStartCommand reaches this point before it calls
        // startTunnel.
        startForeground(255, notification);


        mNotificationManager.notify(255, notification);


        // Remove old notification from before
        if (this.lastChannel != null && (!channel.equals(this.lastChannel))) {
            mNotificationManager.cancel(this.lastChannel.hashCode());
        }

        this.lastChannel = channel;
    }

    /**
     * Stops the current VPNTunnelManager, if there is one. It runs before a new manager replaces
     * the old one, and from the stop listener.
     */
    public void closeTunnelManager() {
        if (vpnTunnelManager != null)
            vpnTunnelManager.stop();
    }

    /**
     * Clearing both references interrupts the manager thread, stops the manager and interrupts any
     * thread still connecting.
     */
    private void stopTunnel() {
        setConnection(null);
        setConnectingThread(null);
    }

    /**
     * synchronized keeps two starts from interleaving. Registering the new Connection first tears
     * down any previous one, and both callbacks are set before the thread starts, so neither can
     * fire while unset.
     */
    public synchronized void startTunnel() {

        VpnStatus.clearLog();
        VpnStatus.logInformation();
        VpnStatus.logInfo(String.format("IP Local: %s", this.getIpPublic()));

        VPNThreadManager vpnThreadManager = new VPNThreadManager(this);

        Thread vpnThreadManagerThread = new Thread(vpnThreadManager, "vpnThreadManagerThread");
        setConnectingThread(vpnThreadManagerThread);
        setConnection(new Connection(vpnThreadManagerThread, vpnThreadManager));
        vpnThreadManager.setOnEstablishConnection(socksIP -> {
            // compareAndSet clears the reference only while it still holds this thread, so a newer
            // start is left alone. After this, resetting the connecting thread no longer
            // interrupts the thread that now runs the tunnel.
            connectingThread.compareAndSet(vpnThreadManagerThread, null);
            establish(socksIP);
        });
        // Runs when the manager stops. It removes the state listener added in onStartCommand,
        // closes the tunnel manager, drops the foreground notification, stops the service and
        // reports DISCONNECTED.
        vpnThreadManager.setOnStopListener(() -> {
            VpnStatus.removeStateListener(this);
            closeTunnelManager();
            stopForeground(true);
            stopSelf();
            VpnStatus.updateStateString("DISCONNECTED",
                    getString(R.string.state_disconnected));
            VpnStatus.logInfo("<strong>" + getString(R.string.state_disconnected) + "</strong>");
        });

        vpnThreadManagerThread.start();

    }

    /**
     * getAndSet swaps atomically, so each replaced thread is interrupted once, by whichever caller
     * replaced it.
     */
    private void setConnectingThread(Thread thread) {
        Thread old = connectingThread.getAndSet(thread);
        if (old != null) {
            old.interrupt();
        }
    }

    /**
     * Uses the same swap as setConnectingThread; the replaced pair has its thread interrupted and
     * its manager stopped.
     */
    private void setConnection(Connection newConnection) {
        Connection old = connection.getAndSet(newConnection);
        if (old != null) {
            old.first.interrupt();
            old.second.stopManager();
        }
    }

    /**
     * Builds the tun interface once the manager reports the SOCKS server address, then starts
     * pdnsd and tun2socks on the interface's descriptor.
     */
    public void establish(String socksIP) {

        /* See if we've already been through here, and don't run again if we have */
        if (isRunning.getAndSet(true))
            return;

        if (!VpnStatus.isVPNActive())
            return;

        Builder builder = new Builder();

        try {
            // The SOCKS server gets a single-host route (/128 for IPv6, /32 for IPv4) added with
            // the flag false, like the private ranges below. The default route and the DNS servers
            // are added with true.
            InetAddress me = InetAddress.getByName(socksIP);
            if (me instanceof Inet6Address)
                routes6.addIPv6((Inet6Address) me, 128, false);
            else {
                routes.addIP(new CIDRIP(me.getHostAddress(), 32), false);
            }
        } catch (UnknownHostException e) {
            // An address that does not resolve ends establish here, before any interface is built.
            VpnStatus.logError("IP Invalido: " + e);
            return;
        }

        try {

            VpnUtils.PrivateAddress privateAddress = VpnUtils.selectPrivateAddress();
            builder.addAddress(privateAddress.mIpAddress, privateAddress.mPrefixLength);
            routes.addIP(new CIDRIP("0.0.0.0", 0), true);

            routes.addIP(new CIDRIP("10.0.0.0", 8), false);

            routes.addIP(new CIDRIP(privateAddress.mSubnet, privateAddress.mPrefixLength), false);

            Config config = ConfigHelper.getConfigDefault();

            String primaryDnsServer = config.getPrimary_dns_server();
            String secondaryDnsServer = config.getSecondary_dns_server();

            List<String> systemDns = VpnUtils.getNetworkDnsServer(this);

            if (primaryDnsServer == null || primaryDnsServer.equals("0.0.0.0")) {
                primaryDnsServer = systemDns.get(0);
            }

            if (secondaryDnsServer == null || secondaryDnsServer.equals("0.0.0.0")) {
                secondaryDnsServer = systemDns.get(1);
            }

            routes.addIP(new CIDRIP(primaryDnsServer, 32), true);
            routes.addIP(new CIDRIP(secondaryDnsServer, 32), true);


            Collection<NetworkSpace.IpAddress> ipv4Routes = routes.getPositiveIPList();
            Collection<NetworkSpace.IpAddress> ipv6Routes = routes6.getPositiveIPList();

            NetworkSpace.IpAddress multicastRange =
                    new NetworkSpace.IpAddress(new CIDRIP("224.0.0.0", 3), true);

            for (NetworkSpace.IpAddress route : ipv4Routes) {
                try {
                    // Multicast routes are not added to the tun interface
                    if (multicastRange.containsNet(route)) {
                        VpnStatus.logDebug("VPN: Ignoring multicast route: " + route);
                    } else {
                        builder.addRoute(route.getIPv4Address(), route.networkMask);

                    }
                } catch (IllegalArgumentException ia) {
                    VpnStatus.logError("Route rejeitada: " + route + " " + ia.getLocalizedMessage());
                }
            }

            for (NetworkSpace.IpAddress route : ipv6Routes) {
                try {
                    builder.addRoute(route.getIPv6Address(), route.networkMask);
                } catch (IllegalArgumentException ia) {
                    VpnStatus.logError("Route rejeitada: " + route + " " + ia.getLocalizedMessage());
                }

            }


            builder.setMtu(1500);
            builder.setSession(ConfigHelper.getConfigDefault().getName());
            // Builder.establish returns null when the app is not prepared, that is, when it lacks
            // VPN consent.
            ParcelFileDescriptor pfd = builder.establish();

            if (pfd == null) {
                VpnStatus.logError("Não foi possivel abrir interface tun.");
                setConnection(null);
                setConnectingThread(null);
                return;
            }

            // Any earlier tunnel manager is stopped before a new one takes over the new
            // descriptor.
            closeTunnelManager();

            String[] dnsServer = {primaryDnsServer, secondaryDnsServer};
            // tun2socks is pointed at a SOCKS listener on local port 8888, and DNS at the local
            // port taken from the config's UDP port; the chosen DNS pair is passed along as well.
            String ipSocks = "127.0.0.1:8888";
            String ipDns = "127.0.0.1:" + config.getUdp_port();

            vpnTunnelManager = new VPNTunnelManager(this,
                    pfd,
                    privateAddress.mIpAddress,
                    ipSocks,
                    privateAddress.mRouter,
                    ipDns,
                    dnsServer,
                    null,
                    true,
                    true);

            vpnTunnelManager.startPdnsd();
            vpnTunnelManager.startTun2Socks();

            // The route sets are emptied once both managers have started.
            routes.clear();
            routes6.clear();

        } catch (Exception ex) {
            ex.printStackTrace();
            VpnStatus.logException(ex);
            // Without a working tunnel the connection is torn down, as when establish() fails.
            setConnection(null);
            setConnectingThread(null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (messageHandler == null)
            messageHandler = new ReceiveMessageHandler();
        // The receiver is registered as not exported, so only this app and the system can deliver
        // to it. The null check keeps one handler per instance.
        ContextCompat.registerReceiver(this, messageHandler,
                new IntentFilter(AppActions.BROADCAST_ACTION_SERVICE),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        createNotificationChannels();
    }

    @Override
    public void onDestroy() {
        // A connection still running is ended; its stop listener releases the tunnel manager and
        // the state listener.
        stopTunnel();
        super.onDestroy();
        unregisterReceiver(messageHandler);
    }

    /* Configured as sticky service */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only an intent carrying VPN_SERVICE_START starts a tunnel. A sticky restart by the
        // system delivers a null intent, and the method then just returns START_STICKY again.
        if (intent != null && intent.getAction() != null && intent.getAction().equals(VPN_SERVICE_START)) {
            VpnStatus.setVpnMode(VPNMode.SSH);
            VpnStatus.addStateListener(this);
            // The first notification shows the last known state on the status channel with the
            // cloud-off icon. Posting it sets lastChannel, so updateState starts posting from then
            // on.
            int resId = VpnStatus.getLocalizedState(VpnStatus.getLastState());
            String stateText = getString(resId);
            showNotification(stateText, NOTIFICATION_CHANNEL_NEW_STATUS_ID, 0,
                    ConnectionStatus.LEVEL_START, null);
            startTunnel();
        }
        return START_STICKY;
    }

    @Override
    public void setConnectedVPN(String uuid) {

    }

    /**
     * The text always comes from VpnStatus.getLastState rather than from the state argument; level
     * only chooses the icon.
     */
    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {

        if (lastChannel == null)
            return;

        int resId = VpnStatus.getLocalizedState(VpnStatus.getLastState());
        String stateText = getString(resId);
        showNotification(stateText, lastChannel, 0, level, null);
    }

    /**
     * Opens the app's .activities.MainActivity by class name and brings an existing instance to
     * the front. The flags are FLAG_IMMUTABLE from Android M and FLAG_CANCEL_CURRENT before it.
     */
    public static PendingIntent getMainPendingIntent(Context context) {

        Intent intent = new Intent();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_CANCEL_CURRENT;

        intent.setComponent(new ComponentName(context, context.getPackageName() + ".activities.MainActivity"));
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return PendingIntent.getActivity(context, 0, intent, flags);
    }

    /**
     * Returns the placeholder text unless the active network is connected or connecting, and
     * otherwise whatever TunnelUtils.getLocalIpAddress gives. connMgr is set in onCreate, so this
     * must not run before then.
     */
    protected String getIpPublic() {
        String ipAddress = "Indisponivel";

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

        if (isConnected) {
            ipAddress = TunnelUtils.getLocalIpAddress();
        }

        return ipAddress;
    }


}
