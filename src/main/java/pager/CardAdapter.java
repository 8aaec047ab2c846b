package pager;

import androidx.cardview.widget.CardView;

/**
 * A pager adapter whose pages are cards: CardPageTransformer finds each page's card here to lift
 * the one in the middle.
 */
public interface CardAdapter {
    /** The card of the page at this position, or null while the page is not made. */
    CardView getCardViewAt(int position);

    /** The elevation the cards have at rest. */
    float getBaseElevation();
}
