/*
 * Binds fax history rows from a cursor to card views in a RecyclerView list. bind receives a
 * cursor and reads its current row into a FaxRecord. It then fills the page count, the date, a
 * reformatted phone number and a status icon into the views. FaxViewHolder looked those views up
 * once, when the card was inflated.
 */
package com.galmetor.android.fax.frontend.history;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmetor.android.fax.R;

public class HistoryAdapter extends CursorRecyclerAdapter<HistoryAdapter.FaxViewHolder> {

    public HistoryAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    /**
     * Inflates the card with attachToRoot false, because the RecyclerView adds the view itself.
     * The holder caches the card's child views so that binding does no lookups.
     */
    @Override
    public FaxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view, parent, false);
        FaxViewHolder viewHolder = new FaxViewHolder(view);

        return viewHolder;
    }

    @Override
    public void bind(FaxViewHolder faxViewHolder, Cursor cursor) {

        FaxRecord record = new FaxRecord(cursor);

        faxViewHolder.pagesNumberText.setText("#" + record.numberOfPages + " Pages");
        faxViewHolder.dateText.setText(record.createDate);

        // A leading 00 or a single leading 0 becomes a plus sign, so 0049301234 shows as +49301234
        // and 0301234 as +301234. The 00 test runs first, so a double zero is not turned into +0.
        String number = record.phoneNumber;
        if (number.substring(0, 2).equals("00"))
            number = "+" + number.substring(2, number.length());
        else if (number.substring(0, 1).equals("0"))
            number = "+" + number.substring(1, number.length());
        faxViewHolder.numberText.setText(number);

        // Status 0 shows the pending icon and 1 the success icon. Any other value, negative ones
        // included, shows the failed icon.
        int status = record.status;
        // Pending
        if (status == 0)
            faxViewHolder.statusImage.setImageResource(R.drawable.pending_ico);
            // Success
        else if (status == 1)
            faxViewHolder.statusImage.setImageResource(R.drawable.success_ico);

            // Failed
        else
            faxViewHolder.statusImage.setImageResource(R.drawable.failed_ico);
    }


    /**
     * Holds the card's child views, looked up once per inflated card and reused each time the
     * holder is rebound to another row.
     */
    public static class FaxViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView pagesNumberText;
        TextView dateText;
        TextView numberText;
        ImageView statusImage;

        public FaxViewHolder(View itemView) {
            super(itemView);
            this.cardView = (CardView) itemView.findViewById(R.id.fax_cardView);
            this.pagesNumberText = (TextView) itemView.findViewById(R.id.fax_pagesNumber);
            this.dateText = (TextView) itemView.findViewById(R.id.fax_date);
            this.numberText = (TextView) itemView.findViewById(R.id.fax_number);
            this.statusImage = (ImageView) itemView.findViewById(R.id.fax_status);
        }
    }
}
