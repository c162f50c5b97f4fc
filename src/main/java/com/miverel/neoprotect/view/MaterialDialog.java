/*
 * A custom dialog showing a title, text, image and colored card, with a close icon and an OK
 * button. Each setter stores its value and, if the view is already found in the window, updates it
 * too. onCreate then applies all stored values once the layout is set, so values set before or
 * after the dialog is shown both appear. The OK button only runs the optional listener; it does
 * not close the dialog.
 */
package com.miverel.neoprotect.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.miverel.neoprotect.R;

public class MaterialDialog extends Dialog {

    public interface OnClickListener {
        void doAction();
    }

    private MaterialDialog.OnClickListener onClickListener;
    private String title;
    private String text;
    /**
     * Never set, this stays 0, which as an ARGB color int is fully transparent for both the card
     * and the OK text.
     */
    private int backgroundColor;
    private Drawable image;

    public void setOnClickListener(MaterialDialog.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Takes a String, so a call with a String picks this overload over Dialog's CharSequence
     * setTitle.
     */
    public void setTitle(String title) {
        this.title = title;
        TextView tvTitle = findViewById(R.id.tv_title);
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    public void setImage(Drawable image) {
        this.image = image;
        ImageView ivImage = findViewById(R.id.iv_image);
        if (ivImage != null) {
            ivImage.setImageDrawable(image);
        }
    }

    public void setText(String text) {
        this.text = text;
        TextView tvText = findViewById(R.id.tv_text);
        if (tvText != null) {
            tvText.setText(text);
        }
    }

    /**
     * One color is used twice: as the card background and as the OK button's text color.
     */
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        MaterialCardView cardView = findViewById(R.id.card_view);
        if (cardView != null) {
            cardView.setCardBackgroundColor(backgroundColor);
        }
        Button btnOk = findViewById(R.id.btn_ok);
        if (btnOk != null) {
            btnOk.setTextColor(backgroundColor);
        }
    }

    public MaterialDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.material_dialog_layout);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(title);
        TextView tvText = findViewById(R.id.tv_text);
        tvText.setText(text);
        MaterialCardView cardView = findViewById(R.id.card_view);
        cardView.setCardBackgroundColor(backgroundColor);
        ImageView ivImage = findViewById(R.id.iv_image);
        ivImage.setImageDrawable(image);
        ImageView ivClose = findViewById(R.id.iv_close);
        ivClose.setOnClickListener(v -> dismiss());
        Button btnOk = findViewById(R.id.btn_ok);
        btnOk.setTextColor(backgroundColor);
        // The dialog stays open after the action; the listener has to call dismiss itself if it
        // should close.
        btnOk.setOnClickListener(v -> {
            if (onClickListener != null) {
                onClickListener.doAction();
            }
        });
    }

}
