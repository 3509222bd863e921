/*
 * Places a round toggle button in the bottom-right corner and lays out any added round text items
 * on an arc around it. The toggle is always child 0 and the items are children 1 onward, so
 * toggleMenu, the item click handler and onLayout all skip or subtract index 0. Toggling flips the
 * open flag, swaps the toggle's label and shows or hides every item. onMeasure gives each child
 * exactly its layout-param size, and onLayout places the items by angle from the toggle's center.
 */
package com.ixtarex.zmyd.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtarex.zmyd.unit.DensityUtil;

/**
 * Round menu button in the bottom right corner of its bounds; when open, its items fan out on a
 * quarter circle from straight above the button to straight left of it. Tapping an item closes the
 * menu and tells the item listener.
 */
public class MoonMenu extends ViewGroup {

    /**
     * Always child 0, because the constructor adds it before any item can be added.
     */
    private TextView toggleButton;
    /**
     * Item visibility follows this flag, and addItem reads it, so an item added while the menu is
     * open shows at once.
     */
    private boolean open;
    private OnItemClickListener onItemClickListener;

    public MoonMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        toggleButton = createRoundText("+", 56, 24);
        toggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu();
            }
        });
        addView(toggleButton);
    }

    public boolean isOpen() {
        return open;
    }

    public void toggleMenu() {
        open = !open;
        toggleButton.setText(open ? "×" : "+");
        // Starts at 1 so the toggle itself never hides; items are set to GONE rather than
        // INVISIBLE when closed.
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(open ? VISIBLE : GONE);
        }
    }

    /**
     * Adds an item after the existing ones; it is hidden until the menu opens.
     */
    public void addItem(String label) {
        // A 48 dp circle with 11 sp text, smaller than the 56 dp toggle.
        final TextView item = createRoundText(label, 48, 11);
        item.setVisibility(open ? VISIBLE : GONE);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An item can only be clicked while it is visible, so this toggle always closes
                // the menu.
                toggleMenu();
                if (onItemClickListener != null) {
                    // Subtracting 1 turns the child index into the item's position among the
                    // items: the first item added is 0, the second is 1.
                    onItemClickListener.onItemClick(item, indexOfChild(item) - 1);
                }
            }
        });
        addView(item);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * The width and height in these LayoutParams are the pixel size that onMeasure reads back as
     * exact specs, so every child stays the square set here.
     */
    private TextView createRoundText(String text, int sizeDp, int textSizeSp) {
        TextView view = new TextView(getContext());
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.parseColor("#4b5996"));
        view.setBackground(background);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(textSizeSp);
        view.setGravity(Gravity.CENTER);
        int size = DensityUtil.dpToPx(getContext(), sizeDp);
        view.setLayoutParams(new LayoutParams(size, size));
        return view;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each child gets an EXACTLY spec of its layout-param width and height, whatever room
            // the parent offers.
            child.measure(MeasureSpec.makeMeasureSpec(child.getLayoutParams().width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(child.getLayoutParams().height, MeasureSpec.EXACTLY));
        }
        // Asks for 200 dp square; resolveSize lets an exact parent spec win and clips the request
        // to an AT_MOST limit.
        int defaultSize = DensityUtil.dpToPx(getContext(), 200);
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int toggleSize = toggleButton.getMeasuredWidth();
        // The center is relative to this view and sits half a toggle in from the right and bottom
        // padding edges; a 600 px wide view with no padding and a 168 px toggle gives centerX 516.
        int centerX = r - l - getPaddingRight() - toggleSize / 2;
        int centerY = b - t - getPaddingBottom() - toggleSize / 2;
        toggleButton.layout(centerX - toggleSize / 2, centerY - toggleSize / 2,
                centerX + toggleSize / 2, centerY + toggleSize / 2);
        int items = getChildCount() - 1;
        for (int i = 1; i <= items; i++) {
            View item = getChildAt(i);
            int half = item.getMeasuredWidth() / 2;
            // The radius keeps each item's whole circle inside the smaller of the center's
            // distances to the left and top edges; a center at (516, 516) and half 72 gives 444.
            int radius = Math.min(centerX, centerY) - half;
            // Angles are spread evenly from 0 (straight up) to pi/2 (straight left): three items
            // sit at 0, pi/4 and pi/2, and a single item sits at pi/4.
            double angle = items > 1 ? Math.PI / 2 * (i - 1) / (items - 1) : Math.PI / 4;
            // Subtracting both offsets from the center sends sine to the left and cosine upward.
            int x = centerX - (int) (radius * Math.sin(angle));
            int y = centerY - (int) (radius * Math.cos(angle));
            item.layout(x - half, y - half, x + half, y + half);
        }
    }

    /**
     * position is the zero-based order in which the item was added with addItem.
     */
    public interface OnItemClickListener {
        void onItemClick(View item, int position);
    }
}
