/*
 * Binds a list of Widget items to card views in a RecyclerView and turns taps on each card into
 * the widget's single, double and long click actions. Each ViewHolder keeps the widget it last
 * bound, a suspension flag and the time of its last counted click. After an action runs, the card
 * is dimmed and ignores further clicks for the widget's suspendAfterClick milliseconds.
 */
package com.miverel.neoprotect.view;

import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miverel.neoprotect.R;

import java.util.List;

public class WidgetAdapter extends RecyclerView.Adapter<WidgetAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        /**
         * Largest gap in milliseconds between two counted clicks for which the second click fires
         * the double-click action.
         */
        private static final int DOUBLE_CLICK_TIMEOUT = 300;
        private final CardView cardView;

        private Widget widget;
        private boolean isSuspended = false;
        /**
         * Time of the last click counted while the card was not suspended; at 0, the first click's
         * interval is far above the timeout.
         */
        private long timestamp = 0;

        public ViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card);
        }

        /**
         * Runs on every bind and re-registers this holder as the card's listeners. Because holders
         * are reused, widget is replaced while isSuspended and timestamp keep their values.
         */
        public void updateWithCard(Widget widget) {
            this.widget = widget;
            cardView.setTitle(widget.getTitle());
            cardView.setImage(widget.getImage());
            cardView.setText(widget.getText());
            cardView.setTextRightImage(widget.getTextRightImage());
            cardView.setCardBackgroundColor(widget.getBackgroundColor());
            cardView.setOnClickListener(this);
            cardView.setOnLongClickListener(this);
        }


        @Override
        public void onClick(View v) {
            if (!isSuspended) {
                if (widget != null) {
                    if (widget.getOnClickListener() != null) {
                        suspend(widget.getSuspendAfterClick());
                        widget.getOnClickListener().doAction();
                    }
                }
            }

            // The flag is checked again because the single-click action above may have just
            // suspended the card; such a click is then neither measured nor stored. Example with
            // no single-click listener: clicks at 1000 ms and 1250 ms give an interval of 250,
            // which is at most 300, so the double-click action runs.
            if (!isSuspended) {
                long interval = System.currentTimeMillis() - timestamp;
                timestamp = System.currentTimeMillis();

                if (interval <= DOUBLE_CLICK_TIMEOUT) {
                    if (widget != null) {
                        if (widget.getOnDoubleClickListener() != null) {
                            suspend(widget.getSuspendAfterClick());
                            widget.getOnDoubleClickListener().doAction();
                        }
                    }
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (!isSuspended) {
                if (widget != null) {
                    if (widget.getOnLongClickListener() != null) {
                        suspend(widget.getSuspendAfterClick());
                        widget.getOnLongClickListener().doAction();
                    }
                }
            }
            return false; // to indicate that the event has not been consumed
        }

        /**
         * A value of 0 turns suspension off. Otherwise the card is dimmed to 60% opacity, and a
         * CountDownTimer whose tick interval equals its length restores it in onFinish; e.g. 1000
         * keeps the card dimmed for about one second.
         */
        private void suspend(int suspendAfterClick) {
            if (suspendAfterClick == 0) {
                return;
            }

            cardView.setAlpha(0.6f);
            isSuspended = true;

            new CountDownTimer(suspendAfterClick, suspendAfterClick) {
                @Override
                public void onTick(long millisUntilFinished) {}

                @Override
                public void onFinish() {
                    isSuspended = false;
                    cardView.setAlpha(1f);
                }
            }.start();
        }
    }

    
    /**
     * Held by reference, not copied, so positions map directly to indexes of this list.
     */
    private final List<Widget> widgets;

    /**
     * Constructor
     *
     * @param widgets
     */
    public WidgetAdapter(List<Widget> widgets) {
        this.widgets = widgets;
    }

    @NonNull
    @Override
    public WidgetAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches item views itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WidgetAdapter.ViewHolder viewHolder, int pos) {
        viewHolder.updateWithCard(widgets.get(pos));
    }

    @Override
    public int getItemCount() {
        return widgets.size();
    }

    /**
     * Returns the widget for a given position
     *
     * @param position
     *
     * @return Widget
     */
    public Widget getWidget(int position) {
        return widgets.get(position);
    }
}
