/*
 * Checks that the custom H views draw in the bundled Rambla font and that the underlined HTextView
 * keeps its underline through text changes. Fonts are compared by measured text width: the view's
 * typeface must match a Paint set from fonts/Rambla-Regular.otf and differ from Typeface.DEFAULT.
 */
package info.infoapp.tospsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import info.infoapp.tospsc.views.HButton;
import info.infoapp.tospsc.views.HInputEditText;
import info.infoapp.tospsc.views.HTextView;

import org.junit.Test;

public class FontViewsTest extends AppTestBase {

    /** How wide the view's font draws a sample, next to the bundled font and the default one. */
    private static void assertRambla(TextView view) {
        // Three paints measure one sample string; equal widths within 0.01 are taken as the same
        // font.
        Paint rambla = new Paint();
        rambla.setTypeface(Typeface.createFromAsset(view.getContext().getAssets(), "fonts/Rambla-Regular.otf"));
        Paint plain = new Paint();
        plain.setTypeface(Typeface.DEFAULT);
        Paint drawn = new Paint();
        drawn.setTypeface(view.getTypeface());
        String sample = "Mobile Register 0123";
        assertEquals(rambla.measureText(sample), drawn.measureText(sample), 0.01f);
        // The width under the default font must differ, or the first check could pass with no
        // custom font applied at all.
        assertNotEquals(plain.measureText(sample), drawn.measureText(sample), 0.01f);
    }

    private static UnderlineSpan[] underlines(TextView view) {
        // The cast assumes the text is a Spanned; getSpans searches from 0 to its end.
        Spanned text = (Spanned) view.getText();
        return text.getSpans(0, text.length(), UnderlineSpan.class);
    }

    @Test
    public void inflatedViewsDrawWithTheNamedOrTheDefaultFont() {
        MainActivity signUp = startMain();
        assertRambla((HButton) signUp.findViewById(R.id.btn_signup));
        assertRambla((HInputEditText) signUp.findViewById(R.id.input_name));
        assertRambla((HTextView) signUp.findViewById(R.id.tv_resend));
        // A view inflated from institute_details with no parent also gets Rambla, but no
        // underline.
        HTextView name = signUp.getLayoutInflater().inflate(R.layout.institute_details, null)
                .findViewById(R.id.tvInstituteName);
        assertRambla(name);
        name.setText("Town");
        assertEquals(0, underlines(name).length);
    }

    @Test
    public void underlinedTextViewKeepsItsUnderlineOverSetTextAndAppend() {
        HTextView resend = startMain().findViewById(R.id.tv_resend);
        // tv_resend starts with exactly one underline span.
        assertEquals(1, underlines(resend).length);
        resend.setText("Send again");
        resend.append(" now");
        assertEquals("Send again now", resend.getText().toString());
        UnderlineSpan span = underlines(resend)[0];
        assertEquals(0, ((Spanned) resend.getText()).getSpanStart(span));
        // The span runs from 0 to 14, the length of "Send again" plus " now", so both setText and
        // append keep it over the whole text.
        assertEquals(14, ((Spanned) resend.getText()).getSpanEnd(span));
        // setText(null) leaves empty text.
        resend.setText(null);
        assertEquals("", resend.getText().toString());
    }
}
