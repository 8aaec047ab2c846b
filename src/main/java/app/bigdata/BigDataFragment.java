/*
 * Inflates fragment_big_data and keeps no state of its own; newInstance takes no arguments, so
 * every instance is alike.
 */
package app.bigdata;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The homepage's "大數據" tab (statistic_new), shown to school staff whose school has the
 * app-statistic-new module.
 */
public class BigDataFragment extends Fragment {

    public static BigDataFragment newInstance() {
        return new BigDataFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_big_data, container, false);
    }
}
