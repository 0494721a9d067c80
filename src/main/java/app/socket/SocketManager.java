/*
 * Keeps one socket.io connection for the app and turns encrypted server messages into Android
 * Handler messages for whichever screen is listening. Callers attach the current Activity and
 * loader, set a UI handler, then call connect; connect registers the listeners on a new socket
 * before opening it. Each "res" payload is decrypted, resets the heartbeat counter, and is routed
 * by its "en" name through dispatchMessage to the UI, join, playing-screen or tournament handler.
 * A one-second heartbeat timer drops the socket after too long without server traffic. Outgoing
 * objects are encrypted with the same key and IV and emitted as "req".
 */
package app.socket;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.ui.activities.Dashboard;
import com.velveza.callbreakmultiplayer.ui.activities.PlayingScreen;
import com.velveza.callbreakmultiplayer.ui.activities.PlayingScreen3Deck;
import com.velveza.callbreakmultiplayer.ui.activities.SplashScreen;
import com.velveza.callbreakmultiplayer.ui.activities.TournamentActivity;
import com.velveza.callbreakmultiplayer.utils.ConsoleLog;
import com.velveza.callbreakmultiplayer.utils.CryptoHelper;
import com.velveza.callbreakmultiplayer.utils.Loader;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import app.game.core.ui.DialogBuilder;
import app.game.core.ui.RoomRejoiner;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketManager {
    /**
     * Lazily created by getInstance; every caller shares this one object and its socket, timers
     * and attached Activity.
     */
    private static SocketManager instance;
    /**
     * Static because it is built in getInstance just before the singleton, and it is used for both
     * decrypting "res" and encrypting "req".
     */
    private static CryptoHelper cipher;
    private Socket socket;
    /**
     * Default target for most events and for the 101/102 connect and disconnect signals; replaced
     * through setUiHandler whenever a screen takes over.
     */
    private Handler uiHandler;
    private Timer heartbeatTimer;
    /**
     * Atomic because the timer thread increments it, the socket thread resets it on every
     * decrypted message, and the UI thread reads it against heartbeatLimit.
     */
    private final AtomicInteger missedBeats = new AtomicInteger();
    /**
     * Measured in heartbeat ticks; with the 1000 ms period, 300 ticks means about five minutes
     * with no server message before the socket is dropped.
     */
    private int heartbeatLimit = 300;
    /**
     * Set by disconnect() just before closing the socket, so the "disconnect" listener skips the
     * "Reconnecting..." loader for that one drop and then clears the flag.
     */
    private boolean disconnectRequested = false;
    /**
     * Set through attach; used for runOnUiThread, building dialogs and network checks, so most UI
     * paths need attach to have been called first.
     */
    private Activity activity;
    private Loader statusView;
    private Timer maintenanceTimer;
    /**
     * Whole seconds remaining in the maintenance countdown; the maintenance timer decrements it
     * once per tick.
     */
    private int maintenanceSecondsLeft;
    private Dialog maintenanceDialog;
    private AppData appData = AppData.getInstance();

    /**
     * The first call tries to build the cipher, then creates the instance; every later call
     * returns that same instance without rebuilding anything.
     */
    public static SocketManager getInstance() {
        if (instance == null) {
            try {
                cipher = new CryptoHelper();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            }
            instance = new SocketManager();
        }
        return instance;
    }

    /**
     * The dialog path runs only when "sc" is 1 and "m_mode" is true. If "m_mode" is false, the
     * object goes to PlayingScreen's handler as 1051, otherwise to Dashboard's handler. A missing
     * key throws JSONException, which is logged, and nothing is dispatched.
     */
    private void handleMaintenanceMessage(final JSONObject obj) {
        try {
            int sc = obj.getInt("sc");
            if (sc == 1) {
                long millis = obj.getLong("mtime");
                boolean isMaintenance = obj.getBoolean("m_mode");
                if (isMaintenance) {
                    // this runs on the socket's thread: the dialog is built on the UI thread
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showMaintenanceDialog(millis);
                        }
                    });
                } else {
                    if (PlayingScreen.messageHandler != null) {
                        Message message = new Message();
                        message.obj = obj;
                        message.what = 1051;
                        PlayingScreen.messageHandler.sendMessage(message);
                    } else if (Dashboard.messageHandler != null) {
                        Message message = new Message();
                        message.obj = obj;
                        message.what = 1051;
                        Dashboard.messageHandler.sendMessage(message);
                    } else {
                        ConsoleLog.log(">>>>> handler is nullll....");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the server's "chips" value locally; a missing or non-numeric field throws to the
     * caller before anything is written.
     */
    private void updateChips(JSONObject obj) throws JSONException {
        long l = obj.getLong("chips");
        PreferenceManager.setUserChips(l);
    }

    private void updateCoins(JSONObject obj) throws JSONException {
        long l = obj.getLong("coins");
        PreferenceManager.setUserCoins(l);
    }

    /**
     * Only logs when no handler is set, so the event is lost rather than queued.
     */
    private void sendToUiHandler(int event, JSONObject obj) {
        if (uiHandler != null) {
            Message message = new Message();
            message.obj = obj;
            message.what = event;
            uiHandler.sendMessage(message);
        } else {
            ConsoleLog.log(">>>>> handler is nullll....");
        }
    }

    /**
     * When no rejoin handler exists, the event falls back to the general UI handler with the same
     * code.
     */
    private void sendToJoinHandler(int event, JSONObject obj) {
        if (RoomRejoiner.rejoinHandler != null) {
            Message message = new Message();
            message.obj = obj;
            message.what = event;
            RoomRejoiner.rejoinHandler.sendMessage(message);
        } else {
            ConsoleLog.log(">>>>> handler is nullll....");
            sendToUiHandler(event, obj);
        }
    }

    /**
     * When TournamentActivity has no handler, the message is added to appData.messageQueue instead
     * of being dropped.
     */
    private void sendToTournament(int event, JSONObject obj) {
        Message message = new Message();
        message.obj = obj;
        message.what = event;
        if (TournamentActivity.messageHandler != null) {
            TournamentActivity.messageHandler.sendMessage(message);
        } else {
            ConsoleLog.log(">>>>play handler is nullll....");
            appData.messageQueue.add(message);
        }
    }

    /**
     * PlayingScreen takes priority over PlayingScreen3Deck. When neither has a handler, the
     * message goes to appData.pendingMessages.
     */
    private void sendToPlayingScreen(int event, JSONObject obj) {
        Message message = new Message();
        message.obj = obj;
        message.what = event;
        if (PlayingScreen.messageHandler != null) {
            PlayingScreen.messageHandler.sendMessage(message);
        } else if (PlayingScreen3Deck.messageHandler != null) {
            PlayingScreen3Deck.messageHandler.sendMessage(message);
        } else {
            ConsoleLog.log(">>>>>play handler is nullll....");
            appData.pendingMessages.add(message);
        }
    }

    /**
     * Maps each event name to a handler code and a target. GSP, TPSP and UOSID must match case
     * exactly, while all the others ignore case. RJ and RL both become 1014. Unrecognised names
     * are ignored.
     */
    private void dispatchMessage(String eventName, JSONObject obj) {
        if (eventName.equals("GSP")) {
            sendToUiHandler(1001, obj);
        } else if (eventName.equals("TPSP")) {
            sendToUiHandler(1019, obj);
        } else if (eventName.equalsIgnoreCase("GTL")) {
            sendToUiHandler(1016, obj);
        } else if (eventName.equalsIgnoreCase("JT")) {
            System.out.println(">>>> join table...00000");
            // sendToJoinHandler checks the rejoin handler again and falls back to the UI handler
            // itself, so this branch only chooses which one is tried first.
            if (RoomRejoiner.rejoinHandler != null) {
                System.out.println(">>>> join table..11111");
                sendToJoinHandler(1003, obj);
            } else {
                System.out.println(">>>> join table...2222");

                sendToUiHandler(1003, obj);

            }
        } else if (eventName.equalsIgnoreCase("NU")) {
            sendToPlayingScreen(1004, obj);
        } else if (eventName.equalsIgnoreCase("GST")) {
            sendToPlayingScreen(1005, obj);
        } else if (eventName.equalsIgnoreCase("CBV")) {
            sendToPlayingScreen(1006, obj);
        } else if (eventName.equalsIgnoreCase("DC")) {
            sendToPlayingScreen(1007, obj);
        } else if (eventName.equalsIgnoreCase("SB")) {
            sendToPlayingScreen(1008, obj);
        } else if (eventName.equalsIgnoreCase("CB")) {
            sendToPlayingScreen(1009, obj);
        } else if (eventName.equalsIgnoreCase("NT")) {
            sendToPlayingScreen(1012, obj);
        } else if (eventName.equalsIgnoreCase("TC")) {
            sendToPlayingScreen(1010, obj);
        } else if (eventName.equalsIgnoreCase("CC")) {
            sendToPlayingScreen(1011, obj);
        } else if (eventName.equalsIgnoreCase("GS")) {
            sendToPlayingScreen(1013, obj);
        } else if (eventName.equalsIgnoreCase("RJ")) {
            sendToPlayingScreen(1014, obj);
        } else if (eventName.equalsIgnoreCase("RL")) {
            sendToPlayingScreen(1014, obj);
        } else if (eventName.equalsIgnoreCase("TRL")) {
            sendToPlayingScreen(1047, obj);
        } else if (eventName.equalsIgnoreCase("UP")) {
            sendToUiHandler(1015, obj);
        } else if (eventName.equalsIgnoreCase("LB")) {
            sendToUiHandler(1017, obj);
        } else if (eventName.equalsIgnoreCase("EUN")) {
            sendToUiHandler(1018, obj);
        } else if (eventName.equalsIgnoreCase("CSL")) {
            sendToUiHandler(1020, obj);
        } else if (eventName.equalsIgnoreCase("COSL")) {
            sendToUiHandler(1021, obj);
        } else if (eventName.equalsIgnoreCase("DB")) {
            sendToUiHandler(1022, obj);
        } else if (eventName.equalsIgnoreCase("DBC")) {
            sendToUiHandler(1023, obj);
        } else if (eventName.equalsIgnoreCase("WWC")) {
            sendToUiHandler(1024, obj);
        } else if (eventName.equalsIgnoreCase("HLGFC")) {
            sendToUiHandler(1025, obj);
        } else if (eventName.equalsIgnoreCase("HLNC")) {
            sendToUiHandler(1026, obj);
        } else if (eventName.equalsIgnoreCase("ABGFC")) {
            sendToUiHandler(1027, obj);
        } else if (eventName.equalsIgnoreCase("ABUS")) {
            sendToUiHandler(1028, obj);
        } else if (eventName.equalsIgnoreCase("ABCA")) {
            sendToUiHandler(1029, obj);
        } else if (eventName.equalsIgnoreCase("GSC")) {
            sendToUiHandler(1030, obj);
        } else if (eventName.equalsIgnoreCase("SCCA")) {
            sendToUiHandler(1031, obj);
        } else if (eventName.equalsIgnoreCase("CMB")) {
            sendToPlayingScreen(1034, obj);
        } else if (eventName.equalsIgnoreCase("UC")) {
            // The local chip total is written before the UI is told, so a handler that reads
            // PreferenceManager sees the new value. If parsing fails, the UI message is still
            // sent.
            try {
                updateChips(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendToUiHandler(1032, obj);
        } else if (eventName.equalsIgnoreCase("UCO")) {
            try {
                updateCoins(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendToUiHandler(1033, obj);
        } else if (eventName.equalsIgnoreCase("FL")) {
            sendToUiHandler(1035, obj);
        } else if (eventName.equalsIgnoreCase("LFR")) {
            sendToUiHandler(1036, obj);
        } else if (eventName.equals("UOSID")) {
            try {
                int sc = obj.getInt("sc");

                // Any "sc" other than 1 stores false. A missing "sc" throws, and the stored flag
                // is left as it was.
                if (sc == 1) {
                    PreferenceManager.setOneSignalRegistered(true);
                } else {
                    PreferenceManager.setOneSignalRegistered(false);
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (eventName.equalsIgnoreCase("IF")) {
            startRoomRejoin(obj);
        } else if (eventName.equalsIgnoreCase("NC")) {
            try {
                int sc = obj.getInt("sc");
                // Each count is written only if its key is present. "ol" is added to the stored
                // online count after "online" may have replaced it. For example, online 10 and ol
                // 2 in one object store 12. The UI gets 1042 only when sc is 1.
                if (sc == 1) {
                    if (obj.has("urmsg")) {
                        PreferenceManager.setNotificationCount(obj.getInt("urmsg"));
                    }
                    if (obj.has("online")) {
                        PreferenceManager.setOnlineCount(obj.getInt("online"));
                    }
                    if (obj.has("frc")) {
                        PreferenceManager.setFriendRequestCount(obj.getInt("frc"));
                    }
                    if (obj.has("ol")) {
                        PreferenceManager.setOnlineCount(PreferenceManager.getOnlineCount() + obj.getInt("ol"));
                    }


                    sendToUiHandler(1042, obj);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (eventName.equalsIgnoreCase("NL")) {
            sendToUiHandler(1043, obj);
        } else if (eventName.equalsIgnoreCase("TL")) {
            sendToUiHandler(1044, obj);
        } else if (eventName.equalsIgnoreCase("TJ")) {
            sendToUiHandler(1045, obj);
        } else if (eventName.equalsIgnoreCase("TNU")) {
            sendToTournament(1046, obj);
        } else if (eventName.equalsIgnoreCase("TW")) {
            sendToTournament(1048, obj);
        } else if (eventName.equalsIgnoreCase("RJT")) {
            sendToUiHandler(1049, obj);
        } else if (eventName.equalsIgnoreCase("CIAP")) {
            sendToUiHandler(1050, obj);
        } else if (eventName.equalsIgnoreCase("MM")) {
            handleMaintenanceMessage(obj);
        }
    }

    /**
     * Does nothing without an attached Activity. RoomRejoiner is built on the UI thread with the
     * object's "pp", "un" and "roomId" values and 500L. If any key is missing, the JSONException
     * skips the rejoin.
     */
    private void startRoomRejoin(final JSONObject object) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RoomRejoiner roomRejoiner = new RoomRejoiner(activity);
                try {
                    roomRejoiner.rejoin(object.getString("pp"), object.getString("un"), object.getString("roomId"), 500L);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Called for each new socket created in connect, before socket.connect(), so that the first
     * "connect" event is not missed.
     */
    private void registerListeners() {
        socket.on("connect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("EVENT", "Socket Connected....");
                // Listener callbacks arrive off the UI thread, so the loader is hidden through
                // runOnUiThread. This call assumes an Activity has been attached.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (statusView != null) {
                            statusView.hideLoader();
                        }
                    }
                });
                if (uiHandler != null) {
                    uiHandler.sendEmptyMessage(101);
                }
                // Each successful connect or reconnect restarts the heartbeat with a zero count.
                startHeartbeat();
            }
        });
        socket.on("disconnect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("EVENT", "Socket Disconnected....");
                if (uiHandler != null) {
                    uiHandler.sendEmptyMessage(102);
                }

                // A drop the app did not request shows the reconnect loader. A requested drop only
                // consumes the flag, so the next unexpected drop shows the loader again.
                if (!disconnectRequested) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (statusView != null) {
                                statusView.showLoader("Reconnecting...");
                            }
                        }
                    });
                } else {
                    disconnectRequested = false;
                }
            }
        });
        socket.on("error", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("EVENT", "Socket Error....");
            }
        });

        socket.on("res", new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                try {
                    // The payload is the first event argument, decrypted with the key and IV from
                    // AppData. Any failure in decrypting, parsing or dispatching is caught here
                    // and logged.
                    String response = cipher.decrypt(args[0].toString(), appData.encryptionKey, appData.initVector);
                    ConsoleLog.log(">>>>>>>> Receiving...." + response);
                    Log.w("Receiving....", response);
                    // Reset before parsing, so even a message without "en" counts as server
                    // activity for the heartbeat.
                    missedBeats.set(0);
                    JSONObject object = new JSONObject(response);
                    if (object.has("en")) {
                        String eventName = object.getString("en");
                        dispatchMessage(eventName, object);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });
    }

    /**
     * Any previous timer is cancelled first, so repeated connects never leave two timers counting
     * the same missedBeats.
     */
    private void startHeartbeat() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }

        heartbeatTimer = new Timer();
        missedBeats.set(0);

        // Counts seconds since the last server message; at heartbeatLimit the socket is dropped.
        heartbeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                missedBeats.incrementAndGet();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked on the UI thread, so cancelling the timer, disconnecting and
                            // showing the dialog all happen where views may be touched.
                            if (missedBeats.get() >= heartbeatLimit) {
                                if (heartbeatTimer != null) {
                                    heartbeatTimer.cancel();
                                    heartbeatTimer = null;
                                }
                                missedBeats.set(0);
                                System.out.println(">>>> heartbeat expired .....");
                                // Goes through disconnect() so that disconnectRequested is set and
                                // the "disconnect" listener doesn't also show the reconnect loader
                                // under this dialog.
                                disconnect();
                                DialogBuilder dialogBuilder = new DialogBuilder(activity);
                                dialogBuilder.show("Are you there?", "It seems like you were away for long time. Please click reconnect to get back to the game.", new DialogBuilder.OnConfirmListener() {
                                    @Override
                                    public void onConfirm(Dialog d) {
                                        try {
                                            d.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // On confirm, the app reconnects to appData.serverUrl if
                                        // the network is up. Otherwise it swaps to the
                                        // internet-disconnected dialog, which offers its own
                                        // retry.
                                        if (appData.isNetworkAvailable(activity)) {
                                            try {

                                                if (statusView != null) {
                                                    statusView.showLoader("Reconnecting...");
                                                }
                                                connect(appData.serverUrl);
                                            } catch (URISyntaxException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            showDisconnectedDialog();
                                        }
                                    }
                                });
                            }
                        }
                    });

                }
            }
        }, 0, 1000);
    }

    /**
     * The passed loader is hidden only when the Activity changes, so a new screen doesn't inherit
     * a loader left showing. Both references are then replaced, even when the loader is null.
     */
    public void attach(Activity activity, Loader loaderStatusView) {
        if ((activity != this.activity) && (loaderStatusView != null)) {
            loaderStatusView.hideLoader();
        }
        this.activity = activity;
        this.statusView = loaderStatusView;

    }

    public void setUiHandler(Handler handler) {
        ConsoleLog.log(">>>> set handler .....");
        this.uiHandler = handler;
    }

    /**
     * Hides any loader, then shows a dialog whose confirm retries the connection. The dialog is
     * dismissed only after connect returns without URISyntaxException. With no network, it stays
     * open so the user can press again.
     */
    public void showDisconnectedDialog() {
        try {
            if (statusView != null) {
                statusView.hideLoader();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        DialogBuilder builder = new DialogBuilder(activity);
        builder.show("Internet Disconnected", "Please make sure your device is connected to internet and try again.", new DialogBuilder.OnConfirmListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                if (appData.isNetworkAvailable(activity)) {
                    try {

                        if (statusView != null) {
                            statusView.showLoader("Reconnecting...");
                        }
                        connect(appData.serverUrl);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                        return;
                    }
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Converts milliseconds to whole seconds by truncation; for example, 90500 ms gives 90
     * seconds, and the first tick shows 01:30. The dialog fills the window, is not focusable, and
     * keeps Reconnect disabled until the countdown reaches zero. Any earlier maintenance timer is
     * cancelled first.
     */
    public void showMaintenanceDialog(long millis) {
        if (maintenanceTimer != null) {
            maintenanceTimer.cancel();
            maintenanceTimer = null;
        }
        maintenanceTimer = new Timer();
        maintenanceSecondsLeft = (int) (millis / 1000);

        maintenanceDialog = new Dialog(activity);
        maintenanceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        maintenanceDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        maintenanceDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        maintenanceDialog.setContentView(R.layout.internet_dialog_layout);
        maintenanceDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        final TextView title = maintenanceDialog.findViewById(R.id.txtTitle);
        final TextView description = maintenanceDialog.findViewById(R.id.txtDescription);
        final Button reconnect = maintenanceDialog.findViewById(R.id.btnReconnect);
        title.setText(Html.fromHtml("<b><u>MAINTENANCE MODE</u></b>"));
        reconnect.setBackgroundResource(R.drawable.btn_disabled);
        reconnect.setEnabled(false);
        reconnect.setText("Reconnect");
        maintenanceTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reaching zero enables the button and changes its look; each earlier tick
                        // shows the time left as mm:ss and then counts down one second.
                        if (maintenanceSecondsLeft <= 0) {
                            reconnect.setEnabled(true);
                            reconnect.setBackgroundResource(R.drawable.btn_red);
                            // the countdown is over: the timer's thread ends
                            maintenanceTimer.cancel();

                        } else {
                            int min = maintenanceSecondsLeft / 60;
                            int sec = maintenanceSecondsLeft % 60;
                            description.setText("Stay tuned, We are adding awesome new features for in game to serve you better.\n We'll be right back in " + String.format("%02d", min) + ":" + String.format("%02d", sec));
                            maintenanceSecondsLeft--;
                        }
                    }
                });
            }
        }, 0, 1000);
        // When called on the UI thread, as handleMaintenanceMessage does, the first tick is queued
        // behind this method, so this blank text is replaced by the first countdown text.
        description.setText("");
        reconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reconnect restarts from SplashScreen with CLEAR_TOP and finishes the current
                // Activity, rather than reconnecting this socket in place.
                Intent intent = new Intent(activity, SplashScreen.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.finish();
            }
        });
        // The dialog is shown only for a live Activity and only once; show() failures are logged.
        if (!activity.isFinishing()) {
            if (maintenanceDialog != null && !maintenanceDialog.isShowing()) {
                try {
                    maintenanceDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns early while the current socket is connected, so repeated calls from send or dialogs
     * don't open extra connections.
     */
    public void connect(String url) throws URISyntaxException {

        if (socket != null && isConnected()) {
            ConsoleLog.log(">>>> returning....");
            return;
        }
        ConsoleLog.log(">>>> Socket is connecting....");
        if (socket != null) {
            // the socket it replaces is closed, so that socket.io's own reconnection doesn't bring back a second one
            socket.disconnect();
        }
        // A new socket is created for every connect, which is why registerListeners has to run
        // again before connect().
        socket = IO.socket(url);
        registerListeners();
        socket.connect();
    }

    public void disconnect() {
        System.out.println(">>> disconnect manually...........");
        try {
            // Set before closing, because the "disconnect" listener reads it when the close event
            // arrives.
            disconnectRequested = true;
            socket.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the socket is missing or throws; a null socket raises
     * NullPointerException, which is caught here.
     */
    public boolean isConnected() {
        try {
            return socket.connected();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    public void send(JSONObject object) {
        try {
            ConsoleLog.log(">>>>>>>> Sending....data are enc:::::" + object);
            // When not connected, this call doesn't emit the object. It only starts a reconnect
            // with a loader if the network is available, or shows the disconnected dialog
            // otherwise.
            if (isConnected()) {
                // Encrypted with the same AppData key and IV that "res" payloads are decrypted
                // with, then emitted under the "req" event.
                String jsonData = cipher.encrypt(object.toString(), appData.encryptionKey, appData.initVector);
                socket.emit("req", jsonData);
            } else {
                if (appData.isNetworkAvailable(activity)) {
                    connect(appData.serverUrl);
                    if (statusView != null) {
                        statusView.showLoader("Reconnecting...");
                    }
                } else {
                    showDisconnectedDialog();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
