/*
 * Fills each row of a navigation drawer list with an icon, a label and a checkbox, reusing
 * recycled row views through a holder stored in the view's tag. Checkbox clicks go to the listener
 * passed to the constructor, and clicks on the layout wrapping the checkbox are passed on to that
 * checkbox. A row's checked state comes from whether the camera at the same index in the
 * application's stream list has its id among the activity's selected camera ids. The settings and
 * info rows hide their checkbox.
 */
package com.zalbevo.smartstream.ui.adapter;

import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalbevo.smartstream.R;
import com.zalbevo.smartstream.model.ApplicationState;
import com.zalbevo.smartstream.model.DrawerItem;
import com.zalbevo.smartstream.ui.activity.MainActivity;

import de.oblenia.orchestratorvideoviewer.models.LTECamera;

import java.util.List;

public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem> {

    private final List<DrawerItem> drawerItemList;
    private final int layoutResID;
    private final MainActivity mainActivity;
    private final View.OnClickListener onCheckBoxClickListener;
    /**
     * One listener instance is shared by the wrapper layout of every inflated row.
     */
    View.OnClickListener checkboxLayoutClickListener  = new LayoutClickListener();

    public CustomDrawerAdapter(MainActivity context, int layoutResourceID,
                               List<DrawerItem> listItems , View.OnClickListener onCheckBoxClickListener) {
        super(context, layoutResourceID, listItems);
        this.mainActivity = context;
        this.drawerItemList = listItems;
        this.layoutResID = layoutResourceID;
        this.onCheckBoxClickListener = onCheckBoxClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        DrawerItemHolder drawerHolder;

        // Lookups and listener wiring happen only when a row is first inflated; recycled views get
        // the cached holder back from their tag.
        if (view == null) {
            LayoutInflater inflater = mainActivity.getLayoutInflater();
            drawerHolder = new DrawerItemHolder();

            view = inflater.inflate(layoutResID, parent, false);
            drawerHolder.ItemName = (TextView) view
                    .findViewById(R.id.drawer_text);
            drawerHolder.icon = (ImageView) view
                    .findViewById(R.id.drawer_icon);
            drawerHolder.checkbox = (CheckBox) view
                    .findViewById(R.id.checkbox);
            drawerHolder.checkbox.setOnClickListener(onCheckBoxClickListener);
            drawerHolder.checkboxLayout = (LinearLayout) view
                    .findViewById(R.id.checkbox_wrapper);
            drawerHolder.checkboxLayout.setOnClickListener(checkboxLayoutClickListener);

            view.setTag(drawerHolder);

        } else {
            drawerHolder = (DrawerItemHolder) view.getTag();
        }
        DrawerItem dItem = this.drawerItemList.get(position);


        // The current position is stored on the checkbox each time, because a recycled checkbox
        // may have belonged to another row; the shared checkbox listener can read it from the
        // clicked view.
        drawerHolder.checkbox.setTag(position);
        // Rows are matched by their label text against the localized strings, not by position.
        if(mainActivity.getString(R.string.drawer_settings).equals(dItem.getItemName()) ||
                mainActivity.getString(R.string.drawer_info).equals(dItem.getItemName())){
          drawerHolder.checkbox.setVisibility(View.GONE);
        } else {
            drawerHolder.checkbox.setVisibility(View.VISIBLE);

            List<LTECamera> streamList = ApplicationState.getInstance().getStreamList();
            // Drawer positions are used directly as stream list indexes; with 3 streams only
            // positions 0 to 2 are set, and other rows keep the checkbox's current checked state.
            if(position <= streamList.size() -1) {
                drawerHolder.checkbox.setChecked(mainActivity.getSelectedCameraIds().contains(streamList.get(position).getId()));
            }

        }
        drawerHolder.icon.setImageDrawable(ContextCompat.getDrawable(mainActivity,dItem.getImgResID()));
        drawerHolder.ItemName.setText(dItem.getItemName());

        return view;
    }

    /**
     * Caches a row's child views so findViewById runs once per inflated row rather than on every
     * bind.
     */
    private static class DrawerItemHolder {
        TextView ItemName;
        ImageView icon;
        CheckBox checkbox;
        LinearLayout checkboxLayout;

    }

    /**
     * Forwards a click on the checkbox wrapper to the checkbox inside it.
     */
    private class LayoutClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The lookup searches the clicked wrapper's own subtree, so it finds that row's
            // checkbox; performClick toggles it and fires the checkbox's click listener, as a
            // direct tap would.
            View checkbox = v.findViewById(R.id.checkbox);
            checkbox.performClick();

        }
    }
}
