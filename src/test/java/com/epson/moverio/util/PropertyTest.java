/*
 * Tests Property.Product and Property.BasicFunctionSdk. Before a Headset is plugged in, the model
 * type and product name are null. After a BT40 is plugged in they report the IF model type and
 * "BT-40". The firmware version and serial number are only checked once a DisplayManager has been
 * opened. The SDK reports its name, its version and the list of supported products.
 */
package com.epson.moverio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.epson.moverio.HostProcess;
import com.epson.moverio.hardware.display.DisplayManager;
import com.epson.moverio.standin.Headset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** S4: system information. */
@RunWith(RobolectricTestRunner.class)
public class PropertyTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Every test starts from a fresh HostProcess, so the null checks do not see a headset
        // plugged in by another test.
        HostProcess.newProcess();
    }

    @Test
    public void reportsTheModelProductAndFirmware() throws Exception {
        Property.Product product = new Property.Product(context);
        assertNull(product.getModelType());
        assertNull(product.getHeadsetProductName());

        new Headset(Headset.Model.BT40, "1.1.0").plug();
        assertEquals(Property.Product.PROPERTY_MODEL_TYPE_IF, product.getModelType());
        assertEquals("BT-40", product.getHeadsetProductName());
        DisplayManager display = new DisplayManager(context);
        display.open();
        // The version is not available right after open; runUntil keeps the host process running
        // until the getter returns a value.
        HostProcess.runUntil(() -> null != product.getHeadsetSystemVersion(), 10000);
        assertEquals("1.1.0", product.getHeadsetSystemVersion());
        assertEquals("HS0123456789", product.getHeadsetSerialNumber());
    }

    @Test
    public void namesTheSdk() {
        Property.BasicFunctionSdk sdk = new Property.BasicFunctionSdk(context);
        assertEquals("BasicFunctionSDK_1.1.0", sdk.getSdkName());
        assertEquals("1.1.0", sdk.getSdkVersion());
        // List.of keeps order, so the supported products must come back in exactly this order.
        assertEquals(List.of("BT-35E", "BT-30C", "BT-40"), sdk.getSupportedProductList());
    }
}
