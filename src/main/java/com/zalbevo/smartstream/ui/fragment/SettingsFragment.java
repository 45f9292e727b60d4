/*
 * Shows the app's preference screen from the preferences XML inside a custom layout whose
 * drawer-indicator image works as a home button. onCreate loads the preference entries.
 * onCreateView then inflates the layout, paints the indicator with a drawer-arrow drawable in the
 * light main colour, and wires a click that goes back to MainActivity.
 */
package com.zalbevo.smartstream.ui.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalbevo.smartstream.R;
import com.zalbevo.smartstream.ui.activity.MainActivity;
import com.zalbevo.smartstream.ui.drawer.DrawerArrowDrawable;

public class SettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(
                R.layout.preferencescreen_layout,
                container, false);

        ImageView mHomeAsUp = (ImageView) v.findViewById(R.id.drawer_indicator);
        Resources res = getResources();
        DrawerArrowDrawable drawerArrow = new DrawerArrowDrawable(res);
        drawerArrow.setStrokeColor(ContextCompat.getColor(getActivity(), R.color.color_application_main_light));
        mHomeAsUp.setImageDrawable(drawerArrow);
        drawerArrow.setParameter(1);

        mHomeAsUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                // NEW_TASK combined with CLEAR_TASK clears the existing task before MainActivity
                // starts, so pressing back afterwards does not return to this settings screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        return v;
    }
}
