/*
 * Shows friends as checkable rows for choosing who receives chips. The selection is stored on each
 * Friend object, not in the adapter or its views: binding copies isSelected onto the check box,
 * and a tap flips it. Whoever holds the same Friend objects can read the choices from them.
 * setUsers swaps in a new list and redraws every row.
 */
package app.chips;

import android.app.Activity;
import androidx.recyclerview.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.utils.LayoutHelper;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import app.models.Friend;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class SendChipsAdapter extends RecyclerView.Adapter<SendChipsAdapter.SendChipsViewHolder> {

    private Activity activity;
    private ArrayList<Friend> users;
    private AppData appData;

    public SendChipsAdapter(Activity activity, ArrayList<Friend> users) {
        this.activity = activity;
        this.users = users;
        appData = AppData.getInstance();
    }

    /**
     * Keeps the passed reference. Selection flags stay on the Friend objects, so they survive the
     * swap only if the same objects are passed again.
     */
    public void setUsers(ArrayList<Friend> users) {
        this.users = users;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(SendChipsViewHolder holder, final int position) {
        final Friend user = users.get(position);
        String avatar = user.getProfileImage();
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
        holder.nameText.setText(user.getName());
        // The check state is set from the model on every bind; otherwise a recycled row's box
        // would keep the previous friend's tick.
        if (user.isSelected()) {
            holder.selectCheckBox.setChecked(true);
        } else {
            holder.selectCheckBox.setChecked(false);
        }
        // A click listener rather than a change listener: setChecked above fires change listeners
        // but not click listeners, so rebinding never flips the model.
        holder.selectCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check box has already toggled itself when this runs. The model is flipped to
                // match, e.g. false becomes true on the first tap.
                user.setSelected(!user.isSelected());
            }
        });
    }

    @Override
    public SendChipsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.send_chips_item, parent, false);
        return new SendChipsViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    class SendChipsViewHolder extends RecyclerView.ViewHolder {

        LinearLayout profileLayout;
        CircleImageView avatar;
        CheckBox selectCheckBox;
        TextView nameText;

        public SendChipsViewHolder(View itemView) {
            super(itemView);

            profileLayout = (LinearLayout) itemView.findViewById(R.id.profileLayout);
            avatar = (CircleImageView) itemView.findViewById(R.id.imgUserProfile);
            selectCheckBox = (CheckBox) itemView.findViewById(R.id.chkUser);
            nameText = (TextView) itemView.findViewById(R.id.txtUserName);

            LayoutHelper helper = LayoutHelper.getInstance();
            helper.setSizeWithMargins(profileLayout, PreferenceManager.scaleWidth(370), PreferenceManager.scaleHeight(90), 0,
                    PreferenceManager.scaleHeight(10), PreferenceManager.scaleWidth(50), 0);
            // Both avatar sides use scaleHeight(70), so it stays square.
            helper.setSize(avatar, PreferenceManager.scaleHeight(70), PreferenceManager.scaleHeight(70));
            helper.setSizeWithMargins(nameText, PreferenceManager.scaleWidth(190), LinearLayout.LayoutParams.WRAP_CONTENT,
                    PreferenceManager.scaleWidth(10), 0, PreferenceManager.scaleWidth(10), 0);
            // The check box is a scaleWidth(50) square with scaled side margins of 10.
            helper.setSizeWithMargins(selectCheckBox, PreferenceManager.scaleWidth(50), PreferenceManager.scaleWidth(50),
                    PreferenceManager.scaleWidth(10), 0, PreferenceManager.scaleWidth(10), 0);

            // Pixel units keep scaleTextSize's result as given.
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(26));
            nameText.setTypeface(PreferenceManager.fontTypeface);
        }

    }

}
