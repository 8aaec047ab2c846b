package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import base.BaseActivity;

/**
 * The choice of compensatory-leave slips (補休單) for a leave form, opened by NewLeaveAgentApply2
 * for result 101 with the extras "data" (the slips chosen so far, req_memo), "total" (the hours
 * the leave needs) and "reqclassify_no". The form takes a choice only under a positive result
 * code, with the extras "req_memo" and "total_need" (hours).
 */
public class NewLeaveAgentApplyComp extends BaseActivity {
}
