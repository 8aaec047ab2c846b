/*
 * Builds the person header for the IPoint screens from an arguments Bundle. The three factories
 * pack mode, name, second line, role, school number, user id and point text through
 * buildArguments, and onCreateView reads them back to fill the inflated layout and to choose how
 * the photo is loaded. Only newInstance sets the self flag, so only the signed-in user's header
 * takes its photo from the session; other headers pick the student or teacher photo by role. The
 * reload listener is kept in a field and attached whenever both it and the point layout exist, so
 * it may be set before or after the view is created.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import data.ClassRepository;
import model.UserInfo;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.AvatarLoader;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The person header of the IPoint screens: photo, name, a second line (class or position) and a
 * point figure. In "permit" mode the figure is the person's remaining points; in the other modes
 * it is what a giver holds to give. A tap on the figure calls the reload listener, when one is set.
 */
public class IpointPointFragment extends Fragment {
    /**
     * Argument keys. buildArguments writes them and onCreateView reads them, so both sides must
     * use the same names.
     */
    private static final String ARG_MODE = "mode";
    private static final String ARG_NAME = "name";
    private static final String ARG_SUB_NAME = "sub_name";
    private static final String ARG_ROLE = "role";
    private static final String ARG_SCHNO = "schno";
    private static final String ARG_USER_ID = "user_id";
    private static final String ARG_POINT = "point";
    /** Whether the header is the signed-in user's, whose photo is found from the session. */
    private static final String ARG_SELF = "self";

    /**
     * Kept so that a listener set before onCreateView is still attached once the point layout
     * exists.
     */
    private View.OnClickListener reloadListener;
    /**
     * Non-null only between onCreateView and onDestroyView, which is why setOnReloadListener
     * checks it before attaching.
     */
    private LinearLayout pointLayout;

    /**
     * The framework needs this empty public constructor to re-create the fragment, so all state
     * must come from the arguments Bundle.
     */
    public IpointPointFragment() {
    }

    /**
     * The header of the signed-in user. A student's or a parent's second line is the (child's)
     * class, looked up with the given context; a staff member's is the position.
     */
    public static IpointPointFragment newInstance(String mode, UserInfo userInfo, String point, Context context) {
        String role = userInfo.getRole();
        String subName;
        // Only the roles "std" and "par" look up a class name by class number. Every other role,
        // including a null role, uses the position name.
        if ("std".equals(role) || "par".equals(role)) {
            subName = ClassRepository.getInstance(context).getClassName(userInfo.getClassNo());
        } else {
            subName = userInfo.getPosName();
        }
        // User id 0 is passed because a self header never reads it; onCreateView loads this
        // header's photo from the session instead.
        Bundle args = buildArguments(mode, userInfo.getName(), subName, role, userInfo.getSchno(), 0, point);
        args.putBoolean(ARG_SELF, true);
        IpointPointFragment fragment = new IpointPointFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** The header of another person, chosen on an earlier screen (a student of a class). */
    public static IpointPointFragment newChooseInstance(String mode, String name, String subName, String accountRole,
                                                        String schno, Integer userId, String point) {
        IpointPointFragment fragment = new IpointPointFragment();
        fragment.setArguments(buildArguments(mode, name, subName, accountRole, schno, userId, point));
        return fragment;
    }

    /** The header of another person, as newChooseInstance. */
    public static IpointPointFragment newTopInstance(String mode, String name, String subName, String accountRole,
                                                     String schno, Integer userId, String point) {
        return newChooseInstance(mode, name, subName, accountRole, schno, userId, point);
    }

    private static Bundle buildArguments(String mode, String name, String subName, String role, String schno,
                                         Integer userId, String point) {
        Bundle args = new Bundle();
        args.putString(ARG_MODE, mode);
        args.putString(ARG_NAME, name);
        args.putString(ARG_SUB_NAME, subName);
        args.putString(ARG_ROLE, role);
        args.putString(ARG_SCHNO, schno);
        // A null user id is stored as 0, because putInt takes a primitive int and unboxing null
        // would throw.
        args.putInt(ARG_USER_ID, userId == null ? 0 : userId);
        args.putString(ARG_POINT, point);
        return args;
    }

    /** What a tap on the point figure does. */
    public void setOnReloadListener(View.OnClickListener listener) {
        reloadListener = listener;
        // If the view already exists, the listener is attached now; otherwise onCreateView
        // attaches it from the field.
        if (pointLayout != null) {
            pointLayout.setOnClickListener(listener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ipoint_point, container, false);
        // With no arguments, every text falls back to empty and the title to the hold string. The
        // photo also goes to the teacher branch, with a null school number and id 0.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();

        ImageView photo = view.findViewById(R.id.img_photo);
        AlleTextView nameText = view.findViewById(R.id.tv_name);
        AlleTextView subNameText = view.findViewById(R.id.tv_sub_name);
        AlleTextView pointTitleText = view.findViewById(R.id.tv_point_title);
        AlleTextView pointText = view.findViewById(R.id.tv_point);
        pointLayout = view.findViewById(R.id.layout_point);

        nameText.setText(args.getString(ARG_NAME, ""));
        subNameText.setText(args.getString(ARG_SUB_NAME, ""));
        // Only the exact mode "permit" shows the remaining-points title. Any other mode, or a
        // missing one, shows the hold title.
        pointTitleText.setText(getString("permit".equals(args.getString(ARG_MODE))
                ? R.string.ipoint_point_remaining : R.string.ipoint_point_hold));
        pointText.setText(args.getString(ARG_POINT, ""));

        // The self flag is checked before the role, so a signed-in student's header still loads
        // its photo from the session.
        if (args.getBoolean(ARG_SELF)) {
            AvatarLoader.loadPhotoForCurrentUser(photo);
        } else if ("std".equals(args.getString(ARG_ROLE))) {
            AvatarLoader.showStdPhoto(photo, args.getString(ARG_SCHNO), args.getInt(ARG_USER_ID));
        } else {
            AvatarLoader.showTeaPhoto(photo, args.getString(ARG_SCHNO), args.getInt(ARG_USER_ID));
        }

        // A null listener is never attached here.
        if (reloadListener != null) {
            pointLayout.setOnClickListener(reloadListener);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that setOnReloadListener does not attach to a destroyed view; a later
        // onCreateView sets it again.
        pointLayout = null;
    }
}
