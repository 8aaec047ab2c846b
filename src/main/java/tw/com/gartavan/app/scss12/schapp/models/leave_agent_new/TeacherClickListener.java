/*
 * Holds the adapter and the teacher's id and name, and on a tap hands them to
 * LeaveAdapter.confirmSubstitute, which does the work.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.view.View;

/**
 * The "choose" button of a teacher row in the substitute chooser: the teacher becomes the
 * substitute of every lesson selected (LeaveAdapter.confirmSubstitute).
 */
class TeacherClickListener implements View.OnClickListener {
    private final NewLeaveAgentApply2.LeaveAdapter adapter;
    private final String teaname;
    private final String teaid;

    TeacherClickListener(NewLeaveAgentApply2.LeaveAdapter adapter,
                         NewLeaveAgentApply2.LeaveAdapter.TeacherViewHolder holder, String teaname, String teaid) {
        this.adapter = adapter;
        this.teaname = teaname;
        this.teaid = teaid;
    }

    @Override
    public void onClick(View v) {
        // The arguments go in id-then-name order, unlike the constructor's name-then-id.
        NewLeaveAgentApply2.LeaveAdapter.confirmSubstitute(adapter, teaid, teaname);
    }
}
