package com.miverel.neoprotect.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;

/**
 * A radio group laid out as a table: one RadioButton checked across all the rows. The buttons of
 * each TableRow get this layout as their click listener when the row is added, so their own
 * checked-change listeners stay free for the caller.
 */
public class ToggleButtonGroupTableLayout extends TableLayout implements View.OnClickListener {

    private RadioButton activeRadioButton;

    public ToggleButtonGroupTableLayout(Context context) {
        super(context);
    }

    public ToggleButtonGroupTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Checks the given RadioButton and unchecks the one checked before.
     */
    @Override
    public void onClick(View v) {
        final RadioButton radioButton = (RadioButton) v;
        if (activeRadioButton != null && activeRadioButton != radioButton) {
            activeRadioButton.setChecked(false);
        }
        radioButton.setChecked(true);
        activeRadioButton = radioButton;
    }

    // Every addView overload of TableLayout ends here. Inflation adds a row after its children.
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (child instanceof TableRow) {
            final TableRow row = (TableRow) child;
            for (int i = 0; i < row.getChildCount(); i++) {
                if (row.getChildAt(i) instanceof RadioButton) {
                    row.getChildAt(i).setOnClickListener(this);
                }
            }
        }
    }
}
