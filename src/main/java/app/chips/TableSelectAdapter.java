/*
 * Lists game tables with name, player count and boot value, and lets the player join one. Tapping
 * a row or its Select button opens a deck selection dialog for that table. Confirming the dialog
 * shows the loading dialog and sends a join request with the table id and chosen deck number to
 * the shared GameRequests client. Only the Select button also logs an analytics event. The dialog
 * field holds at most one deck dialog, and opening another first dismisses one that is still
 * showing.
 */
package app.chips;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import androidx.recyclerview.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveza.callbreakmultiplayer.R;
import com.velveza.callbreakmultiplayer.constants.AppData;
import com.velveza.callbreakmultiplayer.constants.GameRequests;
import com.velveza.callbreakmultiplayer.utils.LayoutHelper;
import com.velveza.callbreakmultiplayer.utils.LoaderDialog;
import com.velveza.callbreakmultiplayer.utils.PreferenceManager;

import app.models.TableInfo;

import java.util.ArrayList;

public class TableSelectAdapter extends RecyclerView.Adapter<TableSelectAdapter.TableViewHolder> {

    private Activity activity;
    private ArrayList<TableInfo> tables;
    /**
     * Loader shown while a join request is pending. It is supplied by the caller.
     */
    private LoaderDialog loadingDialog;
    private AppData appData;
    private GameRequests gameClient;
    /**
     * The deck dialog most recently built, if any. It is replaced on each showDeckSelection call.
     */
    private Dialog dialog;

    public TableSelectAdapter(Activity activity, ArrayList<TableInfo> tables,
                              LoaderDialog loaderDialog) {
        this.activity = activity;
        this.tables = tables;
        this.loadingDialog = loaderDialog;
        appData = AppData.getInstance();
        gameClient = GameRequests.getInstance();
    }

    @Override
    public void onBindViewHolder(TableViewHolder holder, final int position) {
        final TableInfo table = tables.get(position);
        // Numbered from 1: position 0 with name N shows "1. N".
        holder.tableNameText.setText((position + 1) + ". " + table.getName());
        int playerCount = table.getPlayerCount();
        // A negative count from the model is shown as 0, e.g. -1 displays "0".
        if (playerCount < 0) {
            playerCount = 0;
        }
        holder.playersText.setText(playerCount + "");
        holder.bootValueText.setText("" + appData.formatNumber(table.getBootValue()));
        // The row and its button open the same dialog, but only the button logs an event.
        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeckSelection(table.getTableId());
            }
        });
        holder.selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeckSelection(table.getTableId());
                appData.logEvent(table.getBootValue() + " Table select", "Select table", "Select table");
            }
        });
    }

    @Override
    public TableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.play_on_table_item, parent, false);
        return new TableViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return tables.size();
    }

    class TableViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout rootLayout;
        private TextView tableNameText, playersText, bootValueText;
        private Button selectButton;

        public TableViewHolder(View itemView) {
            super(itemView);

            rootLayout = (RelativeLayout) itemView.findViewById(R.id.mainLayout);
            tableNameText = (TextView) itemView.findViewById(R.id.txtTableName);
            playersText = (TextView) itemView.findViewById(R.id.txtPlayers);
            bootValueText = (TextView) itemView.findViewById(R.id.txtBootValue);
            selectButton = (Button) itemView.findViewById(R.id.btnSelect);
            ImageView chipsIcon = (ImageView) itemView.findViewById(R.id.imgChips);

            LayoutHelper layoutHelper = LayoutHelper.getInstance();
            layoutHelper.setSizeWithMargins(rootLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    0, PreferenceManager.scaleHeight(5), 0, PreferenceManager.scaleHeight(5)
            );
            layoutHelper.setSizeWithMargins(bootValueText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    PreferenceManager.scaleWidth(10), 0, 0, 0
            );
            layoutHelper.setSize(chipsIcon, PreferenceManager.scaleWidth(40), PreferenceManager.scaleWidth(40));
            layoutHelper.setSizeWithMargins(selectButton, ViewGroup.LayoutParams.MATCH_PARENT, PreferenceManager.scaleWidth(80),
                    PreferenceManager.scaleWidth(25), 0, PreferenceManager.scaleWidth(25), 0
            );

            tableNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(30));
            playersText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(30));
            bootValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(30));
            selectButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceManager.scaleTextSize(28));

            tableNameText.setTypeface(PreferenceManager.fontTypeface);
            playersText.setTypeface(PreferenceManager.fontTypeface);
            bootValueText.setTypeface(PreferenceManager.fontTypeface);
            selectButton.setTypeface(PreferenceManager.fontTypeface);
        }

    }

    /**
     * Shows the loader, then sends "TJ" with the table id and deck number. A failure to show the
     * loader is printed and ignored, so the request is still sent.
     */
    private void joinTable(String tableId, int deckNumber) {
        try {
            loadingDialog.show("Joining table...");
        } catch (Exception e) {
            e.printStackTrace();
        }
        gameClient.sendJoinTableRequest("TJ", tableId, deckNumber);
    }

    /**
     * Builds a new dialog on every call. One still on screen is dismissed first, so two deck
     * pickers never stack.
     */
    private void showDeckSelection(final String tableId) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background, so only the layout's own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // FLAG_NOT_FOCUSABLE stops the window from taking input focus; its buttons still receive
        // touches.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.setContentView(R.layout.deck_selection_dialog);
        // Sized in scaled pixels, scaleWidth(500) by scaleHeight(600), after the content is set.
        dialog.getWindow().setLayout(PreferenceManager.scaleWidth(500), PreferenceManager.scaleHeight(600));
        final RadioButton deck1Radio = (RadioButton) dialog.findViewById(R.id.rdoDeck1);
        final RadioButton deck2Radio = (RadioButton) dialog.findViewById(R.id.rdoDeck2);
        final RadioButton deck3Radio = (RadioButton) dialog.findViewById(R.id.rdoDeck3);
        // Deck 1 is preselected each time the dialog opens.
        deck1Radio.setChecked(true);
        Button positiveButton = (Button) dialog.findViewById(R.id.btnPositive);
        ImageView cancelImage = (ImageView) dialog.findViewById(R.id.imgCancel);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Defaults to 1 if no radio is checked. The checks run in order 1, 2, 3, so the
                // first checked radio wins.
                int deckNumber = 1;
                if (deck1Radio.isChecked()) {
                    deckNumber = 1;
                } else if (deck2Radio.isChecked()) {
                    deckNumber = 2;
                } else if (deck3Radio.isChecked()) {
                    deckNumber = 3;
                }
                // The join request goes out before the dismiss. A dismiss failure is only printed
                // and does not undo the request.
                joinTable(tableId, deckNumber);
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        cancelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Shown only while the activity is not finishing, because showing a dialog for a finishing
        // activity can fail with a window error.
        if (!activity.isFinishing() && !dialog.isShowing()) {
            dialog.show();
        }
    }

}
