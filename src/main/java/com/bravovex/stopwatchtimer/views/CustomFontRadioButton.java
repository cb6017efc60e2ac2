/*
 * Extends the platform radio button so a layout can choose one of two bundled asset fonts by
 * integer id; the attribute-based constructors read the id and initialize turns it into a
 * typeface.
 */
package com.bravovex.stopwatchtimer.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.bravovex.stopwatchtimer.R;

/**
 * Custom font radioButton class for setting the font face in a layout xml.
 */
public class CustomFontRadioButton extends RadioButton {

    public CustomFontRadioButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // The layout preview skips attribute reading and asset loading.
        if (isInEditMode())
            return;

        final TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
                R.styleable.CustomFontRadioButton, defStyle, 0);

        assert styledAttrs != null;
        // An id of -1 means the attribute was absent and makes construction fail; 0 picks the
        // regular font and 1 the bold one.
        int fontId = styledAttrs.getInteger(0, -1);
        if (fontId == -1)
            throw new IllegalArgumentException("The font_name attribute is required and must refer " +
                    "to a valid child.");

        styledAttrs.recycle();
        initialize(fontId);
    }

    public CustomFontRadioButton(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomFontRadioButton(final Context context) {
        super(context);
    }

    public void initialize(int fontId) {

        Typeface tf = null;
        switch (fontId) {
            // Case -1 is reached only when initialize is called directly, since the constructor
            // rejects it first.
            case -1:
            case 0:
                tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Montserrat-Regular.ttf");
                break;
            case 1:
                tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Montserrat-Bold.ttf");
                break;
            default:
                break;
        }

        setTypeface(tf);
    }

}
