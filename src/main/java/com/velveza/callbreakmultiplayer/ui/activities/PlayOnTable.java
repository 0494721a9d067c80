/*
 * Lists the tables passed in the intent extra "data" and reacts to server replies about them.
 * loadTables fills a vertical list, and messageHandler, which onResume registers on the shared
 * ServerConnection, handles the replies. A status 1 reply to message 1003 opens the three-deck or
 * the regular playing screen depending on totalDeck. A 501 reply offers to buy chips, and the
 * chips reply (1020) that follows opens ChipsStore.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.constants.GameRequests;
import com.velveza.callbreakmultiplayer.utils.LayoutHelper;
import com.velveza.callbreakmultiplayer.utils.LoaderDialog;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import app.chips.TableSelectAdapter;
import app.popups.RejoinPopup;
import app.models.TableInfo;
import app.socket.ServerConnection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayOnTable extends AppCompatActivity {
    /**
     * Built once in onCreate and registered again on every resume. It acts only on messages 1003
     * and 1020.
     */
    private Handler messageHandler;
    private ServerConnection socketHelper;
    private AppData appData;
    private LayoutHelper layoutScaler;
    private GameRequests gameRequests;
    private LoaderDialog loader;

    private TextView titleView, tableNameView, playersView, bootValueView;
    private RelativeLayout boxLayout;
    private LinearLayout headersLayout;
    private ImageView cancelButton;
    private RecyclerView tablesRecycler;

    private TableSelectAdapter tablesAdapter;

    private ArrayList<TableInfo> tables;

    /**
     * One popup is reused for every 501 reply, and its button listener is set anew each time.
     */
    private RejoinPopup alertDialog;

    private void initViews() {
        titleView = (TextView) findViewById(R.id.txtPlayOnTableTitle);
        tableNameView = (TextView) findViewById(R.id.txtTableName);
        playersView = (TextView) findViewById(R.id.txtPlayers);
        bootValueView = (TextView) findViewById(R.id.txtBootValue);

        boxLayout = (RelativeLayout) findViewById(R.id.boxLayout);

        headersLayout = (LinearLayout) findViewById(R.id.listHeadersLinear);
        cancelButton = (ImageView) findViewById(R.id.imgCancel);
        tablesRecycler = (RecyclerView) findViewById(R.id.tablesRecycler);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        tablesRecycler.setLayoutManager(layoutManager);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //set text
        titleView.setText(Html.fromHtml("<b><u>PLAY ON TABLE</b></u>"));

    }

    /**
     * Handler(Callback) binds to the looper of the thread that creates it, here the main thread
     * from onCreate, so the branches can touch views and start activities.
     */
    private void initMessageHandler() {
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The loader is hidden before parsing, so it goes away even when the reply is not
                // valid JSON.
                if (msg.what == 1003) {
                    try {
                        loader.hide();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject object = new JSONObject(msg.obj.toString());   // converting string response to json object
                        int status = object.getInt("sc");

                        // Status 1 forwards the whole raw reply as the next screen's "data" extra.
                        // totalDeck 3 opens PlayingScreen3Deck, and any other value opens
                        // PlayingScreen.
                        if (status == 1) {
                            if (object.getJSONObject("data").getInt("totalDeck") == 3) {
                                Intent i = new Intent(PlayOnTable.this, PlayingScreen3Deck.class);
                                i.putExtra("data", msg.obj.toString());
                                startActivity(i);
                            } else {
                                Intent i = new Intent(PlayOnTable.this, PlayingScreen.class);
                                i.putExtra("data", msg.obj.toString());
                                startActivity(i);
                            }
                        } else if (status == 501) {
                            alertDialog.showRejoin("Alert", object.getString("Message"), "Buy Chips", "Cancel");
                            alertDialog.setListener(new RejoinPopup.ButtonCallback() {
                                @Override
                                public void onPositive(Dialog dialog) {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        // The loader is shown before the request and stays up
                                        // until the 1020 branch below hides it.
                                        loader.show("Getting chips data...");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    gameRequests.sendChipsList();  // requesting chips list
                                }

                                @Override
                                public void onNegative(Dialog dialog) {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 1020) {  // chips data response
                    try {
                        loader.hide();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject object = new JSONObject(msg.obj.toString());   // converting string response to json object
                        int status = object.getInt("sc");

                        // Only status 1 opens the store, which slides in from the left with no
                        // exit animation and again receives the whole reply as "data".
                        if (status == 1) {
                            // moving to ChipsStore activity to buy chips
                            Intent chipsStore = new Intent(PlayOnTable.this, ChipsStore.class);
                            chipsStore.putExtra("data", msg.obj.toString());
                            startActivity(chipsStore);
                            overridePendingTransition(android.R.anim.slide_in_left, 0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Returning false means the message is not marked as handled, so
                // Handler.handleMessage also runs, and that method does nothing on a plain
                // Handler.
                return false;
            }
        });
    }

    /**
     * Finishes when the extra is absent. Otherwise each entry must have tblname, _id, tblbet_value
     * and totalplayer; a missing key throws before the adapter is set, so the list shows nothing.
     */
    private void loadTables() {
        if (getIntent().getExtras() == null || !getIntent().getExtras().containsKey("data")) {
            finish();
        } else {
            String response = getIntent().getExtras().getString("data");
            tables = new ArrayList<>();
            try {
                JSONObject object = new JSONObject(response);
                JSONArray array = object.getJSONArray("data");

                for (int i = 0; i < array.length(); i++) {
                    TableInfo model = new TableInfo();
                    model.setName(array.getJSONObject(i).getString("tblname"));
                    model.setId(array.getJSONObject(i).getString("_id"));
                    model.setBootValue(array.getJSONObject(i).getLong("tblbet_value"));
                    model.setTotalPlayers(array.getJSONObject(i).getInt("totalplayer"));

                    tables.add(model);
                }

                tablesAdapter = new TableSelectAdapter(PlayOnTable.this, tables, loader);
                tablesRecycler.setAdapter(tablesAdapter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    private void applyLayoutSizes() {
        layoutScaler.applyLayout(titleView, ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, 0, PreferenceManager.scaleHeight(20), 0, 0);

        layoutScaler.applyLayout(boxLayout, ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT,
                PreferenceManager.scaleWidth(80), PreferenceManager.scaleWidth(50), PreferenceManager.scaleWidth(80), PreferenceManager.scaleWidth(50));

        layoutScaler.applyLayout(cancelButton, PreferenceManager.scaleWidth(80), PreferenceManager.scaleWidth(80), 0, PreferenceManager.scaleHeight(15), PreferenceManager.scaleHeight(15), 0);

        layoutScaler.applyLayout(headersLayout, ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT,
                PreferenceManager.scaleWidth(40), PreferenceManager.scaleHeight(15), PreferenceManager.scaleWidth(40), PreferenceManager.scaleHeight(10));

        layoutScaler.applyLayout(tablesRecycler, ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT,
                PreferenceManager.scaleWidth(50), 0, PreferenceManager.scaleWidth(50), PreferenceManager.scaleHeight(30));
    }

    private void applyTextSizes() {
        // setTextSize uses pixel units, so the scaled values are applied as pixels directly.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(48));
        tableNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(38));
        playersView.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(38));
        bootValueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(38));

        titleView.setTypeface(PreferenceManager.fontTypeface);
        tableNameView.setTypeface(PreferenceManager.fontTypeface);
        playersView.setTypeface(PreferenceManager.fontTypeface);
        bootValueView.setTypeface(PreferenceManager.fontTypeface);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before the size methods and loadTables, which use the views it finds.
        // The handler is only built here and receives nothing until onResume registers it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_on_table);
        layoutScaler = LayoutHelper.getInstance();
        appData = AppData.getInstance();
        socketHelper = ServerConnection.getInstance();
        gameRequests = GameRequests.getInstance();
        loader = new LoaderDialog(this);
        alertDialog = new RejoinPopup(this);

        initViews();
        initMessageHandler();
        applyLayoutSizes();
        applyTextSizes();
        loadTables();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both calls repeat on every resume, so the shared connection is pointed at this
        // activity's handler again after a screen it started closes.
        socketHelper.setHandler(messageHandler);
        socketHelper.attach(this, loader);
    }
}
