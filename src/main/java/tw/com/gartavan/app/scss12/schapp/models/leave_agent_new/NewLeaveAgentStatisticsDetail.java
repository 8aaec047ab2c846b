package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import base.BaseActivity;

/**
 * The details of one leave type's statistics, opened from a row of NewLeaveAgentStatistics with
 * the extras "no", "name", "used", "limit", "sdate" and "edate".
 */
public class NewLeaveAgentStatisticsDetail extends BaseActivity {
}
