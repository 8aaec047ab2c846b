package tw.com.gartavan.app.scss12.schapp.models.card_people;

import base.BaseActivity;

/**
 * The application for a reissued card (線上補發卡), opened from the card list, which reloads the cards when it returns.
 */
public class CardPeopleApplyActivity extends BaseActivity {
}
