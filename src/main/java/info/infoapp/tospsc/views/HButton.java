/*
 * Button that takes its font from the app's "fonts/" assets when it is built. Every constructor
 * calls init. A view inflated from XML gets the font named by its VROText typeface attribute, or
 * the regular Rambla asset when that attribute is missing. A view built in code has no attributes
 * and gets Rambla in bold.
 */
package info.infoapp.tospsc.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import info.infoapp.tospsc.R;

public class HButton extends AppCompatButton {
    public HButton(Context context) {
        super(context);
        init(null);
    }

    public HButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public HButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            // The TypedArray is recycled only after the typeface is read, and only on this branch,
            // because the code-built path never obtains one.
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.VROText);
            String typefaceName = ta.getString(R.styleable.VROText_typeface);
            if (typefaceName != null) {
                Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + typefaceName);
                setTypeface(myTypeface);
            } else {
                Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Rambla-Regular.otf");
                setTypeface(myTypeface);
            }
            ta.recycle();
        } else {
            Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Rambla-Regular.otf");
            setTypeface(myTypeface, Typeface.BOLD);
        }
    }

}
