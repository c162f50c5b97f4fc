/*
 * A Material card with a title and an image that stays visible, plus a section that expands and
 * collapses, holding a list of error messages and a thumbnail grid. init inflates the layout,
 * gives the message list a vertical linear layout and the thumbnails a four-column grid, and wires
 * the expand button. The setters replace a whole list by building a new adapter. The section's
 * visibility at start comes from the layout, and after that each tap on the expand button flips
 * it.
 */
package com.miverel.neoprotect.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.miverel.neoprotect.R;

import java.util.List;

@SuppressWarnings("FieldCanBeLocal")
public class ExpandableCardView extends MaterialCardView {

    private TextView title;
    private ImageView image;
    private RecyclerView rvMessages;
    private RecyclerView rvThumbnails;

    public void setTitle(String title) {
        this.title.setText(title);
        invalidate();
        requestLayout();
    }

    public void setImage(Drawable drawable) {
        if(drawable == null) {
            image.setVisibility(GONE);
        }
        else {
            image.setVisibility(VISIBLE);
            image.setImageDrawable(drawable);
        }
        invalidate();
        requestLayout();
    }

    /**
     * Each call builds a new ErrorMessageAdapter over the given list and replaces the old one.
     * Changing a list already passed in is not noticed until this is called again.
     */
    public void setErrorMessages(List<String> messages) {
        ErrorMessageAdapter adapter = new ErrorMessageAdapter(messages);
        rvMessages.setAdapter(adapter);
        invalidate();
        requestLayout();
    }

    /**
     * Replaces the thumbnail adapter. With the four-column grid set in init, ten thumbnails fill
     * three rows of 4, 4 and 2.
     */
    public void setThumbnails(List<Thumbnail> thumbnails) {
        ThumbnailAdapter adapter = new ThumbnailAdapter(thumbnails);
        rvThumbnails.setAdapter(adapter);
        invalidate();
        requestLayout();
    }

    public ExpandableCardView(Context context) {
        this(context, null);
    }

    public ExpandableCardView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.materialCardViewStyle);
    }

    public ExpandableCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        inflate(context, R.layout.expandable_card_view, this);
        title = findViewById(R.id.tv_title);
        image = findViewById(R.id.tv_image);
        rvMessages = findViewById(R.id.rv_messages);
        // A RecyclerView draws nothing without a layout manager, so both lists get one here before
        // any adapter is set.
        rvMessages.setLayoutManager(new LinearLayoutManager(context));
        rvThumbnails = findViewById(R.id.rv_pti_thumbnails);
        rvThumbnails.setLayoutManager(new GridLayoutManager(context, 4));
        // The Group shows or hides all of its member views together, so one visibility change
        // opens or closes the whole section.
        Group hiddenGroup = findViewById(R.id.rv_group);
        ImageView buttonExpand = findViewById(R.id.button_expand);
        buttonExpand.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon follows the new state: "expand more" while collapsed and "expand less"
                // while open.
                if (hiddenGroup.getVisibility() == View.VISIBLE) {
                    hiddenGroup.setVisibility(View.GONE);
                    buttonExpand.setImageResource(R.drawable.ic_baseline_expand_more_24);
                } else {
                    hiddenGroup.setVisibility(View.VISIBLE);
                    buttonExpand.setImageResource(R.drawable.ic_baseline_expand_less_24);
                }
            }
        });
    }


}
