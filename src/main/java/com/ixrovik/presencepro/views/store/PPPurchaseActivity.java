/*
 * Offers two purchase entries, one for the device named in the launch extras and one for the
 * gateway, and opens each one's store address in PPMarketWebViewActivity. The extras supply both
 * store URLs, the device type that picks the sensor icon, and the device name shown in the labels.
 */
package com.ixrovik.presencepro.views.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.virtuoso.managers.DeviceManager;

public class PPPurchaseActivity extends Activity {
    private Button backButton = null;
    private TextView sensorIcon = null;
    private TextView gatewayIcon = null;
    private TextView sensorDevice = null;
    private TextView gatewayLabel = null;
    private TextView deviceNameText = null;

    private RelativeLayout sensorLayout = null;
    private RelativeLayout gatewayLayout = null;

    private String sensorStoreUrl = null;
    private String gatewayStoreUrl = null;
    private String sensorIconUrl = null;
    private String gatewayIconUrl = null;

    private int deviceType = 0;
    private String deviceName = null;

    private Context context = null;

    private final DeviceManager deviceManager = DeviceManager.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_purchase);

        context = this;

        initViews();
    }

    private void initViews() {
        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(clickListener);

        sensorLayout = (RelativeLayout) findViewById(R.id.layout_purchase_sensor);
        gatewayLayout = (RelativeLayout) findViewById(R.id.layout_purchase_gateway);

        sensorIcon = (TextView) findViewById(R.id.tv_sensor_icon);
        gatewayIcon = (TextView) findViewById(R.id.tv_gateway_icon);
        sensorIcon.setTypeface(PPApp.iconTypeface);
        gatewayIcon.setTypeface(PPApp.iconTypeface);

        // icon of the gateway device type
        gatewayIcon.setText(deviceManager.getDeviceIcon(10031));

        sensorDevice = (TextView) findViewById(R.id.tv_sensor_device);
        gatewayLabel = (TextView) findViewById(R.id.tv_gateway);
        deviceNameText = (TextView) findViewById(R.id.tv_device_name);

        // Tapping anywhere in either entry's layout opens that item's store page.
        sensorLayout.setOnClickListener(clickListener);
        gatewayLayout.setOnClickListener(clickListener);

        // With no extras the URLs and deviceName stay null, deviceType stays 0, and the sensor
        // icon text is left unset.
        if (getIntent().getExtras() != null) {
            Intent intent = getIntent();
            sensorStoreUrl = intent.getStringExtra("StoreURL");
            gatewayStoreUrl = intent.getStringExtra("GwStoreURL");

            sensorIconUrl = intent.getStringExtra("iconSensorUrl");
            gatewayIconUrl = intent.getStringExtra("iconGwUrl");

            // Defaults to 0 when the extra is absent; the value is passed to getDeviceIcon for the
            // sensor icon.
            deviceType = intent.getIntExtra("deviceType", 0);
            deviceName = intent.getStringExtra("deviceName");

            sensorIcon.setText(deviceManager.getDeviceIcon(deviceType));
        }

        sensorDevice.setText(deviceName);
        gatewayLabel.setText(context.getString(R.string.device_name_presence_gateway));
        // Example: with device name D the text is the to_add_device string, a space, D, a space
        // and the to_your_account string; a null name is concatenated as the word null.
        deviceNameText.setText(getString(R.string.to_add_device) + " "+ deviceName + " " + getString(R.string.to_your_account));
    }

    /**
     * Both entries pass their store URL as the URL extra that PPMarketWebViewActivity loads; a
     * null URL reaches it as a missing extra, so that screen loads no page.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                    PPPurchaseActivity.this.finish();

                    break;

                case R.id.layout_purchase_sensor: {
                    Intent intent = new Intent(PPPurchaseActivity.this, PPMarketWebViewActivity.class);
                    intent.putExtra("URL", sensorStoreUrl);
                    startActivity(intent);

                }

                break;

                case R.id.layout_purchase_gateway: {
                    Intent intent = new Intent(PPPurchaseActivity.this, PPMarketWebViewActivity.class);
                    intent.putExtra("URL", gatewayStoreUrl);
                    startActivity(intent);
                }
                break;
            }
        }
    };
}
