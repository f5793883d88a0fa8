/*
 * Text view that applies an asset font as the button and input views do, can underline all of its
 * text, and forces left-to-right text direction when inflated from XML. init reads the VROText
 * attributes during construction. The stored underline flag then drives every later setText, and
 * append goes through setText so the underline still covers all of the text.
 */
package info.infoapp.tospsc.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import info.infoapp.tospsc.R;

public class HTextView extends AppCompatTextView {
    AttributeSet attrs;
    boolean isUnderline;

    public HTextView(Context context) {
        super(context);
        // The attrs field is still null here, so a view built with this constructor always takes
        // the bold Rambla default.
        init(attrs);
    }

    public HTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.attrs = attrs;
        init(attrs);
    }

    public HTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.attrs = attrs;
        init(attrs);
    }

    public HTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        this.attrs = attrs;
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                setTextDirection(View.TEXT_DIRECTION_LTR);
            }
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.VROText);
            String typefaceName = ta.getString(R.styleable.VROText_typeface);
            if (typefaceName != null) {
                Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + typefaceName);
                setTypeface(myTypeface);
            } else {
                Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Rambla-Regular.otf");
                setTypeface(myTypeface);
            }
            isUnderline = ta.getBoolean(R.styleable.VROText_underline, false);
            if (isUnderline) {
                // The superclass constructor set any XML text while isUnderline was still false,
                // so the current text is set again to get the underline span.
                setText(getText().toString());
            }
            ta.recycle();
        } else {
            Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Rambla-Regular.otf");
            setTypeface(myTypeface, Typeface.BOLD);
        }
    }

    @Override
    public void append(CharSequence text, int start, int end) {
        // The whole text is rebuilt as a plain string, so earlier spans are dropped and setText
        // underlines all of it again. For example, text "ab" with append("xyz", 1, 3) becomes
        // "abyz".
        setText(String.format("%s%s", getText().toString(), text.subSequence(start, end)));
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null clears the text, as in TextView.
        if (text == null) {
            text = "";
        }
        Spannable spannableText = new SpannableString(text);
        if (isUnderline && text.length() > 0)
            spannableText.setSpan(new UnderlineSpan(), 0, text.length(), 0);

        // The caller's buffer type is ignored, and the text is always stored as spannable so the
        // underline span is kept.
        super.setText(spannableText, BufferType.SPANNABLE);
    }
}
