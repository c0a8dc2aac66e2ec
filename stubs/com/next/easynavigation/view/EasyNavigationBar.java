// Stands in for EasyNavigationBar (com.next.easynavigation), which no registry serves: a bottom bar of
// tabs (icon and title) that shows the fragment of the selected tab above it.
package com.next.easynavigation.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

public class EasyNavigationBar extends LinearLayout {
    private String[] titles = {};
    private int[] normalIcons = {};
    private int[] selectIcons = {};
    private List<Fragment> fragments = new ArrayList<>();
    private FragmentManager manager;
    private int navHeight = 50, textSize = 12, textTop = 2, lineHeight = 1;
    private int normalColor = Color.GRAY, selectColor = Color.BLACK, background = Color.WHITE;
    private final FrameLayout content;
    private final List<LinearLayout> tabs = new ArrayList<>();

    public EasyNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        content = new FrameLayout(context);
        content.setId(android.R.id.tabcontent);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    public EasyNavigationBar titleItems(String[] items) { titles = items; return this; }

    public EasyNavigationBar normalIconItems(int[] items) { normalIcons = items; return this; }

    public EasyNavigationBar selectIconItems(int[] items) { selectIcons = items; return this; }

    public EasyNavigationBar fragmentList(List<Fragment> list) { fragments = list; return this; }

    public EasyNavigationBar fragmentManager(FragmentManager fm) { manager = fm; return this; }

    /** Height of the tab bar in dp. */
    public EasyNavigationBar navigationHeight(int dp) { navHeight = dp; return this; }

    /** Tabs change by tapping only; there is no swiping here. */
    public EasyNavigationBar canScroll(boolean scroll) { return this; }

    /** Only the plain mode (0) is offered. */
    public EasyNavigationBar mode(int mode) { return this; }

    public EasyNavigationBar normalTextColor(int color) { normalColor = color; return this; }

    public EasyNavigationBar selectTextColor(int color) { selectColor = color; return this; }

    public EasyNavigationBar navigationBackground(int color) { background = color; return this; }

    /** Title size in sp. */
    public EasyNavigationBar tabTextSize(int sp) { textSize = sp; return this; }

    /** Gap between icon and title in dp. */
    public EasyNavigationBar tabTextTop(int dp) { textTop = dp; return this; }

    /** Height in dp of the line above the bar; 0 draws none. */
    public EasyNavigationBar lineHeight(int dp) { lineHeight = dp; return this; }

    /** Adds every fragment to the content area, showing the first, and draws one tab per title. */
    public EasyNavigationBar build() {
        View line = new View(getContext());
        line.setBackgroundColor(Color.LTGRAY);
        addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, dp(lineHeight)));
        LinearLayout bar = new LinearLayout(getContext());
        bar.setBackgroundColor(background);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, dp(navHeight)));
        for (int i = 0; i < titles.length; i++) {
            LinearLayout tab = new LinearLayout(getContext());
            tab.setOrientation(VERTICAL);
            tab.setGravity(Gravity.CENTER);
            tab.addView(new ImageView(getContext()), new LayoutParams(dp(24), dp(24)));
            TextView title = new TextView(getContext());
            title.setText(titles[i]);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            title.setPadding(0, dp(textTop), 0, 0);
            tab.addView(title);
            final int index = i;
            tab.setOnClickListener(v -> select(index));
            bar.addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            tabs.add(tab);
        }
        FragmentTransaction ft = manager.beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            ft.add(content.getId(), fragments.get(i));
            if (i > 0) ft.hide(fragments.get(i));
        }
        ft.commitNow();
        paint(0);
        return this;
    }

    private void select(int index) {
        FragmentTransaction ft = manager.beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            if (i == index) ft.show(fragments.get(i)); else ft.hide(fragments.get(i));
        }
        ft.commit();
        paint(index);
    }

    private void paint(int index) {
        for (int i = 0; i < tabs.size(); i++) {
            boolean on = i == index;
            int[] icons = on ? selectIcons : normalIcons;
            if (i < icons.length) ((ImageView) tabs.get(i).getChildAt(0)).setImageResource(icons[i]);
            ((TextView) tabs.get(i).getChildAt(1)).setTextColor(on ? selectColor : normalColor);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
