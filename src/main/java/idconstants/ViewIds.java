/*
 * Exposes two view ids from the generated R class as constants.
 */
package idconstants;

import tw.com.gartavan.app.scss12.schteaapp.R;

public final class ViewIds {
    public static final int resIdFirst = R.id.cl4;
    public static final int resIdSecond = R.id.et_std_no;
}
