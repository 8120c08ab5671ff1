package com.velbelix.lowlightvision.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.velbelix.lowlightvision.R;

/**
 * Text view that uses the font file named in its WidgetsWithFont attribute.
 */
public class TextViewWithFont extends AppCompatTextView {
    private String fontName;

    public TextViewWithFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = null;

        try {
            typedArray = this.getContext().obtainStyledAttributes(attrs, R.styleable.WidgetsWithFont);
            // A missing attribute gives null, which leaves the default typeface in place.
            fontName = typedArray.getString(R.styleable.WidgetsWithFont_fontName);

        } finally {
            if (typedArray != null) {
                typedArray.recycle();
            }
        }
        applyFont();
    }

    private void applyFont() {
        setTypeface(FontCache.getTypeface(this.getContext(), fontName));
    }
}
