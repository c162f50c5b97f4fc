/*
 * A Material card that inflates its own layout holding a title, an optional image, an optional
 * caption beside the image and a body text. The constructors all go through init, which looks up
 * the child views, and each setter then updates one child and asks for a redraw and a new layout.
 * The child fields stay null until init has run, so the setters only work after construction.
 */
package com.miverel.neoprotect.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.miverel.neoprotect.R;

@SuppressWarnings("FieldCanBeLocal")
public class CardView extends MaterialCardView {

    private TextView title;
    private ImageView image;
    private TextView textRightImage;
    private TextView text;

    public void setTitle(String title) {
        this.title.setText(title);
        invalidate();
        requestLayout();
    }

    /**
     * Passing null hides the image with GONE, so it takes up no space; any other drawable shows it
     * again.
     */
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
     * A null or empty string hides the caption instead of showing an empty one, and a later
     * non-empty string makes it visible again.
     */
    public void setTextRightImage(String textRightImage) {
        if (TextUtils.isEmpty(textRightImage)) {
            this.textRightImage.setVisibility(GONE);
        }
        else {
            this.textRightImage.setVisibility(VISIBLE);
            this.textRightImage.setText(textRightImage);
        }
        invalidate();
        requestLayout();
    }

    public void setText(String text) {
        this.text.setText(text);
        invalidate();
        requestLayout();
    }

    public CardView(Context context) {
        this(context, null);
    }

    /**
     * Using materialCardViewStyle as the default style makes a card created from XML take the
     * theme's card look.
     */
    public CardView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.materialCardViewStyle);
    }

    public CardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        // Inflates the layout directly into this card, so the child views found below are
        // descendants of this view.
        inflate(context, R.layout.card_view, this);
        title = findViewById(R.id.title);
        image = findViewById(R.id.image);
        textRightImage = findViewById(R.id.text_right_image);
        text = findViewById(R.id.text);
    }


}
