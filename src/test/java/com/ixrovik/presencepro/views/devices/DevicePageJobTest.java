/*
 * Walks one user through the device list's detail screens against the in-test server. A plug and a
 * gateway are added on the server, and the main activity's side menu opens the device list. Each
 * screen is then checked by what it reads from or writes back to that server. The gateway's
 * section header opens its information screen, where a rename reaches the server. The plug's row
 * opens its web page, the usage overlay and the options screen; that screen's rename, rate,
 * currency, rules link and delete are each confirmed. Steps must run in order because each screen
 * is started from the one before.
 */
package com.ixrovik.presencepro.views.devices;

import static com.ixrovik.presencepro.devices.DeviceListJobTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.JobTest;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.views.rules.PPRuleListActivity;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import server.User;

/**
 * J24: a device's page and its options, and the gateway's information, opened from the device list.
 */
public class DevicePageJobTest extends JobTest {

    @Test
    public void openADevicePageAndItsOptions() throws Exception {
        createAccount("ann@example.com", "secret12");
        signIn("ann@example.com", "secret12");
        // The account just created is the only user on the server, so index 0 is it.
        User ann = server.users.get(0);
        // The trailing arguments read as name/value pairs; the model and firmware given here are
        // what the screens below are expected to show.
        server.devices.addDevice(ann, "PLUG-1", 10035, "Lamp", null, true, "outletStatus", "1", "power", "60", "model", "SP-1");
        server.devices.addDevice(ann, "GW-1", 10031, "Hall gateway", null, true, "model", "GW-9", "firmware", "3.1");

        PresenceActivity main = Robolectric.buildActivity(PresenceActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.list_slidermenu)).performItemClick(null, 1, 1);
        // More than one row is awaited because the list mixes separator rows with device rows.
        waitFor("the device list", () -> main.findViewById(R.id.lv_device) != null
                && ((ListView) main.findViewById(R.id.lv_device)).getCount() > 1);
        ListView list = main.findViewById(R.id.lv_device);

        // The gateway's information from its section header: its measurements, and renamed
        shadowOf(list).populateItems();
        // Only laid-out children exist, so child i maps to adapter position
        // getFirstVisiblePosition() + i.
        for (int i = 0; i < list.getChildCount(); i++) {
            Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            // The gateway link is on the separator row for GW-1, not on a device row.
            if (item != null && ((PPDeviceInfoModel) item).bSeparator && "GW-1".equals(((PPDeviceInfoModel) item).sDeviceId))
                list.getChildAt(i).findViewById(R.id.ll_gateway_list).performClick();
        }
        PPPresenceGatewayInformationActivity gateway = show(nextStarted(main));
        waitFor("the gateway's measurements", () -> "GW-9".equals(((TextView) gateway.findViewById(R.id.tv_model_value)).getText().toString()));
        assertEquals("3.1", ((TextView) gateway.findViewById(R.id.tv_firmware_value)).getText().toString());
        EditText gatewayName = gateway.findViewById(R.id.et_device_name);
        gatewayName.setText("Cellar gateway");
        // Pressing Done on the keyboard submits the rename, and the server's desc field is polled
        // because the save lands there after the key press.
        gatewayName.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("the gateway's new name", () -> "Cellar gateway".equals(server.devices.deviceOf(ann, "GW-1").getString("desc")));
        click(gateway, R.id.btn_back);

        // The device page: the usage tips over it the first time, the product page with a temporary key
        row(list, "PLUG-1").performClick();
        // The page is kept so its URL and, later, the delete result can be checked on it; showing
        // it starts the usage tips, which a tap dismisses.
        Intent pageIntent = nextStarted(main);
        PPDeviceWebViewActivity page = show(pageIntent);
        PPDeviceUsageActivity usage = show(nextStarted(page));
        click(usage, R.id.layout_device_usage);
        assertTrue(usage.isFinishing());
        WebView web = page.findViewById(R.id.device_webView);
        waitFor("the device page", () -> shadowOf(web).getLastLoadedUrl() != null);
        // The URL must begin with the server, the product type path, the user's temporary key,
        // location and device id; the trailing & lets further parameters follow.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith(server.getUrl()
                + "/products/10035/?tempKey=" + ann.tempKey + "&locationId=" + ann.locationId + "&id=PLUG-1&"));

        // Its options, loaded from the server
        click(page, R.id.btnoption);
        // This intent is kept because the delete result is handed back to the page with it.
        Intent optionsIntent = nextStarted(page);
        PPDeviceOptionActivity options = show(optionsIntent);
        TextView model = options.findViewById(R.id.tv_model_value);
        waitFor("the options loaded", () -> "SP-1".equals(model.getText().toString()));

        // Renamed
        EditText name = options.findViewById(R.id.et_device_name);
        name.setText("Desk lamp");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("the new name", () -> "Desk lamp".equals(server.devices.deviceOf(ann, "PLUG-1").getString("desc")));

        // The electricity rate
        EditText rate = options.findViewById(R.id.et_electric_rate);
        rate.setText("0.15");
        rate.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // billingRate() reads the value back from the server's billing endpoint.
        waitFor("the new rate", () -> "0.15".equals(billingRate()));

        // The currency: Germany's euro
        click(options, R.id.layout_currency_unit);
        AlertDialog currencies = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 2 of the currency list is expected to be Germany; the stored country and code and
        // the label on the screen are all checked.
        currencies.getListView().performItemClick(null, 2, 2);
        waitFor("the currency", () -> "Germany".equals(server.config.userPropertiesOf(ann).get("user-currencyCountry")));
        assertEquals("EUR", server.config.userPropertiesOf(ann).get("user-currencyCode"));
        assertEquals("Germany - \u20ac (EUR)", ((TextView) options.findViewById(R.id.tv_unit)).getText().toString());

        // Its rules
        click(options, R.id.layout_rules_option);
        Intent rules = nextStarted(options);
        assertEquals(PPRuleListActivity.class.getName(), rules.getComponent().getClassName());
        assertEquals("PLUG-1", rules.getBundleExtra("RULE_BUNDLE").getString("RULE_SELECTED_ITEM_ID"));

        // Deleted: the options and the device page close
        click(options, R.id.btn_delete_device);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the options closed", options::isFinishing);
        assertEquals(null, server.devices.deviceOf(ann, "PLUG-1"));
        // The options screen's result code is handed to the page through receiveResult, and the
        // page must finish on it.
        shadowOf(page).receiveResult(optionsIntent, shadowOf(options).getResultCode(), null);
        assertTrue(page.isFinishing());
    }

    /**
     * Reads the rate through get with the first user's API key; any failure, including a missing
     * field, becomes an unchecked AssertionError, so callers need no throws clause.
     */
    private String billingRate() {
        try {
            return JSON.parseObject(get("/cloud/json/billing?UserKey=" + server.users.get(0).apiKey))
                    .getJSONObject("billingRate").getString("value");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
