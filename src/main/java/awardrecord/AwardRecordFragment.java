/*
 * Only a no-argument factory: newInstance sets no arguments bundle, and the class adds no layout,
 * state or callbacks to Fragment.
 */
package awardrecord;

import androidx.fragment.app.Fragment;

/**
 * The award-record tab (獲獎紀錄) of the scholarship screen (AwardmgtMainActivity, school role).
 * The sources hold nothing of what it lists, so it shows nothing of its own.
 */
public class AwardRecordFragment extends Fragment {

    public static AwardRecordFragment newInstance() {
        return new AwardRecordFragment();
    }
}
