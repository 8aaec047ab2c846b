/*
 * Builds its buttons from CONTROLS at run time, one row per inner array, beside a temperature
 * picker from the layout. Every button, including the picker's confirm button, goes through send.
 * send wraps one parameter and value in a JSONObject, passes it to the host activity, and closes
 * the sheet.
 */
package widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.ems.EmsGroupListActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The bottom sheet that controls an air-conditioner group; its argument "title" is the group's
 * name, shown at its top. Its controls set what the conditioner states hold (power_state, mode,
 * temperature_set), sent for the group through EmsGroupListActivity.addGroupUuid.
 */
public class SheetDialog extends BottomSheetDialogFragment {

    /** Each row's controls: word, parameter, value. */
    private static final String[][][] CONTROLS = {
            {{"開機", "power_state", "1"}, {"關機", "power_state", "0"}},
            {{"冷氣", "mode", "COOL"}, {"暖氣", "mode", "HEAT"}, {"自動", "mode", "AUTO"},
                    {"除濕", "mode", "DRY"}, {"送風", "mode", "FAN"}}};

    /**
     * Sets no arguments, so the title stays empty unless the caller adds a Bundle with "title"
     * before showing the sheet.
     */
    public static SheetDialog newInstance() {
        return new SheetDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_ems_sheet, container, false);
        AlleTextView titleText = view.findViewById(R.id.titleText);
        Bundle args = getArguments();
        titleText.setText(args == null ? "" : args.getString("title", ""));

        LinearLayout controlLayout = view.findViewById(R.id.controlLayout);
        for (String[][] controls : CONTROLS) {
            // A new LinearLayout is horizontal by default, so each row's buttons sit side by side:
            // power on and off first, then the five modes.
            LinearLayout row = new LinearLayout(getContext());
            for (String[] control : controls) {
                row.addView(button(control[0], control[1], control[2]));
            }
            controlLayout.addView(row);
        }
        NumberPicker tempPicker = view.findViewById(R.id.tempPicker);
        // Temperatures run from 16 to 30 and start at 26. The value goes out as an int, unlike the
        // buttons' string values.
        tempPicker.setMinValue(16);
        tempPicker.setMaxValue(30);
        tempPicker.setValue(26);
        view.findViewById(R.id.tempButton).setOnClickListener(v -> send("temperature_set", tempPicker.getValue()));
        return view;
    }

    private Button button(String word, String key, String value) {
        Button button = new Button(getContext());
        button.setText(word);
        // Tapping the COOL button, for example, sends {"mode":"COOL"}.
        button.setOnClickListener(v -> send(key, value));
        return button;
    }

    /**
     * requireActivity throws when the sheet is detached, and the cast requires the sheet to be
     * shown from EmsGroupListActivity.
     */
    private void send(String key, Object value) {
        try {
            ((EmsGroupListActivity) requireActivity()).addGroupUuid(new JSONObject().put(key, value));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The sheet closes after every tap, even when building the JSON failed.
        dismiss();
    }
}
