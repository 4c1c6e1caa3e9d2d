/*
 * Backs a set of category buttons. Each button's label is looked up from the category code, and
 * only codes offered in today's period can be clicked. One selected index is shared by
 * resetToDefault, setSelected, the click listeners and getView, and each change calls
 * notifyDataSetChanged so the buttons redraw with the highlight moved. getSelectedCategoryCode
 * turns that index back into a code for the caller.
 */
package com.fenletor.goqueuereceipt.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;

import com.fenletor.goqueuereceipt.R;
import com.fenletor.goqueuereceipt.model.CommonUtils;
import com.fenletor.goqueuereceipt.model.Period;
import com.fenletor.goqueuereceipt.webservice.WebserviceState;

import java.util.HashMap;
import java.util.List;

/**
 * Shows one button per category code from the global config and tracks a single selected index,
 * which starts at the first entry offered today.
 */
public class CategoryAdapter extends BaseAdapter {

    private Context context;
    /**
     * Holds an index into categoryList, not a category code. When no code is offered today,
     * resetToDefault leaves it at 0 even though that button is disabled.
     */
    private int selected = 0;
    private List<String> categoryList;
    private Period period;
    private EditText numOfPeople;
    /**
     * Set through setEnabled. It only dims and disables buttons that are available today;
     * unavailable buttons stay disabled either way.
     */
    private boolean enabled = true;
    /**
     * Maps each category code to its button text. It is captured when the adapter is built, from
     * the same config response that supplies categoryList.
     */
    HashMap<String, String> queueCategory = WebserviceState.getInstance().getGlobalAppsConfigResponse().getQueueCategory();

    public  CategoryAdapter(Context context, Period period, EditText numOfPeople) {
        this.context = context;
        this.period = period;
        categoryList = WebserviceState.getInstance().getGlobalAppsConfigResponse().getCategoryList();
        this.numOfPeople = numOfPeople;
        // period must be assigned before this call, because the default is chosen from period's
        // categories for today.
        resetToDefault();
    }

    public void setSelected(int selected) {
        this.selected = selected;
        notifyDataSetChanged();
    }

    public String getSelectedCategoryCode() {
        // Appending an empty string turns a null entry into the text "null". With an empty list,
        // get(0) throws IndexOutOfBoundsException.
        return categoryList.get(selected) + "";
    }

    public void resetToDefault() {
        this.selected = 0;
        // The default is the first category offered today.
        for (int i = 0; i < categoryList.size(); i++) {
            // For example, with categoryList [A, B, C] and only B and C offered today, the loop
            // stops at i = 1 and B is selected.
            if (period.getCategoryForToday().contains(categoryList.get(i))) {
                this.selected = i;
                break;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return categoryList.size();
    }

    @Override
    public Object getItem(int position) {
        return categoryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Button item;

        // Recycled views are reused. The button is stored as its own tag, so the tag lookup
        // returns the same button.
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.adapter_category, parent, false);
            item = (Button) convertView;
            convertView.setTag(item);
        } else {
            item = (Button) convertView.getTag();
        }

        // A code with no entry in queueCategory is looked up as null.
        item.setText(queueCategory.get(categoryList.get(position)));

        boolean isAvailable = period.getCategoryForToday().contains(categoryList.get(position));

        // The highlight is drawn even on an unavailable position, for example index 0 when nothing
        // is offered today.
        if (position == selected) {
            item.setTextColor(Color.BLACK);
            item.setBackgroundColor(Color.YELLOW);
        } else {
            // The unselected colours come from the customization response. Color.parseColor throws
            // IllegalArgumentException on any string it cannot parse.
            item.setTextColor(Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonFont()));
            GradientDrawable gradient = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] { Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonTop()), Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonBottom())});
            item.setBackground(gradient);
        }

        // Because views are recycled, clickable and alpha are set on every path so that a reused
        // button does not keep the state of the position it showed before.
        if (isAvailable) {
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click only moves the selection index. Callers read the choice back through
                    // getSelectedCategoryCode.
                    CategoryAdapter.this.selected = position;
                    CategoryAdapter.this.notifyDataSetChanged();
                }
            });
            item.setOnTouchListener(CommonUtils.getInstance().getBasicOnTouchListener());
            if (enabled) {
                item.setClickable(true);
                item.setAlpha(1);
            } else {
                item.setClickable(false);
                item.setAlpha(.5f);
            }
        } else {
            item.setClickable(false);
            item.setAlpha(.5f);
        }
        return convertView;
    }

    /**
     * Redraws so every visible button picks up the new clickable and alpha state.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyDataSetChanged();
    }
}
