/*
 * Every constructor calls init, so the digit-only password type and the length limit apply whether
 * the view is built in code or from a layout.
 */
package tw.com.gartavan.app.scss12.schapp.pub;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The field of a four-digit signature password (PIN): digits only, hidden as they are typed, at
 * most PIN_LENGTH of them.
 */
public class PwdInputView extends AppCompatEditText {
    /**
     * The maximum length of the filter; typed or pasted digits beyond four are cut off.
     */
    public static final int PIN_LENGTH = 4;

    public PwdInputView(Context context) {
        super(context);
        init();
    }

    public PwdInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PwdInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The password variation applies only together with TYPE_CLASS_NUMBER; combined, they give
        // a numeric keypad and masked digits.
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // setFilters replaces any filters set in XML.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(PIN_LENGTH)});
    }
}
