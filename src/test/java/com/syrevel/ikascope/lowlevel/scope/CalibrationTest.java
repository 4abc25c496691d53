/*
 * Checks Calibration's 200-byte block. A block written, zero-padded and ended with Crypt.ika_crc
 * loads back, while a flipped bit makes load refuse it and leaves the calibration invalid. A saved
 * block loads back, and a Parcel keeps the version and equality. The CRC function itself is
 * checked on its usual check string.
 */
package com.syrevel.ikascope.lowlevel.scope;

import android.os.Parcel;

import com.syrevel.ikascope.lowlevel.crypt.Crypt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {

    /** The 200-byte block as the probe sends it: the fields, zeros, and the CRC-8 in the last byte. */
    private static byte[] block(Calibration calibration) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        calibration.write(new DataOutputStream(bos));
        // Zero-pads the written fields to 200 bytes; copyOf would cut anything past 200.
        byte[] data = Arrays.copyOf(bos.toByteArray(), 200);
        // The CRC covers bytes 0 to 198 and is stored in byte 199.
        data[199] = Crypt.ika_crc(Arrays.copyOf(data, 199));
        return data;
    }

    @Test
    public void crcOfTheCheckString() {
        // "123456789" is the usual check input for a CRC; here it must give 0xF4.
        assertEquals((byte) 0xF4, Crypt.ika_crc("123456789".getBytes()));
    }

    @Test
    public void blockWithGoodCrcLoadsAndBadCrcIsRefused() throws Exception {
        Calibration sent = new Calibration();
        sent.set_offset(2, 3, (short) 321);
        sent.set_offset_gain(3, 1.5f);
        byte[] data = block(sent);

        Calibration read = new Calibration();
        assertTrue(read.load(data));
        assertTrue(read.isValid());
        assertEquals(321, read.offset(2, 3));
        assertEquals(1.5, read.offset_gain(3), 0);

        // Flipping bit 4 of byte 40 breaks the CRC, so load returns false and the calibration that
        // loaded before no longer counts as valid.
        data[40] ^= 0x10;
        assertFalse(read.load(data));
        assertFalse(read.isValid());
    }

    @Test
    public void savedBlockLoadsBack() throws Exception {
        Calibration saved = new Calibration();
        saved.set_offset(4, 6, (short) -77);
        byte[] data = saved.save();

        assertEquals(200, data.length);
        Calibration read = new Calibration();
        assertTrue(read.load(data));
        assertEquals(-77, read.offset(4, 6));
    }

    @Test
    public void parcelKeepsTheVersion() {
        Calibration sent = new Calibration();
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Calibration read = Calibration.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // A calibration read from a parcel must count as up to date and equal the one sent.
        assertTrue(read.isUpToDate());
        assertEquals(sent, read);
    }
}
