/*
 * Lists a fixed set of chip amounts as single-choice rows in a RecyclerView and tracks which one
 * the user picked. onCreateViewHolder inflates a row, and the holder sizes its views once.
 * onBindViewHolder then fills in the formatted amount and checks the radio button only for
 * selectedIndex. A row click updates selectedIndex and redraws every row, so one radio button
 * stays checked. Both chipValues and selectedIndex are public, so the picked amount is
 * chipValues[selectedIndex].
 */
package app.chips;

import androidx.recyclerview.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.constants.GameRequests;
import com.velveza.callbreakmultiplayer.utils.LayoutHelper;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

public class ChipValueAdapter extends RecyclerView.Adapter<ChipValueAdapter.ChipViewHolder> {

    /**
     * Row order and count come from this array: getItemCount returns its length, which is 15 rows.
     */
    public final long chipValues[] = {500, 1000, 2500, 5000, 10000, 15000, 30000, 50000, 75000, 100000, 1500000, 3000000, 5000000, 7500000, 10000000};
    private AppData appData;
    /**
     * Index into chipValues of the checked row; it starts at 0, the 500 chip.
     */
    public int selectedIndex = 0;

    public ChipValueAdapter() {
        appData = AppData.getInstance();
        // initialises the shared GameRequests instance
        GameRequests.getInstance();
    }

    @Override
    public void onBindViewHolder(ChipViewHolder holder, final int position) {

        holder.valueText.setText("" + appData.formatNumber(chipValues[position]));
        // Both branches are needed because a recycled holder keeps the checked state of the row it
        // showed before.
        if (selectedIndex == position) {
            holder.radioButton.setChecked(true);
        } else {
            holder.radioButton.setChecked(false);
        }

        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is captured when the row is bound; it stays correct because chipValues
                // never changes size or order.
                selectedIndex = position;
                // A full refresh rebinds the previously checked row so it unchecks while the new
                // one is checked.
                notifyDataSetChanged();
            }
        });

    }

    @Override
    public ChipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.send_chips_value_item, parent, false);
        return new ChipViewHolder(v);
    }


    @Override
    public int getItemCount() {
        return chipValues.length;
    }

    class ChipViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout mainLayout;
        RadioButton radioButton;
        ImageView iconView;
        TextView valueText;
        LinearLayout chipsLayout;

        /**
         * Margins, sizes, text size and font are applied once per holder here rather than on each
         * bind, since they do not depend on the row.
         */
        public ChipViewHolder(View itemView) {
            super(itemView);

            mainLayout = (RelativeLayout) itemView.findViewById(R.id.mainLayout);

            radioButton = (RadioButton) itemView.findViewById(R.id.rdoChips);

            iconView = (ImageView) itemView.findViewById(R.id.icnChips);

            valueText = (TextView) itemView.findViewById(R.id.txtSendChipsValue);

            chipsLayout = (LinearLayout) itemView.findViewById(R.id.chipsLinear);

            LayoutHelper.getInstance().setViewParams(mainLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, PreferenceManager.scaleWidth(15), PreferenceManager.scaleWidth(15), PreferenceManager.scaleWidth(15), PreferenceManager.scaleWidth(15));

            LayoutHelper.getInstance().setViewParams(chipsLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, PreferenceManager.scaleWidth(15), 0, 0, 0);

            LayoutHelper.getInstance().setViewParams(valueText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, PreferenceManager.scaleWidth(10), 0, 0, 0);
            LayoutHelper.getInstance().setViewSize(iconView, PreferenceManager.scaleWidth(30), PreferenceManager.scaleWidth(30));
            valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(34));
            valueText.setTypeface(PreferenceManager.fontTypeface);

        }

    }
}
