package com.miverel.neoprotect.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.miverel.neoprotect.R;

import java.util.List;

/**
 * Shows a list of ProgressButton objects in a RecyclerView. The objects in the list are used only
 * as templates: each row inflates its own button from item_menu_button, and binding copies the
 * template's text, colors, duration and action onto it.
 */
public class ProgressButtonAdapter extends RecyclerView.Adapter<ProgressButtonAdapter.ViewHolder> {

    private final List<ProgressButton> progressButtons;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ProgressButton progressButton;

        public ViewHolder(View view) {
            super(view);
            progressButton = view.findViewById(R.id.progress_button);
        }

        /**
         * Holders are reused for other positions, so every property is copied on each bind; any
         * property left out would keep the value from the row shown before. The copied listener
         * makes the row run the template's action.
         */
        public void updateWithProgressButton(ProgressButton newProgressButton) {
            progressButton.setText(newProgressButton.getText());
            progressButton.setTextColor(newProgressButton.getTextColor());
            // Also resets the row's progress bar maximum to the template's duration.
            progressButton.setDuration(newProgressButton.getDuration());
            progressButton.setOnLongClickListener(newProgressButton.getLongClickListener());
            progressButton.setBackgroundColor(newProgressButton.getBackgroundColor());
            progressButton.setProgressColor(newProgressButton.getProgressColor());
        }
    }

    public ProgressButtonAdapter(List<ProgressButton> progressButtons) {
        this.progressButtons = progressButtons;
    }

    @Override
    public ProgressButtonAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_button, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.updateWithProgressButton(progressButtons.get(position));
    }

    @Override
    public int getItemCount() {
        return progressButtons.size();
    }



}
