/*
 * Lets UI tests act as a user does: find views by the text or content description they show, tap
 * them, and work a screen's navigation drawer. find does a depth-first search, checking each view
 * before its children, and tap walks up from the match to the first ancestor with a click
 * listener. The drawer helpers open the drawer through the toolbar button's content description,
 * then advance the looper and run the drawer's scroll by hand so the slide ends.
 */
package com.altavex.asranehshop;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Taps views by what they show, and works a screen's navigation drawer, as a user does. */
public final class Taps {

    /** The first view under root showing this text or description, or null. */
    public static View find(View root, String text) {
        if (text.equals(String.valueOf(root.getContentDescription()))
                || root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return root;
        // Children are searched in order, so the first match in layout order wins.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Taps the view showing the text, or the nearest one around it that takes taps. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        // Texts inside a row often have no listener of their own, so the tap goes to the row that
        // holds them.
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        view.performClick();
    }

    /** Taps the toolbar's menu button and lets the drawer slide open. */
    public static DrawerLayout openDrawer(Activity screen) {
        // The toolbar button is found by its content description, the navigation_drawer_open
        // string.
        tap(screen.getWindow().getDecorView(), screen.getString(R.string.navigation_drawer_open));
        return settleDrawer(screen);
    }

    /** Lets the drawer's slide end: Robolectric draws no frames, so its scroll is run by hand. */
    public static DrawerLayout settleDrawer(Activity screen) {
        DrawerLayout drawer = drawer(screen);
        // Time passes first so the slide can start, then computeScroll runs the scroller step that
        // Robolectric's missing frames never run, and a last step lets the finished state settle.
        ShopTest.run(400);
        drawer.computeScroll();
        ShopTest.run(100);
        return drawer;
    }

    /** Taps the item with this title in the drawer's menu, the drawer layout's second child. */
    public static void tapDrawer(Activity screen, String item) {
        tap(drawer(screen).getChildAt(1), item);
    }

    private static DrawerLayout drawer(Activity screen) {
        // The content view's first child is taken to be the DrawerLayout.
        return (DrawerLayout) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }
}
