/*
 * Shows a grid of thumbnails, each with a caption and a picture, in a RecyclerView. Binding fills
 * a reused holder from the Thumbnail at that position and dims the row when the thumbnail is
 * disabled.
 */
package com.miverel.neoprotect.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miverel.neoprotect.R;

import java.util.List;

public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ViewHolder> {

    private final List<Thumbnail> thumbnails;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView text;
        private final ImageView picture;

        public ViewHolder(View view) {
            super(view);
            text = view.findViewById(R.id.tv_text);
            picture = view.findViewById(R.id.iv_picture);
        }

        public void updateWithThumbnail(Thumbnail thumbnail) {
            text.setText(thumbnail.getText());
            picture.setImageDrawable(thumbnail.getPicture());
            // Both branches set alpha because holders are reused: a dimmed row reused for an
            // enabled thumbnail must be restored. Disabled rows use 0.4 text alpha and an image
            // alpha of 70 out of 255, about 27 percent.
            if (!thumbnail.isEnabled()) {
                text.setAlpha(0.4f);
                picture.setImageAlpha(70);
            }
            else {
                text.setAlpha(1f);
                picture.setImageAlpha(255);
            }
        }

    }

    public ThumbnailAdapter(List<Thumbnail> thumbnails) {
        this.thumbnails = thumbnails;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.thumbnail_view, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Positions map directly to list indices, and getItemCount reads the same list, so the
        // list's size sets the number of cells.
        holder.updateWithThumbnail(thumbnails.get(position));
    }

    @Override
    public int getItemCount() {
        return thumbnails.size();
    }

}
