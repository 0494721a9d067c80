/*
 * Keeps one process-wide socket.io connection to the game server: each outgoing JSON request is
 * encrypted with AesCrypto and emitted as "req", and each "res" payload is decrypted and routed by
 * its "en" value to an Android Handler owned by a screen. attach supplies the current activity and
 * loader dialog, and setHandler supplies the default handler; the activity must be attached before
 * connect, because the socket callbacks post UI work through it without a null check. Connection
 * events drive a loader overlay and a once-per-second heartbeat that asks the user to reconnect
 * after 300 silent seconds. Play and tournament messages that arrive before their screen's handler
 * exists are queued in AppData, while other messages with no handler are dropped. An "MM" message
 * can show a maintenance countdown that leads back to SplashScreen.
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

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.ui.activities.Dashboard;
import com.velveza.callbreakmultiplayer.ui.activities.PlayingScreen;
import com.velveza.callbreakmultiplayer.ui.activities.PlayingScreen3Deck;
import com.velveza.callbreakmultiplayer.ui.activities.SplashScreen;
import com.velveza.callbreakmultiplayer.ui.activities.TournamentActivity;
import com.velveza.callbreakmultiplayer.utils.AesCrypto;
import com.velveza.callbreakmultiplayer.utils.ConsoleLogger;
import com.velveza.callbreakmultiplayer.utils.LoaderDialog;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import app.popups.ChallengePopup;
import app.popups.InternetDialog;

import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConnection{

	/**
	 * Lazily created in getInstance with no locking, so the first call should happen from one
	 * thread.
	 */
	private static ServerConnection instance;
	private AppData appData =AppData.getInstance();
	/**
	 * Static, so it is created once alongside the first instance and used by both send and the
	 * "res" listener.
	 */
	private static AesCrypto cipher;
	private Timer maintenanceTimer;
	private Dialog maintenanceDialog;
	private Socket socket;
	/**
	 * Counted in timer ticks of 1000 ms, so 300 means about five minutes with no "res" message.
	 */
	private int heartbeatTimeout =300;
	/**
	 * Atomic because it is reset on the socket thread by "res", incremented on the heartbeat timer
	 * thread and read on the UI thread.
	 */
	private final AtomicInteger heartbeatCount =new AtomicInteger();
	/**
	 * Shared with the maintenance timer task, which decrements it once per tick; each
	 * showMaintenanceDialog call resets it.
	 */
	private int maintenanceSecondsLeft;
	private Timer heartbeatTimer;

	/**
	 * Default target for connection events (101 on connect, 102 on disconnect) and for every
	 * sendToHandler code.
	 */
	private Handler messageHandler;
	private Activity activity;
	private LoaderDialog loaderDialog;
	/**
	 * Set by disconnect so that the next "disconnect" event skips the reconnecting loader; that
	 * event then clears it.
	 */
	private boolean manualDisconnect=false;


	/**
	 * If AesCrypto construction throws, the stack trace is printed and the instance is still
	 * created, with cipher left null.
	 */
	public static ServerConnection getInstance() {
		if (instance == null) {
			try {
				cipher = new AesCrypto();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			}
			instance = new ServerConnection();

		}
		return instance;
	}

	/**
	 * Called by connect on each new socket before socket.connect(), so the "connect" event cannot
	 * fire before its listener exists.
	 */
	private void registerSocketListeners(){
		socket.on("connect", new Emitter.Listener() {
			@Override
			public void call(final Object... args) {
				Log.d("EVENT","Socket Connected....");

				// socket.io calls listeners on its own thread, so the loader is hidden on the UI
				// thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						if(loaderDialog!=null){
							loaderDialog.hide();
						}

					}
				});


				if(messageHandler !=null){
					messageHandler.sendEmptyMessage(101);
				}


				// Each successful connect or reconnect restarts the silence counter from zero.
				startHeartbeat();
			}
		});



		socket.on("disconnect", new Emitter.Listener() {
			@Override
			public void call(final Object... args) {
				Log.d("EVENT","Socket Disconnected....");

				if(messageHandler !=null){
					messageHandler.sendEmptyMessage(102);
				}

				// A drop the app did not ask for shows the reconnecting loader; a manual
				// disconnect only consumes the flag.
				if(!manualDisconnect){
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(loaderDialog!=null){
								loaderDialog.show("Reconnecting...");
							}
						}
					});


				}else {
					manualDisconnect =false;
				}

			}
		});

		socket.on("error", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				Log.d("EVENT","Socket Error....");

			}
		});


		socket.on("res", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
			try {

				// args[0] is the encrypted text, decrypted with the key and IV held in AppData;
				// any failure here or in JSON parsing is caught below and the message is dropped.
				String receivedText =cipher.decrypt(args[0].toString(), appData.encryptionKey, appData.initVector);
					ConsoleLogger.log(">>>>>>>> Receiving...."+receivedText);
					Log.w("Receiving....",receivedText);
					// Reset only after decryption succeeds, so any readable server message, even
					// one without "en", proves the link is alive.
					heartbeatCount.set(0);
					JSONObject receivedData =new JSONObject(receivedText);
					if(receivedData.has("en"))
					routeMessage(receivedData.getString("en"), receivedData);

			}catch (Exception ex){
				ex.printStackTrace();
			}

			}
		});

	}

	// Counts seconds since the last server message; once the timeout is reached the user is asked to reconnect.
	private void startHeartbeat(){

		// Cancelling the previous timer keeps a single counter running when connect fires more
		// than once.
		if(heartbeatTimer !=null){
			heartbeatTimer.cancel();
			heartbeatTimer =null;
		}

		heartbeatTimer =new Timer();
		heartbeatCount.set(0);
		heartbeatTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The count rises on the timer thread, but the expiry check and dialog run on the
				// UI thread; with activity null the count still rises and nothing expires.
				heartbeatCount.incrementAndGet();
				if(activity !=null){
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(heartbeatCount.get() >=heartbeatTimeout){
								if(heartbeatTimer !=null){
									heartbeatTimer.cancel();
									heartbeatTimer =null;
								}

								heartbeatCount.set(0);
								System.out.println(">>>> heartbeat expired .....");
								// disconnect sets manualDisconnect, so the resulting "disconnect"
								// event does not also show the reconnecting loader.
								disconnect();
								InternetDialog internetDialog =new InternetDialog(activity);
								internetDialog.showInternetError("Are you there?", "It seems like you were away for long time. Please click reconnect to get back to the game.",
										new InternetDialog.ReconnectListener() {
											@Override
											public void onReconnect(Dialog internetDialog) {
												try {
													internetDialog.dismiss();
												}catch (Exception ex){
													ex.printStackTrace();
												}
												// Reconnecting goes through connect; a fresh
												// heartbeat starts only when its "connect" event
												// arrives.
												if(appData.isNetworkAvailable(activity)){
													try {
														if(loaderDialog!=null){
															loaderDialog.show("Reconnecting...");
														}
														connect(appData.serverUrl);
													} catch (URISyntaxException e) {
														e.printStackTrace();
													}
												}else {
													//show no internet dialog
													showDisconnectDialog();
												}
											}
										});

							}
						}
					});
				}
			}
		},0,1000);

	}

	/**
	 * Hides the loader first so it does not sit over the dialog; pressing reconnect while the
	 * network is still unavailable does nothing, so the dialog stays open.
	 */
	public void showDisconnectDialog(){
		try{
			if(loaderDialog!=null){
				loaderDialog.hide();
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}

		InternetDialog internetDialog =new InternetDialog(activity);
		internetDialog.showInternetError("Internet Disconnected", "Please make sure your device is connected to internet and try again.",
				new InternetDialog.ReconnectListener() {
					@Override
					public void onReconnect(Dialog internetDialog) {
						if(appData.isNetworkAvailable(activity)){
							try {
								if(loaderDialog!=null){
									loaderDialog.show("Reconnecting...");
								}
								connect(appData.serverUrl);
								try {
									// The dialog is dismissed only after connect returns without a
									// URISyntaxException.
									internetDialog.dismiss();
								}catch (Exception ex){
									ex.printStackTrace();
								}
							} catch (URISyntaxException e) {
								e.printStackTrace();
							}
						}
					}
				});

	}

	/**
	 * Falls back to the default handler rather than a queue, so without either handler the message
	 * is lost.
	 */
	private void dispatchToChallengePopup(int action, JSONObject data){
		if(ChallengePopup.messageHandler !=null){
			Message message =new Message();
			message.obj =data;
			message.what = action;
			ChallengePopup.messageHandler.sendMessage(message);
		}else {
			ConsoleLogger.log(">>>>> handler is nullll....");
			sendToHandler(action,data);
		}
	}

	private void dispatchToTournament(int action, JSONObject data){
		Message message =new Message();
		message.obj =data;
		message.what = action;

		if(TournamentActivity.messageHandler !=null){
			TournamentActivity.messageHandler.sendMessage(message);
		}else {
			ConsoleLogger.log(">>>>>play handler is nullll....");
			// Queued in AppData for the tournament screen to pick up once it exists, so TNU and TW
			// events are not lost while it starts.
			appData.tournamentMessageQueue.add(message);
		}
	}

	private void dispatchToPlayingScreen(int action, JSONObject data){
		Message message =new Message();
		message.obj =data;
		message.what = action;

		// PlayingScreen wins if both play handlers are set; with neither set the message goes to
		// AppData.messageQueue instead of being dropped.
		if(PlayingScreen.messageHandler !=null){
			PlayingScreen.messageHandler.sendMessage(message);
		}else if(PlayingScreen3Deck.messageHandler !=null){
			PlayingScreen3Deck.messageHandler.sendMessage(message);
		}else {
			ConsoleLogger.log(">>>>>play handler is nullll....");
			appData.messageQueue.add(message);
		}
	}

	/**
	 * Returns at once when a socket exists and reports connected; otherwise it builds a fresh
	 * socket for the URL, which throws URISyntaxException if the URL is malformed.
	 */
	public void connect(String connectUrl) throws URISyntaxException {

		if(this.socket !=null && isConnected()){
			ConsoleLogger.log(">>>> returning....");
			return;
		}
		ConsoleLogger.log(">>>> Socket is connecting....");
		if(this.socket !=null){
			// the socket it replaces is closed, so that socket.io's own reconnection doesn't bring back a second one
			this.socket.disconnect();
		}
		socket = IO.socket(connectUrl);
		registerSocketListeners();
		socket.connect();
	}

	/**
	 * Throws JSONException when "chips" is missing or not numeric, and then PreferenceManager is
	 * left unchanged.
	 */
	private void updateChips(JSONObject data) throws JSONException {
		long chips =data.getLong("chips");
		PreferenceManager.setUserChips(chips);
	}

	private void updateCoins(JSONObject data) throws JSONException {
		long coins =data.getLong("coins");
		PreferenceManager.setUserCoins(coins);
	}

	/**
	 * Acts only when "sc" is 1; "mtime" and "m_mode" are both read first, so a missing "mtime"
	 * drops the message even when maintenance is off.
	 */
	private void handleModeMessage(JSONObject jsonObject){
		try {
			int done =jsonObject.getInt("sc");
			if(done ==1){
				long remainingMillis =jsonObject.getLong("mtime");
				boolean maintenanceMode =jsonObject.getBoolean("m_mode");
						if(maintenanceMode){
							// this runs on the socket's thread: the dialog is built on the UI thread
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showMaintenanceDialog(remainingMillis);
								}
							});
						}else {

							// Maintenance off is reported as 1051 to PlayingScreen, else to
							// Dashboard, with no queue when neither handler exists.
							if(PlayingScreen.messageHandler !=null){
								Message message =new Message();
								message.obj =jsonObject;
								message.what =1051;
								PlayingScreen.messageHandler.sendMessage(message);
							}else if(Dashboard.messageHandler !=null){
								Message message =new Message();
								message.obj =jsonObject;
								message.what =1051;
								Dashboard.messageHandler.sendMessage(message);
							}else {
								ConsoleLogger.log(">>>>> handler is nullll....");
							}
						}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds a Dialog, so it must run on the UI thread; a second call cancels the running
	 * countdown and shows another dialog.
	 */
	public void showMaintenanceDialog(long remainingMillis){

		if(maintenanceTimer !=null){
			maintenanceTimer.cancel();
			maintenanceTimer =null;
		}
		maintenanceTimer =new Timer();
		// Integer division truncates: 125999 ms gives 125 seconds, which first shows as 02:05.
		maintenanceSecondsLeft =(int) (remainingMillis/1000);
		maintenanceDialog=new Dialog(activity);
		maintenanceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		maintenanceDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Not focusable, so the dialog does not take key focus from the activity window beneath
		// it.
		maintenanceDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		maintenanceDialog.setContentView(R.layout.internet_dialog_layout);
		maintenanceDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		final TextView titleView =(TextView) maintenanceDialog.findViewById(R.id.txtTitle);
		final TextView descriptionView =(TextView) maintenanceDialog.findViewById(R.id.txtDescription);
		final Button reconnectButton =(Button) maintenanceDialog.findViewById(R.id.btnReconnect);

		titleView.setText(Html.fromHtml("<b><u>MAINTENANCE MODE</u></b>"));
		reconnectButton.setBackgroundResource(R.drawable.btn_disabled);
		// The reconnect button stays disabled until the countdown reaches zero.
		reconnectButton.setEnabled(false);
		reconnectButton.setText("Reconnect");

		// With delay 0 the first tick comes at once, but it is posted to the UI thread, which this
		// method occupies, so it runs after the empty text set below.
		maintenanceTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The countdown ends one tick after the display reaches 00:00, because the
						// value shown is decremented after display.
						if(maintenanceSecondsLeft <=0){
							reconnectButton.setEnabled(true);
							reconnectButton.setBackgroundResource(R.drawable.btn_red);
							// the countdown is over: the timer's thread ends
							maintenanceTimer.cancel();

						}else {
							// For 125 seconds left: 125/60 = 2 and 125%60 = 5, displayed as 02:05.
							int displayMins =maintenanceSecondsLeft /60;
							int displaySec =maintenanceSecondsLeft %60;

							descriptionView.setText("Stay tuned, We are adding awesome new features for in game to serve you better.\n We'll be right back in "
									+String.format("%02d", displayMins)+":"+String.format("%02d", displaySec));
							maintenanceSecondsLeft--;
						}
					}
				});
			}
		},0,1000);

		descriptionView.setText("");
		reconnectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// the old connection goes, so that SplashScreen's connect makes a new one and logs in again
				disconnect();
				Intent intent =new Intent(activity, SplashScreen.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				activity.finish();
			}
		});

		// Showing a dialog on a finishing activity can throw, so this is checked first and any
		// exception is still caught.
		if(!(activity).isFinishing() && maintenanceDialog !=null && !maintenanceDialog.isShowing()) {
			try {
				maintenanceDialog.show();
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Silently does nothing when no activity is attached; the popup itself is built on the UI
	 * thread.
	 */
	private void showChallengePopup(final JSONObject data) throws JSONException {
		if((activity == null))
			return;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ChallengePopup challengePopup =new ChallengePopup(activity);
				try {
					// Missing "pp", "un" or "roomId" throws inside the runnable, so no popup
					// appears and the trace is printed.
					challengePopup.showChallenge(data.getString("pp"), data.getString("un"), data.getString("roomId"), 500);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}


	// Dispatches a decrypted server event to the handler that owns it.
	private void routeMessage(String event, JSONObject jsonObject){

		if(event.equals("GSP")){
			sendToHandler(1001, jsonObject);
		}else if(event.equals("TPSP")){
			sendToHandler(1019, jsonObject);
		}else if(event.equalsIgnoreCase("GTL")){
			sendToHandler(1016, jsonObject);
		}else if(event.equalsIgnoreCase("JT")){
			System.out.println(">>>> join table...00000");

			// dispatchToChallengePopup checks the same handler again, so both branches end on the
			// default handler when the popup's handler is absent.
			if(ChallengePopup.messageHandler !=null){
				System.out.println(">>>> join table..11111");
				dispatchToChallengePopup(1003, jsonObject);
			}else {
				System.out.println(">>>> join table...2222");
				sendToHandler(1003, jsonObject);
			}

		}else if(event.equalsIgnoreCase("NU")){
			dispatchToPlayingScreen(1004, jsonObject);
		}else if(event.equalsIgnoreCase("GST")){
			dispatchToPlayingScreen(1005, jsonObject);
		}else if(event.equalsIgnoreCase("CBV")){
			dispatchToPlayingScreen(1006, jsonObject);
		}else if(event.equalsIgnoreCase("DC")){
			dispatchToPlayingScreen(1007, jsonObject);
		}else if(event.equalsIgnoreCase("SB")){
			dispatchToPlayingScreen(1008, jsonObject);
		}else if(event.equalsIgnoreCase("CB")){
			dispatchToPlayingScreen(1009, jsonObject);
		}else if(event.equalsIgnoreCase("NT")){
			dispatchToPlayingScreen(1012, jsonObject);
		}else if(event.equalsIgnoreCase("TC")){
			dispatchToPlayingScreen(1010, jsonObject);
		}else if(event.equalsIgnoreCase("CC")){
			dispatchToPlayingScreen(1011, jsonObject);
		}else if(event.equalsIgnoreCase("GS")){
			dispatchToPlayingScreen(1013, jsonObject);
		}else if(event.equalsIgnoreCase("RJ")){
			// RJ and RL share code 1014, so the play screen handles them with the same case.
			dispatchToPlayingScreen(1014, jsonObject);
		}else if(event.equalsIgnoreCase("RL")){
			dispatchToPlayingScreen(1014, jsonObject);
		}else if(event.equalsIgnoreCase("TRL")){
			dispatchToPlayingScreen(1047, jsonObject);
		}else if(event.equalsIgnoreCase("UP")){
			sendToHandler(1015, jsonObject);
		}else if(event.equalsIgnoreCase("LB")){
			sendToHandler(1017, jsonObject);
		}else if(event.equalsIgnoreCase("EUN")){
			sendToHandler(1018, jsonObject);
		}else if(event.equalsIgnoreCase("CSL")){
			sendToHandler(1020, jsonObject);
		}else if(event.equalsIgnoreCase("COSL")){
			sendToHandler(1021, jsonObject);
		}else if(event.equalsIgnoreCase("DB")){
			sendToHandler(1022, jsonObject);
		}else if(event.equalsIgnoreCase("DBC")){
			sendToHandler(1023, jsonObject);
		}else if(event.equalsIgnoreCase("WWC")){
			sendToHandler(1024, jsonObject);
		}else if(event.equalsIgnoreCase("HLGFC")){
			sendToHandler(1025, jsonObject);
		}else if(event.equalsIgnoreCase("HLNC")){
			sendToHandler(1026, jsonObject);
		}else if(event.equalsIgnoreCase("ABGFC")){
			sendToHandler(1027, jsonObject);
		}else if(event.equalsIgnoreCase("ABUS")){
			sendToHandler(1028, jsonObject);
		}else if(event.equalsIgnoreCase("ABCA")){
			sendToHandler(1029, jsonObject);
		}else if(event.equalsIgnoreCase("GSC")){
			sendToHandler(1030, jsonObject);
		}else if(event.equalsIgnoreCase("SCCA")){
			sendToHandler(1031, jsonObject);
		}else if(event.equalsIgnoreCase("CMB")){
			dispatchToPlayingScreen(1034,jsonObject);
		}else if(event.equalsIgnoreCase("UC")){
			// Preferences are updated before 1032 is sent, so a handler reading PreferenceManager
			// sees the new value; a bad "chips" field is logged and the message still goes out.
			try {
				updateChips(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			sendToHandler(1032, jsonObject);

		}else if(event.equalsIgnoreCase("UCO")){
			try {
				updateCoins(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			sendToHandler(1033, jsonObject);

		}else if(event.equalsIgnoreCase("FL")){
			sendToHandler(1035,jsonObject);
		}else if(event.equalsIgnoreCase("LFR")){
			sendToHandler(1036,jsonObject);
		}else if(event.equals("UOSID")){
			try {
				int done =jsonObject.getInt("sc");
				if(done ==1){
					PreferenceManager.setOneSignalRegistered(true);
				}else {
					PreferenceManager.setOneSignalRegistered(false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(event.equalsIgnoreCase("IF")){
			try{
				showChallengePopup(jsonObject);
			}catch (JSONException ex){
				ex.printStackTrace();
			}
		}else if(event.equalsIgnoreCase("NC")){

			try {
				int done =jsonObject.getInt("sc");
				if(done ==1){

					if(jsonObject.has("urmsg")){
						PreferenceManager.setNotificationCount(jsonObject.getInt("urmsg"));
					}

					if(jsonObject.has("online")){
						PreferenceManager.setOnlineCount(jsonObject.getInt("online"));
					}

					if(jsonObject.has("frc")){
						PreferenceManager.setFriendRequestCount(jsonObject.getInt("frc"));
					}

					if(jsonObject.has("ol")){
						// "ol" is added to the stored count after "online" may have replaced it:
						// "online" 10 and "ol" 2 in one message store 12.
						PreferenceManager.setOnlineCount(PreferenceManager.getOnlineCount()+jsonObject.getInt("ol"));
					}
					// Sent only when "sc" is 1; otherwise the message is dropped after no
					// preference change.
					sendToHandler(1042,jsonObject);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}else if(event.equalsIgnoreCase("NL")){
			sendToHandler(1043,jsonObject);
		}else if(event.equalsIgnoreCase("TL")){
			sendToHandler(1044,jsonObject);
		}else if(event.equalsIgnoreCase("TJ")){
			sendToHandler(1045,jsonObject);
		}else if(event.equalsIgnoreCase("TNU")){
			dispatchToTournament(1046,jsonObject);
		}else if(event.equalsIgnoreCase("TW")){
			dispatchToTournament(1048,jsonObject);
		}else if(event.equalsIgnoreCase("RJT")){
			sendToHandler(1049,jsonObject);
		}else if(event.equalsIgnoreCase("CIAP")){
			sendToHandler(1050,jsonObject);
		}else if(event.equalsIgnoreCase("MM")){
			// Event names that match no branch fall through and are ignored without a log.
			handleModeMessage(jsonObject);
		}

	}

	/**
	 * Drops the message, logging only, when no default handler is set; there is no queue on this
	 * path.
	 */
	private void sendToHandler(int whatMessage, JSONObject data) {
		if(messageHandler !=null){
			Message message =new Message();
			message.obj =data;
			message.what = whatMessage;
			messageHandler.sendMessage(message);
		}else {
			ConsoleLogger.log(">>>>> handler is nullll....");

		}


	}

	/**
	 * Returns false before any connect, because the null socket throws and the exception is
	 * caught.
	 */
	public boolean isConnected(){
		try {
			return socket.connected();
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return false;
	}


	/**
	 * When not connected, the object is neither emitted nor kept: a reconnect starts or the
	 * disconnect dialog shows, and the caller has to send again.
	 */
	public void send(JSONObject object){
		try {
			ConsoleLogger.log(">>>>>>>> Sending....data are enc:::::"+object);
			if(isConnected()) {
				String encryptedText = cipher.encrypt(object.toString(), appData.encryptionKey, appData.initVector);
				socket.emit("req",encryptedText);
			}else {
				// connect is called before the loader is shown; on a malformed URL it throws and
				// the loader stays hidden.
				if(appData.isNetworkAvailable(activity)){
					connect(appData.serverUrl);
					if(loaderDialog!=null){
						loaderDialog.show("Reconnecting...");
					}
				}else {
					showDisconnectDialog();
				}

			}
		}catch (Exception ex){
			ex.printStackTrace();
		}


	}


	/**
	 * Flags the drop as manual before closing, so the "disconnect" listener clears the flag
	 * without showing the reconnecting loader.
	 */
	public void disconnect() {
		System.out.println(">>> disconnect manually...........");
		try {
			manualDisconnect =true;
			socket.disconnect();

		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Replaces the previous handler; screens call this to receive the 101 and 102 connection
	 * events and the sendToHandler codes.
	 */
	public void setHandler(Handler messageHandler) {

		ConsoleLogger.log(">>>> set handler .....");
		this.messageHandler = messageHandler;
	}

	public void attach(Activity activity, LoaderDialog loaderDialog) {


		// When the activity changes, the incoming loader is hidden; the previously stored loader
		// is replaced without being hidden.
		if(activity !=this.activity && loaderDialog !=null){
			loaderDialog.hide();
		}

		this.activity = activity;
		this.loaderDialog = loaderDialog;


	}
}
