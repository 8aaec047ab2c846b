package tw.com.gartavan.app.scss12.schapp.models.card_people;

import base.BaseActivity;

/**
 * Reports the card the list handed over (SchoolApp.setUserInfo) as lost (掛失停卡); the card list reloads the cards when it returns.
 */
public class CardPeopleReportLossActivity extends BaseActivity {
}
