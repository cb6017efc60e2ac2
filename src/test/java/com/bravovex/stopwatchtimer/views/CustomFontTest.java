/*
 * Checks that three custom-font widgets load the typeface named by the font_name attribute, and
 * that they refuse to be built when it is absent. Attribute sets are built by hand and passed
 * straight to the constructors.
 */
package com.bravovex.stopwatchtimer.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bravovex.stopwatchtimer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomFontTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own created activity to use
     * as the widgets' Context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();

    @Test
    public void fontNamePicksTheAssetFont() {
        String[] names = {"regular", "bold"};
        String[] fonts = {"fonts/Montserrat-Regular.ttf", "fonts/Montserrat-Bold.ttf"};
        for (int i = 0; i < names.length; i++) {
            // names and fonts are parallel arrays, so entry i of one pairs with entry i of the
            // other.
            AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.font_name, names[i]).build();
            for (TextView view : new TextView[] {new CustomFontButton(activity, attrs),
                    new CustomFontEditText(activity, attrs), new CustomFontRadioButton(activity, attrs)}) {
                // Robolectric's typeface shadow reports the asset path the typeface was loaded
                // from as its family name.
                assertEquals(fonts[i], shadowOf(view.getTypeface()).getFontDescription().getFamilyName());
            }
        }
    }

    @Test
    public void missingFontNameIsRefused() {
        // An empty attribute set leaves font_name unset.
        AttributeSet attrs = Robolectric.buildAttributeSet().build();
        assertThrows(IllegalArgumentException.class, () -> new CustomFontButton(activity, attrs));
        assertThrows(IllegalArgumentException.class, () -> new CustomFontEditText(activity, attrs));
        assertThrows(IllegalArgumentException.class, () -> new CustomFontRadioButton(activity, attrs));
    }
}
