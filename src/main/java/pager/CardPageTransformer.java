/*
 * Scales and raises each pager page's card according to its distance from the centre.
 * transformPage matches the page view to a card through the CardAdapter and hands the page's
 * position to apply. enableScaling flips the switch that apply reads. It redraws the current card
 * right away, since transformPage only runs when pages move.
 */
package pager;

import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

/**
 * Lifts the card in the middle of a card pager: the closer a page is to the centre, the larger
 * and the higher its card (up to 4 times the base elevation, the cards' maximum). Until scaling
 * is enabled every card stays at rest.
 */
public class CardPageTransformer implements ViewPager.PageTransformer {
    /** How much larger the centred card is drawn. */
    private static final float SCALE = 0.1f;

    private final ViewPager viewPager;
    private final CardAdapter adapter;
    /**
     * apply reads this on every call; false keeps scale 1 and the base elevation.
     */
    private boolean scalingEnabled = false;

    public CardPageTransformer(ViewPager viewPager, CardAdapter adapter) {
        this.viewPager = viewPager;
        this.adapter = adapter;
    }

    /** Turns the lifting on or off; the card shown now follows at once. */
    public void enableScaling(boolean enable) {
        scalingEnabled = enable;
        // The current page sits in the centre, hence position 0. The other cards change at the
        // next scroll.
        CardView current = adapter.getCardViewAt(viewPager.getCurrentItem());
        if (current != null) {
            apply(current, 0f);
        }
    }

    @Override
    public void transformPage(View page, float position) {
        // A page is either the card itself or the card's direct parent. The first matching
        // position wins, and pages with no card are left as they are.
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            CardView card = adapter.getCardViewAt(i);
            if (card != null && (card == page || card.getParent() == page)) {
                apply(card, position);
                return;
            }
        }
    }

    /** position: 0 in the centre, -1 or 1 one page to the side. */
    private void apply(CardView card, float position) {
        // Position 0 gives nearness 1, scale 1.1 and elevation 4 × base. Position ±0.5 gives
        // nearness 0.5, scale 1.05 and 2.5 × base. At or beyond ±1, nearness is 0, scale 1 and
        // elevation the base.
        float nearness = 1f - Math.min(1f, Math.abs(position));
        float scale = scalingEnabled ? 1f + SCALE * nearness : 1f;
        card.setScaleX(scale);
        card.setScaleY(scale);
        float base = adapter.getBaseElevation();
        card.setCardElevation(scalingEnabled ? base + base * 3f * nearness : base);
    }
}
