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
 * A plain title bar: an icon on the left that calls TitleBarListener.onTopBarBack on the host,
 * and the title. The setters may run before the view exists; their values are kept and shown.
 */
public class TitleBarFragment extends Fragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_LEFT_ICON = "left_icon";

    private TitleBarListener listener;
    private ImageView leftIcon;
    private AlleTextView titleText;

    public TitleBarFragment() {
        setArguments(new Bundle());
    }

    public TitleBarFragment(Context host) {
        this();
        this.listener = host instanceof TitleBarListener ? (TitleBarListener) host : null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (listener == null && context instanceof TitleBarListener) {
            listener = (TitleBarListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_title_bar, container, false);
        this.leftIcon = (ImageView) view.findViewById(R.id.title_bar_left);
        this.titleText = (AlleTextView) view.findViewById(R.id.title_bar_text);
        leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTopBarBack();
                }
            }
        });
        applySettings();
        return view;
    }

    private void applySettings() {
        if (leftIcon == null) {
            return;
        }
        int icon = requireArguments().getInt(ARG_LEFT_ICON, 0);
        if (icon != 0) {
            leftIcon.setImageResource(icon);
            leftIcon.setVisibility(View.VISIBLE);
        } else {
            leftIcon.setVisibility(View.GONE);
        }
        String title = requireArguments().getString(ARG_TITLE);
        titleText.setText(title == null ? "" : title);
    }

    /**
     * An icon of 0 hides the left icon.
     */
    public TitleBarFragment setLeftIcon(int iconRes) {
        requireArguments().putInt(ARG_LEFT_ICON, iconRes);
        applySettings();
        return this;
    }

    public TitleBarFragment setTitle(String title) {
        requireArguments().putString(ARG_TITLE, title);
        applySettings();
        return this;
    }
}
