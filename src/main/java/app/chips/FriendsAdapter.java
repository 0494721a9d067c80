/*
 * Shows the player's friends in a RecyclerView, one row per Friend with avatar, chip count, name,
 * an online dot, and join, block and message buttons. Join is enabled only when the friend has a
 * table id, and a tap shows the loader and asks the server to join that table. Block and Unblock
 * both take the row out of the current list, flip the friend's flag, tell the BlockListener,
 * redraw the list and send the matching request. setFriends swaps in a new list at any time.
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
import com.velveza.callbreakmultiplayer.constants.GameRequests;
import com.velveza.callbreakmultiplayer.utils.LayoutHelper;
import com.velveza.callbreakmultiplayer.utils.LoaderDialog;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import app.models.Friend;
import app.popups.MessageDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.FriendViewHolder> {
    private Activity activity;
    /**
     * The caller's list, not a copy, until setFriends replaces it; block taps remove from
     * whichever list is current.
     */
    private ArrayList<Friend> friends;
    /**
     * Singleton that sends the join, block and unblock requests.
     */
    private GameRequests gameRequests;
    /**
     * Passed in by the caller; this class only shows it on join and never hides it.
     */
    private LoaderDialog loadingIndicator;
    private AppData appData;
    /**
     * May stay null; block changes still happen, and only the report is skipped.
     */
    private BlockListener blockListener;
    /**
     * One dialog per adapter, reused for every row's message button.
     */
    private MessageDialog friendDialog;

    public interface BlockListener {
        /**
         * blocked is the friend's new state after the tap.
         */
        void onBlockChanged(Friend friend, boolean blocked);
    }

    /**
     * Caches each row's views and applies the scaled sizes and fonts once per holder.
     */
    class FriendViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout mainLayout;
        LinearLayout buttonsLayout;
        LinearLayout chipsLayout;
        CircleImageView profileImage;
        ImageView chipsIcon;
        ImageView onlineDot;
        TextView userNameText;
        TextView userChipsText;
        Button joinButton;
        ImageView messageButton;
        Button blockButton;

        public FriendViewHolder(View view) {
            super(view);
            this.mainLayout = (RelativeLayout) view.findViewById(R.id.mainItemLayout);
            this.buttonsLayout = (LinearLayout) view.findViewById(R.id.btnsLinear);
            this.chipsLayout = (LinearLayout) view.findViewById(R.id.userChipsLinear);
            this.profileImage = (CircleImageView) view.findViewById(R.id.imgUserProfile);
            this.chipsIcon = (ImageView) view.findViewById(R.id.icnChips);
            this.onlineDot = (ImageView) view.findViewById(R.id.imgOnlineDot);
            this.userNameText = (TextView) view.findViewById(R.id.txtUserName);
            this.userChipsText = (TextView) view.findViewById(R.id.txtUserChips);
            this.joinButton = (Button) view.findViewById(R.id.btnJoin);
            this.messageButton = (ImageView) view.findViewById(R.id.btnMessage);
            this.blockButton = (Button) view.findViewById(R.id.btnBlock);
            LayoutHelper layoutHelper = LayoutHelper.getInstance();
            // Same scaled layout as the request rows.
            layoutHelper.setSizeAndMargins(this.mainLayout, PreferenceManager.getScaledWidth(430), ViewGroup.LayoutParams.WRAP_CONTENT, 0, PreferenceManager.getScaledHeight(20), 0, 0);
            layoutHelper.setSizeAndMargins(this.buttonsLayout, ViewGroup.LayoutParams.MATCH_PARENT, PreferenceManager.getScaledHeight(65), 0, PreferenceManager.getScaledHeight(10), 0, 0);
            layoutHelper.setSizeAndMargins(this.chipsLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, PreferenceManager.getScaledHeight(5), 0, 0);
            layoutHelper.setSizeAndMargins(this.userChipsText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, PreferenceManager.getScaledWidth(10), 0, 0, 0);
            layoutHelper.setSizeAndMargins(this.profileImage, PreferenceManager.getScaledWidth(90), PreferenceManager.getScaledWidth(90), 0, 0, PreferenceManager.getScaledWidth(15), 0);
            layoutHelper.setSize(this.chipsIcon, PreferenceManager.getScaledWidth(30), PreferenceManager.getScaledWidth(30));
            // The online dot is a small square sized from the width scale on both sides.
            layoutHelper.setSizeAndMargins(this.onlineDot, PreferenceManager.getScaledWidth(15), PreferenceManager.getScaledWidth(15), 0, 0, PreferenceManager.getScaledWidth(25), PreferenceManager.getScaledWidth(5));
            this.userNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledTextSize(30));
            this.userChipsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledTextSize(26));
            this.joinButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledTextSize(26));
            this.blockButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.getScaledTextSize(26));
            this.userNameText.setTypeface(PreferenceManager.fontTypeface);
            this.userChipsText.setTypeface(PreferenceManager.fontTypeface);
            this.joinButton.setTypeface(PreferenceManager.fontTypeface);
            this.blockButton.setTypeface(PreferenceManager.fontTypeface);
        }
    }

    public FriendsAdapter(Activity activity, LoaderDialog loaderDialog, ArrayList<Friend> arrayList) {
        this.activity = activity;
        this.loadingIndicator = loaderDialog;
        this.friends = arrayList;
        this.appData = AppData.getInstance();
        this.gameRequests = GameRequests.getInstance();
        // The message dialog is built here once, tied to this activity.
        this.friendDialog = new MessageDialog(activity);
    }

    public void setFriends(ArrayList<Friend> arrayList) {
        // Swaps the reference, not the contents, then redraws every row; the old list is not
        // modified.
        this.friends = arrayList;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(FriendViewHolder friendViewHolder, final int position) {
        // Capturing the Friend rather than the index lets the block tap remove the right entry
        // after other rows have gone.
        final Friend friend = this.friends.get(position);
        String profileImage = friend.getProfileImage();
        if (profileImage.contains("http")) {
            Glide.with(this.activity).load(profileImage).apply(new RequestOptions().placeholder(R.drawable.user_default)).into(friendViewHolder.profileImage);
        } else {
            Glide.with(this.activity).load(this.appData.serverUrl + profileImage).apply(new RequestOptions().placeholder(R.drawable.user_default)).into(friendViewHolder.profileImage);
        }
        friendViewHolder.userChipsText.setText("" + this.appData.formatNumber(friend.getChips()));
        friendViewHolder.userNameText.setText(friend.getName());
        // A table id that is neither null nor empty enables join with the red background; null or
        // "" disables it and shows the disabled background. Both branches set both properties, as
        // holders are recycled.
        if (friend.getTableId() != null && !friend.getTableId().equalsIgnoreCase("")) {
            friendViewHolder.joinButton.setEnabled(true);
            friendViewHolder.joinButton.setBackgroundResource(R.drawable.btn_red);
        } else {
            friendViewHolder.joinButton.setEnabled(false);
            friendViewHolder.joinButton.setBackgroundResource(R.drawable.btn_disabled);
        }
        if (friend.isOnline()) {
            // The else branch uses INVISIBLE, so the dot keeps its space and rows stay aligned.
            friendViewHolder.onlineDot.setVisibility(View.VISIBLE);
        } else {
            friendViewHolder.onlineDot.setVisibility(View.INVISIBLE);
        }
        // The label follows the current flag, and the click handler below branches on the same
        // flag.
        if (friend.isBlocked()) {
            friendViewHolder.blockButton.setText("Unblock");
        } else {
            friendViewHolder.blockButton.setText("Block");
        }
        friendViewHolder.joinButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                try {
                    // Any exception while showing the loader is printed, and the join request is
                    // still sent.
                    FriendsAdapter.this.loadingIndicator.show("Joining friend's table...");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A disabled button gets no clicks, so this normally runs only with a non-empty
                // table id.
                FriendsAdapter.this.gameRequests.sendJoinFriendTable(friend.getTableId());
            }
        });
        friendViewHolder.blockButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                // Unblocking and blocking both remove the row from this list. They differ in the
                // flag set, the server request sent, and the event logging. A row already removed
                // (a second quick tap) does nothing.
                if (friend.isBlocked()) {
                    if (!FriendsAdapter.this.friends.remove(friend)) {
                        return;
                    }
                    // The flag is flipped only after the removal succeeds, so a repeated tap
                    // cannot flip it back.
                    friend.setBlocked(false);
                    if (FriendsAdapter.this.blockListener != null) {
                        FriendsAdapter.this.blockListener.onBlockChanged(friend, false);
                    }
                    // Full refresh, because later rows shift.
                    FriendsAdapter.this.notifyDataSetChanged();
                    // The server is told only after the local list changes, so the row disappears
                    // without waiting on a reply.
                    FriendsAdapter.this.gameRequests.sendUnblockUser(friend.getUserId(), friend.getUid());
                    return;
                }
                if (!FriendsAdapter.this.friends.remove(friend)) {
                    return;
                }
                // Mirrors the unblock path with the flag set to true.
                friend.setBlocked(true);
                if (FriendsAdapter.this.blockListener != null) {
                    FriendsAdapter.this.blockListener.onBlockChanged(friend, true);
                }
                FriendsAdapter.this.notifyDataSetChanged();
                FriendsAdapter.this.gameRequests.sendBlockUser(friend.getUserId(), friend.getUid());
                // Only blocking is logged; the unblock path returns before this.
                FriendsAdapter.this.appData.logEvent("Blocked friend", "Blocked Friend", "Blocked Friend");
            }
        });
        friendViewHolder.messageButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                // Opens the shared dialog for this row's friend.
                FriendsAdapter.this.friendDialog.showForProfile(friend);
            }
        });
    }

    @Override
    public FriendViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated against the parent without attaching, so RecyclerView adds the row itself.
        return new FriendViewHolder(LayoutInflater.from(this.activity).inflate(R.layout.friends_list_item, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        // Counts the current list, which shrinks right after a block tap.
        return this.friends.size();
    }

    /**
     * Keeps one listener; setting another replaces it.
     */
    public void setBlockListener(BlockListener blockListener) {
        this.blockListener = blockListener;
    }
}
