// Stand-in for the kankan Android wheel widget (not served by any registry): a scrolling column
// of the adapter's items; the current item is highlighted, set by code or by a tap on an item.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends ScrollView {
    private static final int ITEM_COLOR = Color.rgb(238, 238, 238);
    private static final int CURRENT_COLOR = Color.rgb(156, 200, 245);

    private final LinearLayout column;
    private AbstractWheelTextAdapter adapter;
    private int currentItem = 0;
    private int visibleItems = 5;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setVisibleItems(int count) {
        // Only stored here; the kankan wheel sizes itself to show this many rows.
        visibleItems = count;
    }

    public int getVisibleItems() {
        return visibleItems;
    }

    public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
        adapter = viewAdapter;
        column.removeAllViews();
        for (int i = 0; i < adapter.getItemsCount(); i++) {
            View item = adapter.getItem(i, null, column);
            final int index = i;
            item.setOnClickListener(v -> setCurrentItem(index));
            column.addView(item);
        }
        setCurrentItem(currentItem);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        int count = column.getChildCount();
        if (count == 0) {
            currentItem = Math.max(index, 0);
            return;
        }
        // Clamps out-of-range indexes, where the kankan wheel ignores them unless it is cyclic.
        currentItem = Math.max(0, Math.min(index, count - 1));
        for (int i = 0; i < count; i++) {
            column.getChildAt(i).setBackgroundColor(i == currentItem ? CURRENT_COLOR : ITEM_COLOR);
        }
    }
}
