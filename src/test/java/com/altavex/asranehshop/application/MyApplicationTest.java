package com.altavex.asranehshop.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.altavex.asranehshop.R;
import com.altavex.asranehshop.ShopTest;
import com.altavex.asranehshop.Taps;
import com.altavex.asranehshop.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest extends ShopTest {

    @Test
    public void productPagesLogViewItemWithTheProductsNameOtherPagesNothing() throws Exception {
        final MainActivity main = open(MainActivity.class, new Intent());
        // The product arrives over the network, so the looper must run until the title appears.
        assertTrue(runUntil(() -> Taps.find(main.getWindow().getDecorView(), "برنج طارم محلی ۵ کیلویی") != null));
        main.findViewById(R.id.cr_iv_0_banner).performClick();
        openNext(main);
        // The tap goes back to main, which still holds its views after starting the banner's
        // screen.
        Taps.tap(main.getWindow().getDecorView(), "برنج طارم محلی ۵ کیلویی");
        openNext(main);
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics"))
            events.add(item.msg);
        assertEquals("[view_item Bundle[{item_name=برنج طارم محلی ۵ کیلویی}]]", events.toString());
    }
}
