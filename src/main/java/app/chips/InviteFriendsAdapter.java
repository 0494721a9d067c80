/*
 * Lists friends who can be invited to a game room, showing avatar, name and an online marker, and
 * sends an invite when a row's button is pressed. Online friends are invited through the shared
 * GameRequests client with a JSON array holding one user id. Offline friends get a
 * NotificationSendTask started with the code "GE". Either way the friend is then taken out of the
 * adapter's list, so each friend can be invited once per list load. setFriends swaps in a new list
 * and redraws every row.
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
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.constants.GameRequests;
import com.velveza.callbreakmultiplayer.utils.LayoutHelper;
import com.velveza.callbreakmultiplayer.utils.LoaderDialog;
import com.velveza.callbreakmultiplayer.utils.NotificationSendTask;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import app.models.Friend;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.json.JSONArray;

public class InviteFriendsAdapter extends RecyclerView.Adapter<InviteFriendsAdapter.InviteFriendViewHolder> {

    private Activity activity;
    private ArrayList<Friend> friends;
    /**
     * Room that every invite from this adapter points to. It is fixed for the adapter's lifetime.
     */
    private String roomId;
    private AppData appData;
    private GameRequests gameClient;

    public InviteFriendsAdapter(Activity activity, LoaderDialog loaderDialog, ArrayList<Friend> friends, String roomId) {
        this.activity = activity;
        this.friends = friends;
        this.roomId = roomId;
        this.appData = AppData.getInstance();
        this.gameClient = GameRequests.getInstance();
    }

    /**
     * Keeps the passed reference rather than a copy and redraws all rows.
     */
    public void setFriends(ArrayList<Friend> friends) {
        this.friends = friends;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(InviteFriendViewHolder holder, final int position) {
        final Friend friend = friends.get(position);
        String avatar = friend.getProfileImage();
        // Relative image paths are resolved against the server prefix
        if (avatar.contains("http")) {
            Glide.with(activity).load(avatar)
                    .apply(new RequestOptions().placeholder(R.drawable.user_default))
                    .into(holder.avatar);
        } else {
            Glide.with(activity).load(appData.serverUrl + avatar)
                    .apply(new RequestOptions().placeholder(R.drawable.user_default))
                    .into(holder.avatar);
        }
        holder.nameText.setText(friend.getName());
        // Online state is read at bind time. INVISIBLE rather than GONE keeps the dot's space in
        // the layout.
        if (friend.isOnline()) {
            holder.onlineDot.setVisibility(View.VISIBLE);
        } else {
            holder.onlineDot.setVisibility(View.INVISIBLE);
        }
        holder.inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println(">>>> is online:::" + friend.isOnline());
                // Online state is read again at click time from the same Friend object, so a
                // change after binding selects the other branch.
                if (friend.isOnline()) {
                    // sendInviteFriends takes a JSON array. Here it carries only this friend's id,
                    // so it looks like [id].
                    JSONArray invitees = new JSONArray();
                    invitees.put(friend.getUserId());
                    gameClient.sendInviteFriends(invitees, roomId);
                } else {
                    // Offline friends are invited through a push notification
                    ArrayList<Friend> recipients = new ArrayList<>();
                    recipients.add(friend);
                    // The recipients list holds just this friend, and "GE" is the task's only
                    // argument.
                    new NotificationSendTask(recipients, roomId).execute("GE");
                }
                System.out.println(">>>> room id:::" + roomId);
                // This is the adapter's field list; the local list from the offline branch is out
                // of scope here. The friend is removed by itself, as rows shift after a removal.
                friends.remove(friend);
                // Full redraw after the removal, so the list shrinks by one row, e.g. five friends
                // become four rows.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public InviteFriendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.invite_friends_item, parent, false);
        return new InviteFriendViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    class InviteFriendViewHolder extends RecyclerView.ViewHolder {

        LinearLayout profileLayout;
        CircleImageView avatar;
        ImageView onlineDot;
        TextView nameText;
        Button inviteButton;

        /**
         * Looks up the row's views and applies scaled sizes, margins and fonts once per inflated
         * row.
         */
        public InviteFriendViewHolder(View itemView) {
            super(itemView);
            profileLayout = (LinearLayout) itemView.findViewById(R.id.profileLayout);
            avatar = (CircleImageView) itemView.findViewById(R.id.imgUserProfile);
            onlineDot = (ImageView) itemView.findViewById(R.id.imgOnlineDot);
            nameText = (TextView) itemView.findViewById(R.id.txtUserName);
            inviteButton = (Button) itemView.findViewById(R.id.btnInvite);

            LayoutHelper helper = LayoutHelper.getInstance();
            // Profile block measures scaleWidth(450) by scaleHeight(90), so its width and height
            // follow separate screen scales.
            helper.setSizeWithMargins(profileLayout, PreferenceManager.scaleWidth(450), PreferenceManager.scaleHeight(90), 0,
                    PreferenceManager.scaleHeight(10), PreferenceManager.scaleWidth(30), 0);
            helper.setSize(inviteButton, LinearLayout.LayoutParams.MATCH_PARENT, PreferenceManager.scaleHeight(65));
            helper.setSize(avatar, LinearLayout.LayoutParams.MATCH_PARENT, PreferenceManager.scaleHeight(75));
            helper.setSizeWithMargins(nameText, LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, PreferenceManager.scaleWidth(10), 0, PreferenceManager.scaleWidth(10), 0);
            // The online dot uses scaleWidth(15) for both sides, so it stays square on any screen
            // shape.
            helper.setSizeWithMargins(onlineDot, PreferenceManager.scaleWidth(15), PreferenceManager.scaleWidth(15), 0, 0, PreferenceManager.scaleWidth(5), PreferenceManager.scaleWidth(5));

            // Pixel units, so scaleTextSize's result is used as given without further font
            // scaling.
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(26));
            inviteButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(26));

            nameText.setTypeface(PreferenceManager.fontTypeface);
            inviteButton.setTypeface(PreferenceManager.fontTypeface);
        }

    }

}
