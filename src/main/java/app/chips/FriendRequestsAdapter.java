/*
 * Shows pending friend requests in a RecyclerView, one row per Friend with avatar, chip count,
 * name, and accept and reject buttons. Either button removes that Friend from the list the caller
 * passed in, reports the choice to the RequestActionListener if one is set, and redraws the whole
 * list. No server request is sent from this class, so the listener is the only way the answer
 * leaves it.
 */
package app.chips;

import android.app.Activity;
import androidx.recyclerview.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.utils.LayoutHelper;
import com.velveza.callbreakmultiplayer.utils.LoaderDialog;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import app.models.Friend;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class FriendRequestsAdapter extends RecyclerView.Adapter<FriendRequestsAdapter.RequestViewHolder> {
    private Activity activity;
    /**
     * The caller's list itself, not a copy: removals made by the buttons are visible to whoever
     * holds it.
     */
    private ArrayList<Friend> requests;
    private AppData appData;
    /**
     * May stay null; rows are still removed on a tap, and only the report is skipped.
     */
    private RequestActionListener requestListener;

    public interface RequestActionListener {
        /**
         * accepted is true for the accept button and false for reject.
         */
        void onRequestResponded(Friend friend, boolean accepted);
    }

    /**
     * Caches the row's views and sizes them once when the holder is created, so binding only fills
     * in content.
     */
    class RequestViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout mainLayout;
        LinearLayout buttonsLayout;
        LinearLayout chipsLayout;
        CircleImageView profileImage;
        ImageView chipsIcon;
        TextView userNameText;
        TextView userChipsText;
        Button acceptButton;
        Button rejectButton;

        public RequestViewHolder(View view) {
            super(view);
            this.mainLayout = (RelativeLayout) view.findViewById(R.id.mainItemLayout);
            this.buttonsLayout = (LinearLayout) view.findViewById(R.id.btnsLinear);
            this.chipsLayout = (LinearLayout) view.findViewById(R.id.userChipsLinear);
            this.profileImage = (CircleImageView) view.findViewById(R.id.imgUserProfile);
            this.chipsIcon = (ImageView) view.findViewById(R.id.icnChips);
            this.userNameText = (TextView) view.findViewById(R.id.txtUserName);
            this.userChipsText = (TextView) view.findViewById(R.id.txtUserChips);
            this.acceptButton = (Button) view.findViewById(R.id.btnAccept);
            this.rejectButton = (Button) view.findViewById(R.id.btnReject);
            LayoutHelper layoutHelper = LayoutHelper.getInstance();
            // Sizes are scaled from design units.
            layoutHelper.setSizeAndMargins(this.mainLayout, PreferenceManager.getScaledWidth(430), ViewGroup.LayoutParams.WRAP_CONTENT, 0, PreferenceManager.getScaledHeight(20), 0, 0);
            layoutHelper.setSizeAndMargins(this.buttonsLayout, ViewGroup.LayoutParams.MATCH_PARENT, PreferenceManager.getScaledHeight(65), 0, PreferenceManager.getScaledHeight(10), 0, 0);
            layoutHelper.setSizeAndMargins(this.chipsLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, PreferenceManager.getScaledHeight(5), 0, 0);
            layoutHelper.setSizeAndMargins(this.userChipsText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, PreferenceManager.getScaledWidth(10), 0, 0, 0);
            // Widths use getScaledWidth and heights getScaledHeight; the avatar and chip icon use
            // the width scale on both sides to stay square.
            layoutHelper.setSizeAndMargins(this.profileImage, PreferenceManager.getScaledWidth(90), PreferenceManager.getScaledWidth(90), 0, 0, PreferenceManager.getScaledWidth(15), 0);
            layoutHelper.setSize(this.chipsIcon, PreferenceManager.getScaledWidth(30), PreferenceManager.getScaledWidth(30));
            // COMPLEX_UNIT_PX means the scaled size is taken as raw pixels.
            this.userNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledTextSize(30));
            this.userChipsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledTextSize(26));
            this.acceptButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledTextSize(26));
            this.rejectButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledTextSize(26));
            this.userNameText.setTypeface(PreferenceManager.fontTypeface);
            this.userChipsText.setTypeface(PreferenceManager.fontTypeface);
            this.acceptButton.setTypeface(PreferenceManager.fontTypeface);
            this.rejectButton.setTypeface(PreferenceManager.fontTypeface);
        }
    }

    /**
     * appData supplies the server prefix for relative avatar paths and the chip formatting.
     */
    public FriendRequestsAdapter(Activity activity, LoaderDialog loaderDialog, ArrayList<Friend> arrayList) {
        this.activity = activity;
        this.requests = arrayList;
        this.appData = AppData.getInstance();
    }

    @Override
    public void onBindViewHolder(RequestViewHolder requestViewHolder, final int position) {
        // The Friend object is captured, not the index, so a tap removes the right entry even
        // after earlier rows have gone and positions have shifted.
        final Friend friend = this.requests.get(position);
        // A null path would throw NullPointerException at the contains check below.
        String profileImage = friend.getProfileImage();
        // Any path containing "http" is loaded as a full URL. Anything else is treated as relative
        // and prefixed with appData.serverUrl.
        if (profileImage.contains("http")) {
            // Example: a path beginning with "https" loads as given, while "img/a.png" becomes
            // serverUrl followed by "img/a.png". The placeholder shows until Glide finishes.
            Glide.with(this.activity).load(profileImage).apply(new RequestOptions().placeholder(R.drawable.user_default)).into(requestViewHolder.profileImage);
        } else {
            Glide.with(this.activity).load(this.appData.serverUrl + profileImage).apply(new RequestOptions().placeholder(R.drawable.user_default)).into(requestViewHolder.profileImage);
        }
        // The chip count is formatted by appData and turned into text by the empty-string prefix.
        requestViewHolder.userChipsText.setText("" + this.appData.formatNumber(friend.getChips()));
        requestViewHolder.userNameText.setText(friend.getName());
        requestViewHolder.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                // The row is removed before the listener runs, so the listener sees the list
                // without this friend. The friend object itself is still passed in. A row already
                // removed (a second quick tap) does nothing.
                if (!FriendRequestsAdapter.this.requests.remove(friend)) {
                    return;
                }
                if (FriendRequestsAdapter.this.requestListener != null) {
                    FriendRequestsAdapter.this.requestListener.onRequestResponded(friend, true);
                }
                // A full refresh rather than a single-item notify, because every later row shifts
                // up.
                FriendRequestsAdapter.this.notifyDataSetChanged();
            }
        });
        // Mirrors the accept button, reporting false instead of true.
        requestViewHolder.rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                // Same guard as accept: ArrayList.remove(Object) drops the first entry equal to
                // friend and returns false when none is left, which ends the tap.
                if (!FriendRequestsAdapter.this.requests.remove(friend)) {
                    return;
                }
                if (FriendRequestsAdapter.this.requestListener != null) {
                    FriendRequestsAdapter.this.requestListener.onRequestResponded(friend, false);
                }
                FriendRequestsAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public RequestViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Rows are inflated against the parent without attaching, so RecyclerView can add them
        // itself.
        return new RequestViewHolder(LayoutInflater.from(this.activity).inflate(R.layout.friends_requests_list_item, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        // Shrinks as soon as a button removes a request, before the refresh runs.
        return this.requests.size();
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    public void setRequestListener(RequestActionListener requestActionListener) {
        this.requestListener = requestActionListener;
    }
}
