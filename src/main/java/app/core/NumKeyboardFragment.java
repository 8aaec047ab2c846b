/*
 * Shows a numeric keypad and forwards each press to a NumKeyboardListener. Digit keys send their
 * digit as a one-character string, and the clear and backspace keys call the matching listener
 * methods. The listener comes from the context given to the constructor or, failing that, from the
 * host context in onAttach. The keypad keeps no input state of its own.
 */
package app.core;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class NumKeyboardFragment extends Fragment {
    private AlleTextView digit0Button, digit1Button, digit2Button, digit3Button, digit4Button, digit5Button, digit6Button, digit7Button, digit8Button, digit9Button, clearButton;
    private ImageView backspaceButton;
    /**
     * Every key handler calls this directly, so it must be set by the time a key is pressed.
     */
    private NumKeyboardListener listener;

    public NumKeyboardFragment() {
    }

    /**
     * The context must implement NumKeyboardListener or this cast throws. The no-argument
     * constructor takes the listener from the host context in onAttach.
     */
    public NumKeyboardFragment(Context context) {
        this.listener = (NumKeyboardListener) context;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A listener given to the constructor wins. A host that does not implement
        // NumKeyboardListener leaves the field as it was instead of causing an error.
        if (this.listener == null && context instanceof NumKeyboardListener) {
            this.listener = (NumKeyboardListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The ids looked up below must exist in this layout with the cast types, or the casts
        // throw or the listener setup fails on null.
        View view = inflater.inflate(R.layout.pub_numkeyboard_ver2, container, false);

        this.digit0Button = (AlleTextView) view.findViewById(R.id.num0);
        this.digit1Button = (AlleTextView) view.findViewById(R.id.num1);
        this.digit2Button = (AlleTextView) view.findViewById(R.id.num2);
        this.digit3Button = (AlleTextView) view.findViewById(R.id.num3);
        this.digit4Button = (AlleTextView) view.findViewById(R.id.num4);
        this.digit5Button = (AlleTextView) view.findViewById(R.id.num5);
        this.digit6Button = (AlleTextView) view.findViewById(R.id.num6);
        this.digit7Button = (AlleTextView) view.findViewById(R.id.num7);
        this.digit8Button = (AlleTextView) view.findViewById(R.id.num8);
        this.digit9Button = (AlleTextView) view.findViewById(R.id.num9);
        this.clearButton = (AlleTextView) view.findViewById(R.id.clear);
        this.backspaceButton = (ImageView) view.findViewById(R.id.backspace);

        // Each handler reads the listener field at click time, so a listener set later in onAttach
        // is still used.
        digit0Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onDigit("0");
            }
        });

        digit1Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onDigit("1");
            }
        });

        digit2Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onDigit("2");
            }
        });

        digit3Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onDigit("3");
            }
        });

        digit4Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onDigit("4");
            }
        });

        digit5Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onDigit("5");
            }
        });

        digit6Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onDigit("6");
            }
        });

        digit7Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onDigit("7");
            }
        });

        digit8Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onDigit("8");
            }
        });

        digit9Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onDigit("9");
            }
        });

        // Clear and backspace pass no argument, since any entered text is kept outside this
        // fragment.
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.clear();
            }
        });

        backspaceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.backspace();
            }
        });

        return view;
    }

}
