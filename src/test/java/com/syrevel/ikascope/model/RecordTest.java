/*
 * Exercises Record and DataViewHelper persistence under Robolectric. view() builds a live view
 * from two synthetic probe frames, with non-default bases, offsets and two measures. The tests
 * save it as a session, mark it favourite, stream it through write and read, or damage its file
 * and expect loading to fail. setUp sizes the measure slots, then closes and clears Record's
 * static database before every test, so sessions() and favorites() see only the current test's
 * records.
 */
package com.syrevel.ikascope.model;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.syrevel.ikascope.R;
import com.syrevel.ikascope.helper.FileHelper;
import com.syrevel.ikascope.lowlevel.scope.Calibration;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationHigh;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationLow;
import com.syrevel.ikascope.lowlevel.scope.GraphData;
import com.syrevel.ikascope.lowlevel.scope.MeasureBases.Measure_t;
import com.syrevel.ikascope.lowlevel.scope.SamplesFrame;
import com.syrevel.ikascope.lowlevel.scope.TimeBases;
import com.syrevel.ikascope.lowlevel.scope.VoltBases;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // As MainActivity.initMeasureButton does: two rows of measure buttons.
        DataViewHelper.NB_MEASURES = 2 * context.getResources().getInteger(R.integer.subdivision);
        forgetDatabase();
    }

    /**
     * Record keeps the database it opened from the first Context, for the life of the process;
     * here that is an earlier test's application, with that test's records.
     */
    public static void forgetDatabase() throws Exception {
        // Reads and resets the private static field by reflection; an open helper is closed first
        // so its connection is not left behind.
        Field database = Record.class.getDeclaredField("s_database");
        database.setAccessible(true);
        if (database.get(null) != null)
            ((SQLiteOpenHelper) database.get(null)).close();
        database.set(null, null);
    }

    /** A live view as the renderer feeds it: two frames under a changed base, moved, two measures. */
    public static DataViewHelper view() throws InterruptedException {
        // Non-default volt base, time base and vertical offset, so a round trip that dropped them
        // would fail the equality checks.
        ConfigurationHigh high = new ConfigurationHigh();
        high.set_voltbase(VoltBases.VoltBase_t.V2);
        high.set_timebase(TimeBases.TimeBase_t.US10);
        high.set_offset_vertical(0.5);
        ConfigurationLow low = new ConfigurationLow(high, new Calibration());
        DataViewHelper dvh = new DataViewHelper();
        dvh.setConfigurationHigh(high);
        dvh.add_measure(Measure_t.Vpp, 0);
        dvh.add_measure(Measure_t.Tfreq, DataViewHelper.NB_MEASURES - 1);
        for (int f = 0; f < 2; f++) {
            // Six header bytes, then 4 × sample_depth + 4 sample bytes; the first three mark a
            // sample frame (FF 01) for this configuration's id.
            byte[] data = new byte[6 + 4 * low.sample_depth() + 4];
            data[0] = (byte) 0xFF;
            data[1] = 0x01;
            data[2] = low.configuration_id();
            for (int i = 6; i < data.length; i++)
                data[i] = (byte) (100 + (i + 7 * f) % 50);
            SamplesFrame samples = new SamplesFrame();
            samples.fromData(data, low);
            GraphData graph = GraphData.newGraphData();
            graph.from(samples, low);
            dvh.append_lines(graph, low);
            Thread.sleep(2);   // a frame is kept only when newer than the last
        }
        // Offsets away from zero so that loading has to restore them.
        dvh.offset_x = 1e-4;
        dvh.offset_y = -0.25;
        return dvh;
    }

    @Test
    public void captureIsListedFirstAndLoadsBackEqual() throws Exception {
        // Two captures are stored; the second, kept as dvh, must come back as sessions().get(0).
        Record.addRecord(context, null, view());
        DataViewHelper dvh = view();
        Record.addRecord(context, null, dvh);

        Record record = Record.sessions().get(0);
        assertTrue(record.load_file(context));
        DataViewHelper loaded = record.dataViewHelper();
        ArrayList<GraphData> lines = dvh.lines(1000, 0);
        assertEquals(2, lines.size());
        assertEquals(lines, loaded.lines(1000, 0));
        for (int i = 0; i < lines.size(); i++)
            assertArrayEquals(lines.get(i).formatted_data(), loaded.lines(1000, 0).get(i).formatted_data(), 0);
        assertEquals(dvh.high(), loaded.high());
        assertEquals(dvh.offset_x, loaded.offset_x, 0);
        assertEquals(dvh.offset_y, loaded.offset_y, 0);
        assertEquals(Measure_t.Vpp, loaded.measure_at(0));
        assertEquals(Measure_t.Tfreq, loaded.measure_at(DataViewHelper.NB_MEASURES - 1));
        // Only the two measures set in view() may be in use after loading.
        assertEquals(2, loaded.measures_used().size());
    }

    @Test
    public void readViewTakesOnlyTheStreamsMeasures() throws Exception {
        DataViewHelper other = new DataViewHelper();
        other.add_measure(Measure_t.Vpp, 1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        other.write(new DataOutputStream(bytes));

        DataViewHelper dvh = view();   // Vpp in slot 0, Tfreq in the last slot
        // other has only Vpp in slot 1, so reading it must clear dvh's own Vpp and Tfreq rather
        // than merge with them.
        dvh.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(Measure_t.None, dvh.measure_at(0));
        assertEquals(Measure_t.Vpp, dvh.measure_at(1));
        assertEquals(Measure_t.None, dvh.measure_at(DataViewHelper.NB_MEASURES - 1));
        assertEquals(Arrays.asList(Measure_t.Vpp), dvh.measures_used());
    }

    @Test
    public void favoriteIsListedWithItsNameUntilRemoved() throws Exception {
        Record.addRecord(context, null, view());
        Record.sessions().get(0).setFavorite(context, "Sine", "On the bench");

        ArrayList<Record> favorites = Record.favorites();
        assertEquals(1, favorites.size());
        assertEquals(Record.sessions().get(0), favorites.get(0));
        assertEquals("Sine", favorites.get(0).name());
        assertEquals("On the bench", favorites.get(0).getCapture_description());
        assertTrue(favorites.get(0).isFavorite());

        // Removing the favourite drops it from favorites() yet leaves the capture among the
        // sessions.
        favorites.get(0).removeFavorite();
        assertTrue(Record.favorites().isEmpty());
        assertEquals(1, Record.sessions().size());
    }

    @Test
    public void missingOrDamagedFileIsNotLoaded() throws Exception {
        // As MainActivity.save_backup and load_backup do.
        File file = new File(FileHelper.internalSessionDir(context), "historic_backup.record");
        Record backup = new Record(FileHelper.internalSessionDir(context), null, view());
        backup.setPath(file.getAbsolutePath());
        // The record is given the fixed backup path before saving, so file is what it writes.
        assertTrue(backup.save_file(context));
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertTrue(new Record().load_file(file));

        // A file one byte short of the saved one must fail to load.
        Files.write(file.toPath(), Arrays.copyOf(bytes, bytes.length - 1));
        assertFalse(new Record().load_file(file));
        bytes[3] = 2;   // a version read() does not know
        Files.write(file.toPath(), bytes);
        assertFalse(new Record().load_file(file));
        // Version restored so that only the cursor mode byte, at offset 36, is bad.
        bytes[3] = 1;
        bytes[4 + 4 * 8] = 9;   // cursor mode out of range
        Files.write(file.toPath(), bytes);
        assertFalse(new Record().load_file(file));
        assertTrue(file.delete());
        // After the file is deleted, loading it returns false rather than throwing.
        assertFalse(new Record().load_file(file));
    }
}
