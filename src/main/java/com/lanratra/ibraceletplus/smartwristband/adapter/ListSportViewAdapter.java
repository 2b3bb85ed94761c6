/*
 * Binds a list of SportInfo records to rows built from list_sport_base. Each row takes its text
 * colour from the record's title colour resource and shows the total calories in a grouped
 * two-decimal format, in a font loaded once from the app assets. Progress, maximum, view mode and
 * colour go to a StepHistogramView. Positions map straight to list indexes and serve as item ids.
 */
package com.lanratra.ibraceletplus.smartwristband.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.SportInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;

import me.imid.view.StepHistogramView;

/**
 * The band sports of a day, one row each: icon, title, the day's calories and their quarter-hour
 * histogram, in the sport's colour.
 */
public class ListSportViewAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater mInflater;
    private ArrayList<SportInfo> list;
    /**
     * Loaded once in the constructor and shared by every row.
     */
    private Typeface typeFace;

    public ListSportViewAdapter(Context context, ArrayList<SportInfo> list) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.list = list;
        typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/din_cond_bold.otf");
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SportInfo sportInfoItem = list.get(position);
        // A fresh row is inflated on every call and convertView is not reused, so no state from a
        // previous row carries into this one.
        convertView = mInflater.inflate(R.layout.list_sport_base, null);
        // getTitleColor is a colour resource id, resolved here for the text views and passed
        // unresolved to the histogram.
        int color = context.getResources().getColor(sportInfoItem.getTitleColor());

        TextView icon = (TextView) convertView.findViewById(R.id.icon);
        icon.setBackground(context.getResources().getDrawable(sportInfoItem.getIcon()));

        TextView title = (TextView) convertView.findViewById(R.id.title);
        title.setText(sportInfoItem.getTitle());
        title.setTextColor(color);

        TextView unit_text = (TextView) convertView.findViewById(R.id.unit_text);
        unit_text.setText(sportInfoItem.getUnit());
        unit_text.setTextColor(color);

        TextView step_text = (TextView) convertView.findViewById(R.id.step_text);
        // For example, 1234.5 calories shows as 1,234.50 and 0.5 as 0.50.
        step_text.setText(new DecimalFormat(",##0.00").format(sportInfoItem.getTotalCalories()));
        step_text.setTextColor(color);
        step_text.setTypeface(typeFace);

        StepHistogramView step_layout = (StepHistogramView) convertView.findViewById(R.id.step_layout);
        step_layout.start(sportInfoItem.getProgress(), sportInfoItem.getMaxCalories(),
                sportInfoItem.getViewMode(), sportInfoItem.getTitleColor(), null, null);
        return convertView;
    }
}
