/*
 * Opens the add-device catalogue and taps the entry sensor. It then checks that the purchase
 * screen's sensor and gateway rows each open the store web page for their product number on the
 * test server.
 */
package com.ixrovik.presencepro.views.store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.JobTest;
import com.ixrovik.presencepro.views.devices.PPAddDeviceActivity;
import com.ixrovik.virtuoso.models.PPAddDeviceModel;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebShopJobTest extends JobTest {

    @Test
    public void sensorWithoutGatewayOpensTheStorePages() throws Exception {
        signedInWithHome("ann@example.com");
        PPAddDeviceActivity catalogue = Robolectric.buildActivity(PPAddDeviceActivity.class).setup().get();
        ListView list = catalogue.findViewById(R.id.lv_add_device);
        waitFor("the products", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        ListAdapter products = list.getAdapter();
        // Each row view is built with no view to recycle and has its own click handler fired;
        // every row named Entry sensor is clicked.
        for (int i = 0; i < products.getCount(); i++)
            if ("Entry sensor".equals(((PPAddDeviceModel) products.getItem(i)).getName()))
                products.getView(i, null, list).performClick();

        PPPurchaseActivity purchase = show(nextStarted(catalogue));
        click(purchase, R.id.layout_purchase_sensor);
        assertEquals(server.getUrl() + "/store/10014", storePage(nextStarted(purchase)));
        click(purchase, R.id.layout_purchase_gateway);
        assertEquals(server.getUrl() + "/store/10031", storePage(nextStarted(purchase)));
    }

    /**
     * Reads the web view's last loaded address straight after show, with no waiting for a later
     * load.
     */
    private static String storePage(Intent intent) throws Exception {
        PPMarketWebViewActivity store = show(intent);
        return shadowOf((WebView) store.findViewById(R.id.webview)).getLastLoadedUrl();
    }
}
