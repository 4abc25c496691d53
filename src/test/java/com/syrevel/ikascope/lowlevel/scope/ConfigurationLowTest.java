/*
 * Checks ConfigurationLow built from a ConfigurationHigh and a Calibration. A Parcel round trip
 * must keep the bytes from toData and the calibration. fromHigh must map trigger mode NORMAL to
 * TRG_NORMAL and AUTO to TRG_FORCE.
 */
package com.syrevel.ikascope.lowlevel.scope;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationLowTest {

    @Test
    public void parcelKeepsTheBasesAndCalibration() {
        ConfigurationHigh high = new ConfigurationHigh();
        high.set_voltbase(VoltBases.VoltBase_t.V5);
        high.set_timebase(TimeBases.TimeBase_t.NS10);
        Calibration calibration = new Calibration();
        calibration.set_offset(0, 0, (short) 12);
        ConfigurationLow sent = new ConfigurationLow(high, calibration);

        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ConfigurationLow read = ConfigurationLow.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // Comparing toData output covers every byte sent to the probe without listing the fields
        // one by one.
        assertArrayEquals(sent.toData(), read.toData());
        assertEquals(calibration, read.calib());
    }

    @Test
    public void autoModeStartsForcedAfterNormal() {
        ConfigurationHigh high = new ConfigurationHigh();
        high.set_trigger_mode(ConfigurationHigh.TriggerMode_t.NORMAL);
        ConfigurationLow low = new ConfigurationLow(high, new Calibration());
        assertEquals(ScopeEnums.Trigger_Type_t.TRG_NORMAL, low.trigger_type());

        high.set_trigger_mode(ConfigurationHigh.TriggerMode_t.AUTO);
        // fromHigh rebuilds the same object from the changed high configuration, and passing
        // low.calib() keeps its calibration.
        low.fromHigh(high, low.calib());
        assertEquals(ScopeEnums.Trigger_Type_t.TRG_FORCE, low.trigger_type());
    }
}
