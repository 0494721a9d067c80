/*
 * Renders a ranked leaderboard. Each row shows a rank taken from its list position, the name, a
 * formatted chip count, an avatar and an online marker, and the first three rows add a trophy
 * showing the rank. Because rank comes only from position, the list must already be in leaderboard
 * order. setLeaders swaps in a new list and redraws every row. Rows have no click handling; the
 * adapter only displays data.
 */
package app.chips;

import android.content.Context;
import android.graphics.Typeface;
import androidx.recyclerview.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.utils.LayoutHelper;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import app.models.LeaderEntry;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class LeaderBoardAdapter extends RecyclerView.Adapter<LeaderBoardAdapter.LeaderBoardViewHolder> {

    private Context context;
    private ArrayList<LeaderEntry> leaders;
    private AppData appData;

    public LeaderBoardAdapter(Context context, ArrayList<LeaderEntry> leaders) {
        this.context = context;
        this.leaders = leaders;
        this.appData = AppData.getInstance();
    }

    public void setLeaders(ArrayList<LeaderEntry> leaders) {
        this.leaders = leaders;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(LeaderBoardViewHolder holder, final int position) {
        LeaderEntry leader = leaders.get(position);
        // Ranks are 1-based: position 0 shows "1." and position 9 shows "10.".
        holder.rankText.setText((position + 1) + ".");
        holder.nameText.setText(leader.getName());
        // The raw chip count passes through AppData.formatNumber before display.
        holder.chipsText.setText(appData.formatNumber(leader.getChips()));
        String avatar = leader.getProfileImage();
        // Entries with no profile image skip the load and show the default picture, as the row
        // may be recycled from another leader. The prefix check below would otherwise be called
        // on null.
        if (avatar != null) {
            // Relative image paths are resolved against the server prefix
            if (avatar.contains("http")) {
                Glide.with(context).load(avatar)
                        .apply(new RequestOptions().placeholder(R.drawable.user_default))
                        .into(holder.avatar);
            } else {
                Glide.with(context).load(appData.serverUrl + avatar)
                        .apply(new RequestOptions().placeholder(R.drawable.user_default))
                        .into(holder.avatar);
            }
        } else {
            // clear cancels any Glide load still pending for this view, so a request started for
            // the row's previous leader cannot later cover the default picture.
            Glide.with(context).clear(holder.avatar);
            holder.avatar.setImageResource(R.drawable.user_default);
        }
        // Positions 0, 1 and 2 get the trophy. For example, position 2 shows "3" on the trophy and
        // "3." in the rank column. Position 3 and later hide both.
        if (position < 3) {
            holder.trophyLayout.setVisibility(View.VISIBLE);
            holder.topRankText.setVisibility(View.VISIBLE);
            holder.topRankText.setText("" + (position + 1));
        } else {
            holder.trophyLayout.setVisibility(View.INVISIBLE);
            holder.topRankText.setVisibility(View.INVISIBLE);
            // The text is emptied as well as hidden, so a recycled top-three row carries no stale
            // rank.
            holder.topRankText.setText("");
        }
        if (leader.isOnline()) {
            holder.onlineDot.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the dot's space, so offline rows keep the same layout.
            holder.onlineDot.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public LeaderBoardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.leader_board_item, parent, false);
        return new LeaderBoardViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return leaders.size();
    }

    class LeaderBoardViewHolder extends RecyclerView.ViewHolder {

        private TextView rankText;
        private TextView nameText;
        private TextView topRankText;
        private TextView chipsText;
        private CircleImageView avatar;
        private ImageView onlineDot;
        private ImageView chipsImage;
        private FrameLayout trophyLayout;

        /**
         * Finds the row's views and applies scaled sizes, margins and bold fonts once per inflated
         * row.
         */
        public LeaderBoardViewHolder(View itemView) {
            super(itemView);
            rankText = (TextView) itemView.findViewById(R.id.txtUserRank);
            nameText = (TextView) itemView.findViewById(R.id.txtUserName);
            topRankText = (TextView) itemView.findViewById(R.id.txtTopUserRank);
            chipsText = (TextView) itemView.findViewById(R.id.txtUserChips);
            avatar = (CircleImageView) itemView.findViewById(R.id.imgUserProfile);
            onlineDot = (ImageView) itemView.findViewById(R.id.imgOnlineDot);
            chipsImage = (ImageView) itemView.findViewById(R.id.imgChips);
            trophyLayout = (FrameLayout) itemView.findViewById(R.id.imgTrophy);

            LayoutHelper layoutHelper = LayoutHelper.getInstance();
            // The avatar fills its parent, inset by an equal scaled margin of 5 on every side.
            layoutHelper.setSizeWithMargins(
                    avatar,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    PreferenceManager.scaleWidth(5),
                    PreferenceManager.scaleWidth(5),
                    PreferenceManager.scaleWidth(5),
                    PreferenceManager.scaleWidth(5)
            );
            // The online dot is a scaleWidth(15) square, offset by scaled margins of 15 on two
            // sides.
            layoutHelper.setSizeWithMargins(onlineDot, PreferenceManager.scaleWidth(15), PreferenceManager.scaleWidth(15),
                    0, 0, PreferenceManager.scaleWidth(15), PreferenceManager.scaleWidth(15));
            // Both trophy dimensions come from width scaling (70 by 65), so its proportions hold
            // across screen shapes.
            layoutHelper.setSize(trophyLayout, PreferenceManager.scaleWidth(70), PreferenceManager.scaleWidth(65));
            layoutHelper.setSizeWithMargins(chipsImage, PreferenceManager.scaleWidth(35), PreferenceManager.scaleWidth(35),
                    PreferenceManager.scaleWidth(10), 0, PreferenceManager.scaleWidth(20), 0
            );
            layoutHelper.setSizeWithMargins(nameText, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                    PreferenceManager.scaleWidth(20), 0, 0, 0);
            layoutHelper.setSizeWithMargins(topRankText, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                    0, 0, 0, PreferenceManager.scaleHeight(13));

            rankText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(28));
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(28));
            // The rank on the trophy is set smaller (24) than the other texts (28).
            topRankText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(24));
            chipsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(28));

            // Every text in the row uses the shared app typeface in bold.
            rankText.setTypeface(PreferenceManager.fontTypeface, Typeface.BOLD);
            nameText.setTypeface(PreferenceManager.fontTypeface, Typeface.BOLD);
            topRankText.setTypeface(PreferenceManager.fontTypeface, Typeface.BOLD);
            chipsText.setTypeface(PreferenceManager.fontTypeface, Typeface.BOLD);
        }

    }

}
