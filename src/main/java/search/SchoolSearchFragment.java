/*
 * Shows the school search layout and nothing more: newInstance passes no arguments and
 * onCreateView reads none.
 */
package search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The homepage's school search tab (schsearch). The homepage hands it the message list as the
 * argument "msglist" (a JSON array).
 */
public class SchoolSearchFragment extends Fragment {

    public static SchoolSearchFragment newInstance() {
        return new SchoolSearchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment manager.
        return inflater.inflate(R.layout.fragment_school_search, container, false);
    }
}
