/*
 * Checks three frame types on their own: the type name of a FrameId that holds no data, a
 * FrameVersion written to a Parcel and read back, and a FrameWifiInfo whose network count is
 * larger than its slots.
 */
package com.syrevel.ikascope.lowlevel.frames;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The frames the probe sends, as the app parses and passes them on. */
@RunWith(RobolectricTestRunner.class)
public class FramesTest {

    @Test
    public void typeNameOfAFrameNotYetRead() {
        assertEquals("WS0", new FrameId().type_name());
    }

    @Test
    public void versionFrameKeepsItsVersionThroughAParcel() {
        // The family is read little-endian from the third and fourth bytes, so 0x34, 0x12 gives
        // 0x1234; the fifth byte, 7, is the frame version.
        FrameVersion sent = FrameVersion.fromData(new byte[]{(byte) 0xFF, (byte) 0xFF, 0x34, 0x12, 7});
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        FrameVersion received = FrameVersion.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(0x1234, received.getDeviceFamily());
        assertEquals(7, received.getFrameVersion());
    }

    @Test
    public void wifiInfoCountingMoreNetworksThanItHoldsIsRefused() {
        // The data holds four header bytes and one 32-byte slot, yet its count byte says 3, so
        // fromData must return null.
        byte[] data = Arrays.copyOf(new byte[]{(byte) 0xFF, 0x1A, (byte) 0xFF, 3, 'H', 'o', 'm', 'e'}, 4 + 32);
        assertNull(FrameWifiInfo.fromData(data));
    }
}
