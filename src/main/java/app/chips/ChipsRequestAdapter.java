/*
 * Shows pending requests sent to the player as list rows, each with an avatar, a text and two
 * buttons whose labels and actions depend on the request type. Binding picks the wording from the
 * type code ("RSC" for a chips request, "msg" for a message). The buttons then call the shared
 * GameRequests client, remove the row from the list passed in at construction, redraw the whole
 * list and toggle the caller's empty-state view. The list belongs to the caller and is changed in
 * place, so the caller's own reference sees each removal. One MessageDialog, built in the
 * constructor, serves every row's reply.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.constants.GameRequests;
import com.velveza.callbreakmultiplayer.utils.LayoutHelper;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import app.models.ChatMessage;
import app.popups.MessageDialog;

import java.util.ArrayList;

public class ChipsRequestAdapter extends RecyclerView.Adapter<ChipsRequestAdapter.ChipsRequestViewHolder> {

    private Activity activity;
    private ArrayList<ChatMessage> requests;
    /**
     * Caller's placeholder view. It is shown when the last request is removed and hidden while any
     * remain.
     */
    private TextView emptyView;
    private AppData appData;
    /**
     * A single dialog instance that every row's Reply button shares.
     */
    private MessageDialog messageSender;

    public ChipsRequestAdapter(Activity activity, ArrayList<ChatMessage> requests, TextView emptyView) {
        this.activity = activity;
        this.requests = requests;
        this.emptyView = emptyView;
        this.appData = AppData.getInstance();
        messageSender = new MessageDialog(activity);
    }

    @Override
    public void onBindViewHolder(final ChipsRequestViewHolder holder, final int position) {
        // Captured as final so both click listeners act on the request bound now, not on whatever
        // this recycled row shows later.
        final ChatMessage request = requests.get(position);
        String avatar = request.getProfileImage();
        // Relative image paths are resolved against the server prefix
        if (avatar.contains("http")) {
            Glide.with(activity).load(avatar)
                    .apply(new RequestOptions().placeholder(R.drawable.user_default))
                    .into(holder.avatar);
        } else {
            // Plain concatenation with no separator added: a path such as "uploads/p.png" becomes
            // serverUrl immediately followed by "uploads/p.png".
            Glide.with(activity).load(appData.serverUrl + avatar)
                    .apply(new RequestOptions().placeholder(R.drawable.user_default))
                    .into(holder.avatar);
        }
        // Type codes are compared ignoring case, so "rsc" and "RSC" behave the same. Any other
        // type leaves the text and labels untouched, so a recycled row keeps what it showed
        // before.
        if (request.getType().equalsIgnoreCase("RSC")) {
            // Example: a sender named X asking for 500 chips reads "X requested you to send 500
            // chips. would you like to send it?".
            String text = request.getSenderName() + " requested you to send " + request.getChips() + " chips. would you like to send it?";
            holder.messageText.setText(text);
            holder.positiveButton.setText("Send Now");
            holder.negativeButton.setText("Reject");
        } else if (request.getType().equalsIgnoreCase("msg")) {
            holder.messageText.setText(request.getMessage());
            holder.positiveButton.setText("Reply");
            holder.negativeButton.setText("Clear");
        }
        // The type is checked again at click time instead of relying on the labels set above.
        holder.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (request.getType().equalsIgnoreCase("RSC")) {
                    // Accepting sends the notification id to the server, logs an analytics event
                    // carrying the chip amount and then drops the row, with no confirmation step.
                    GameRequests.getInstance().sendAcceptSharedChips(request.getNotificationId());
                    appData.logEvent(request.getChips() + " chips accepted", "Chips accept", "ChipsAccept");
                    // The row is removed by the position captured at bind time.
                    // notifyDataSetChanged then rebinds every visible row with fresh positions.
                    requests.remove(position);
                    notifyDataSetChanged();
                    // With one request left, accepting it shows the empty view. Otherwise the
                    // empty view stays hidden.
                    if (requests.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                } else if (request.getType().equalsIgnoreCase("msg")) {
                    // A reply leaves the message in the list; only Clear removes it.
                    messageSender.showForChat(request);
                }
            }
        });
        holder.negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reject and Clear share this path: the request is marked read on the server,
                // whatever its type, and then removed locally.
                GameRequests.getInstance().sendReadNotification(request.getNotificationId());
                requests.remove(position);
                notifyDataSetChanged();
                if (requests.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public ChipsRequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.chips_request_item, parent, false);
        return new ChipsRequestViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return requests.size();
    }

    /**
     * Holds one row's views. Sizes, margins and fonts are applied once per inflated row, and
     * binding only changes content and listeners.
     */
    class ChipsRequestViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout itemLayout;
        LinearLayout buttonsLayout;
        ImageView avatar;
        TextView messageText;
        Button positiveButton;
        Button negativeButton;

        public ChipsRequestViewHolder(View itemView) {
            super(itemView);
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.mainItemLayout);
            LinearLayout infoLayout = (LinearLayout) itemView.findViewById(R.id.infoLayout);
            buttonsLayout = (LinearLayout) itemView.findViewById(R.id.btnsLinear);
            avatar = (ImageView) itemView.findViewById(R.id.imgUserProfile);
            messageText = (TextView) itemView.findViewById(R.id.txtMessage);
            positiveButton = (Button) itemView.findViewById(R.id.btnPositive);
            negativeButton = (Button) itemView.findViewById(R.id.btnNegative);

            // Equal scaled padding on all four sides.
            itemLayout.setPadding(
                    PreferenceManager.scaleWidth(10),
                    PreferenceManager.scaleWidth(10),
                    PreferenceManager.scaleWidth(10),
                    PreferenceManager.scaleWidth(10)
            );

            LayoutHelper helper = LayoutHelper.getInstance();
            // Width and height both use scaleWidth(70), so the avatar stays square even when the
            // screen's width and height scale differently.
            helper.setSizeWithMargins(avatar,
                    PreferenceManager.scaleWidth(70),
                    PreferenceManager.scaleWidth(70),
                    0, 0, PreferenceManager.scaleWidth(10), 0
            );

            helper.setSizeWithMargins(buttonsLayout,
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    PreferenceManager.scaleWidth(70),
                    PreferenceManager.scaleWidth(10), PreferenceManager.scaleHeight(10), 0, 0
            );

            // The two buttons share the button bar, each with a scaled gap of 10 on its inner
            // side.
            helper.setSizeWithMargins(positiveButton,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0, 0, PreferenceManager.scaleWidth(10), 0
            );

            helper.setSizeWithMargins(negativeButton,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    PreferenceManager.scaleWidth(10), 0, 0, 0
            );

            // COMPLEX_UNIT_PX makes the value from scaleTextSize count as raw pixels, with no
            // further density or font-scale conversion.
            messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(24));
            negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(24));
            positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(24));

            messageText.setTypeface(PreferenceManager.fontTypeface);
            negativeButton.setTypeface(PreferenceManager.fontTypeface);
            positiveButton.setTypeface(PreferenceManager.fontTypeface);

        }

    }

}
