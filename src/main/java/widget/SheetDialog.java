package widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The bottom sheet that edits an air-conditioner group; its argument "title" is the group's name,
 * shown at its top.
 */
public class SheetDialog extends BottomSheetDialogFragment {

    public static SheetDialog newInstance() {
        return new SheetDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_ems_sheet, container, false);
        AlleTextView titleText = view.findViewById(R.id.titleText);
        Bundle args = getArguments();
        titleText.setText(args == null ? "" : args.getString("title", ""));
        return view;
    }
}
