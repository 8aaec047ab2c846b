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

/**
 * An in-app keypad for a screen that keeps the system keyboard hidden. Each key goes to the host's
 * NavigationListener: a digit to onResult as a one-character string, the backspace key to onClose
 * and the clear key to onBack.
 */
public class KeyboardFragment extends Fragment {
    private NavigationListener listener;

    public KeyboardFragment() {
    }

    /**
     * The context must implement NavigationListener or this cast throws.
     */
    public KeyboardFragment(Context context) {
        this.listener = (NavigationListener) context;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A keypad re-created by the system has no host from the constructor.
        if (listener == null && context instanceof NavigationListener) {
            listener = (NavigationListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pub_numkeyboard_ver2, container, false);
        int[] digitIds = {R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4,
                R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9};
        for (int digit = 0; digit < digitIds.length; digit++) {
            final String key = String.valueOf(digit);
            AlleTextView button = (AlleTextView) view.findViewById(digitIds[digit]);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onResult(key);
                    }
                }
            });
        }
        AlleTextView clearButton = (AlleTextView) view.findViewById(R.id.clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBack();
                }
            }
        });
        ImageView backspaceButton = (ImageView) view.findViewById(R.id.backspace);
        backspaceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
        return view;
    }
}
