/*
 * Extends the platform text field so a layout can choose one of two bundled asset fonts through an
 * integer attribute, which the attribute-based constructors read and hand to initialize. Besides
 * the typeface, initialize attaches a touch listener and clears focus, so the field starts
 * unfocused and becomes focusable in touch mode once it is touched.
 */
package com.bravovex.stopwatchtimer.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.bravovex.stopwatchtimer.R;

/**
 * Custom font editText class for setting the font face in a layout xml.
 */
public class CustomFontEditText extends EditText {

    final Context mContext;
    final InputMethodManager imm;

    public CustomFontEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        // The context and input method service are captured before the edit-mode check so both
        // final fields are set on every construction path, including the layout preview.
        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (isInEditMode())
            return;

        final TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
                R.styleable.CustomFontEditText, defStyle, 0);

        assert styledAttrs != null;
        // A missing first styleable attribute reads as -1 and is rejected; 0 selects the regular
        // font and 1 the bold one.
        int fontId = styledAttrs.getInteger(0, -1);
        if (fontId == -1)
            throw new IllegalArgumentException("The font_name attribute is required " +
                    "and must refer to a valid child.");

        styledAttrs.recycle();
        initialize(fontId);
    }

    public CustomFontEditText(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Sets both fields but applies no font, listener or focus change until initialize is called.
     */
    public CustomFontEditText(final Context context) {
        super(context);
        mContext = context;
        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void initialize(int fontId) {

        Typeface tf = null;
        switch (fontId) {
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

        // Each call to initialize installs a new listener in place of any earlier one.
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setFocusableInTouchMode(true);

                // Returning false lets the text field's own touch handling still run after
                // focusability is switched on.
                return false;
            }
        });

        clearFocus();
    }

}
