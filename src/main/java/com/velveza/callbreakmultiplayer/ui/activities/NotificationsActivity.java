/*
 * Shows the notifications passed in the intent extra "data". onCreate finds the views, scales
 * sizes and fonts, then parses the payload into ChatMessage items shown in a three-column grid and
 * resets the stored notification count. Without the extra, the activity finishes at once. On every
 * resume it attaches itself and its loader to the shared ServerConnection.
 */
package com.velveza.callbreakmultiplayer.ui.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.utils.LayoutHelper;
import com.velveza.callbreakmultiplayer.utils.LoaderDialog;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import app.chips.ChipsRequestAdapter;
import app.cardgame.core.decorations.GridDividerDecoration;
import app.models.ChatMessage;
import app.socket.ServerConnection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsActivity extends AppCompatActivity {
    private LayoutHelper layoutScaler;
    private ServerConnection socketHelper;
    private LoaderDialog loader;
    private TextView titleView, noDataView;
    private ImageView cancelButton;
    private RecyclerView recyclerView;
    private ChipsRequestAdapter adapter;
    /**
     * The adapter holds this same list, so later loads clear and refill it in place instead of
     * replacing it.
     */
    private ArrayList<ChatMessage> notifications;

    private void initViews() {
        titleView = (TextView) findViewById(R.id.txtTitle);
        noDataView = (TextView) findViewById(R.id.txtNoData);
        recyclerView = (RecyclerView) findViewById(R.id.notificationsRecycler);
        cancelButton = (ImageView) findViewById(R.id.imgCancel);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        GridDividerDecoration itemDecoration = new GridDividerDecoration(this, 0, 3);
        itemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.table_line_vertical));

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(itemDecoration);

        //set text
        titleView.setText(Html.fromHtml("<b><u>NOTIFICATIONS</u></b>"));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Fills the list with one ChatMessage per element of the "data" array. A missing key or wrong
     * type throws JSONException out of the loop, so later items are not added and the adapter and
     * empty-view steps below are skipped.
     */
    private void loadNotifications(String data) throws JSONException {
        JSONObject object = new JSONObject(data);

        JSONArray jsonArray = object.getJSONArray("data");
        if (notifications == null) {
            notifications = new ArrayList<>();
        } else {
            notifications.clear();
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            ChatMessage notification = new ChatMessage();

            notification.setType(jsonArray.getJSONObject(i).getString("type"));
            // Type "RSC" adds a chip amount and "msg" adds a text, matched without regard to case.
            // Any other type keeps only the common fields read below.
            if (notification.getType().equalsIgnoreCase("RSC")) {
                notification.setChips(jsonArray.getJSONObject(i).getLong("chips"));
            } else if (notification.getType().equalsIgnoreCase("msg")) {
                notification.setMessage(jsonArray.getJSONObject(i).getString("msg"));
            }

            notification.setId(jsonArray.getJSONObject(i).getString("_id"));
            notification.setFrom(jsonArray.getJSONObject(i).getString("from"));
            notification.setDate(jsonArray.getJSONObject(i).getString("at"));
            // The sender's name and picture come from the nested user_data object.
            notification.setUserName(jsonArray.getJSONObject(i).getJSONObject("user_data").getString("un"));
            notification.setProfilePic(jsonArray.getJSONObject(i).getJSONObject("user_data").getString("pp"));

            notifications.add(notification);
        }

        // The first load creates the adapter around the shared list. Later loads only notify it,
        // because it already points at the refilled list.
        if (adapter == null) {
            adapter = new ChipsRequestAdapter(this, notifications, noDataView);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // An empty "data" array shows the no-data text in place of the grid.
        if (notifications.size() == 0) {
            noDataView.setVisibility(View.VISIBLE);
        } else {
            noDataView.setVisibility(View.GONE);
        }

    }

    private void applyLayoutSizes() {
        layoutScaler.applyLayout(cancelButton, PreferenceManager.scaleWidth(80), PreferenceManager.scaleWidth(80), 0, PreferenceManager.scaleHeight(15), PreferenceManager.scaleHeight(15), 0);

        layoutScaler.applyLayout(recyclerView, ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT
                , PreferenceManager.scaleHeight(25), PreferenceManager.scaleHeight(25), PreferenceManager.scaleHeight(25), PreferenceManager.scaleHeight(25));
    }

    private void applyTextSizes() {
        // setTextSize uses pixel units here, so the value from scaleTextSize is applied as pixels
        // with no extra density scaling.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(48));
        noDataView.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(30));

        titleView.setTypeface(PreferenceManager.fontTypeface);
        noDataView.setTypeface(PreferenceManager.fontTypeface);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        layoutScaler = LayoutHelper.getInstance();
        socketHelper = ServerConnection.getInstance();
        loader = new LoaderDialog(NotificationsActivity.this);
        initViews();
        applyLayoutSizes();
        applyTextSizes();
        try {
            // Missing extras or a missing "data" key ends the screen. finish() does not return
            // from onCreate, so the else branch is what keeps the parse from running.
            if (getIntent().getExtras() == null || !getIntent().getExtras().containsKey("data")) {
                finish();
            } else {
                loadNotifications(getIntent().getExtras().getString("data"));
                // The count is reset only after a parse that succeeds. A JSONException jumps to
                // the catch and leaves the count unchanged.
                PreferenceManager.setNotificationCount(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Attaching in onResume points the shared connection back at this activity each time it
        // returns to the foreground.
        socketHelper.attach(NotificationsActivity.this, loader);
    }
}
