package tw.com.gartavan.app.scss12.schapp;

/**
 * The start-up tutorial of the ntpc app; MainActivity opens it as it opens TutorialActivity.
 */
public class TutorialNewActivity extends TutorialActivity {
}
