/*
 * Subclass only so the top bar has its own class name; newInstance fills arguments through the
 * parent's buildArguments.
 */
package app.core;

/**
 * The same top bar as FragmentFactory, made under its own name; the mode is read the same way.
 */
public class ModelTopFragment extends FragmentFactory {

    public ModelTopFragment() {
    }

    public static ModelTopFragment newInstance(String title, int mode) {
        ModelTopFragment fragment = new ModelTopFragment();
        fragment.setArguments(buildArguments(title, mode));
        return fragment;
    }
}
