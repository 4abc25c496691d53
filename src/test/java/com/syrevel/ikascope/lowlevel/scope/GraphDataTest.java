/*
 * Builds sample frames by hand with frame and turns them into curves through SamplesFrame and
 * GraphData with graph. The tests check the volts, sampling period, measured frequency and
 * peak-to-peak, and a curve read over another curve. They also cover parcel round trips of a
 * curve, a measure and a frame, reloading and rotating a frame, and a median that includes a
 * clipped measure. Samples are unsigned codes centred on 127.5, and one code step is the volt
 * base's full scale divided by 255.
 */
package com.syrevel.ikascope.lowlevel.scope;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GraphDataTest {

    /** A sample frame as the probe sends it in FORCE mode: header, then 4 D + 4 codes. */
    private static byte[] frame(ConfigurationLow low, double amplitude, int samplesPerPeriod) {
        // The frame has 6 header bytes, 4 × sample_depth codes and 4 more bytes, and the loop
        // below fills those last 4 as well.
        byte[] data = new byte[6 + 4 * low.sample_depth() + 4];
        data[0] = (byte) 0xFF;
        data[1] = 0x01;
        // Byte 2 carries low's configuration id. Bytes 3 to 5 stay 0, and
        // reloadedFrameHoldsNewSamples sets bytes 3 and 5 to move the capture position.
        data[2] = low.configuration_id();
        for (int i = 6; i < data.length; i++)
            data[i] = (byte) Math.round(127.5 + amplitude * Math.sin(2 * Math.PI * (i - 6) / samplesPerPeriod));
        return data;
    }

    private static GraphData graph(ConfigurationLow low, byte[] data) {
        SamplesFrame samples = new SamplesFrame();
        // Both steps are asserted here, so a failure names the step that refused the data.
        assertTrue(samples.fromData(data, low));
        GraphData graph = GraphData.newGraphData();
        assertTrue(graph.from(samples, low));
        return graph;
    }

    @Test
    public void sampleCodesBecomeVolts() {
        ConfigurationHigh high = new ConfigurationHigh();
        ConfigurationLow low = new ConfigurationLow(high, new Calibration());
        byte[] data = frame(low, 100, 100);
        GraphData graph = graph(low, data);

        double step = VoltBases.instance().true_voltage_full_scale(high.voltbase()) / 255.0;
        double[] volts = graph.formatted_data();
        assertEquals(4 * low.sample_depth(), volts.length);
        for (int i = 0; i < volts.length; i++)
            assertEquals((((data[6 + i] & 0xFF) - 127.5) * step), volts[i], 1e-9);
        assertEquals(low.sampling_period(), graph.delta_t(), 0);
    }

    /** A sine is measured, also after another curve was read over it. */
    @Test
    public void sineIsMeasured() throws Exception {
        ConfigurationHigh high = new ConfigurationHigh();
        ConfigurationLow low = new ConfigurationLow(high, new Calibration());
        GraphData graph = graph(low, frame(low, 100, 100));

        double step = VoltBases.instance().true_voltage_full_scale(high.voltbase()) / 255.0;
        // 100 samples per period must give 1 / (100 × sampling_period) within 1 %. Codes 28 to 228
        // give a peak-to-peak of 200 steps, checked within 2 steps.
        assertEquals(1.0 / (100 * low.sampling_period()),
                graph.measure(Measure.TimeMeasure_t.FREQ).value(), 1.0 / (100 * low.sampling_period()) / 100);
        assertEquals(200 * step, graph.measure(Measure.VoltMeasure_t.VPP).value(), 2 * step);

        // Read over, as a record loads into a pooled curve, it measures the curve it read.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        graph(low, frame(low, 100, 50)).write(new DataOutputStream(bytes));
        // After graph is read over with a curve of 50 samples per period, the measured frequency
        // must double, so the measure comes from the curve read and not the old one.
        graph.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(1.0 / (50 * low.sampling_period()),
                graph.measure(Measure.TimeMeasure_t.FREQ).value(), 1.0 / (50 * low.sampling_period()) / 100);
    }

    /** An interpolated curve, one of its measures and a frame pass through a parcel and can be locked. */
    @Test
    public void curveAndFrameComeBackFromParcel() {
        ConfigurationHigh high = new ConfigurationHigh();
        high.set_timebase(TimeBases.TimeBase_t.NS500);
        ConfigurationLow low = new ConfigurationLow(high, new Calibration());
        byte[] data = frame(low, 100, 100);
        GraphData graph;
        // use_interpolation is shared through GraphData, so it is switched off again in finally
        // even if graph fails.
        GraphData.use_interpolation.set(true);
        try {
            graph = graph(low, data);
        } finally {
            GraphData.use_interpolation.set(false);
        }
        // The curve and then the measure go into one parcel, and they must be read back in the
        // same order.
        Measure vpp = graph.measure(Measure.VoltMeasure_t.VPP);

        Parcel parcel = Parcel.obtain();
        graph.writeToParcel(parcel, 0);
        vpp.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        GraphData graph_back = GraphData.CREATOR.createFromParcel(parcel);
        assertEquals(vpp.text(), Measure.CREATOR.createFromParcel(parcel).text());
        assertArrayEquals(graph.formatted_data(), graph_back.formatted_data(), 0);
        assertTrue(graph_back.setLock(true));

        SamplesFrame frame = new SamplesFrame();
        assertTrue(frame.fromData(data, low));
        parcel = Parcel.obtain();
        frame.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SamplesFrame frame_back = SamplesFrame.CREATOR.createFromParcel(parcel);
        assertArrayEquals(frame.samples(), frame_back.samples());
        assertTrue(frame_back.setLock(true));
    }

    /** A frame loaded again holds the new samples: their mean, and a rotation past the frame's length. */
    @Test
    public void reloadedFrameHoldsNewSamples() {
        ConfigurationLow low = new ConfigurationLow(new ConfigurationHigh(), new Calibration());
        SamplesFrame frame = new SamplesFrame();
        assertTrue(frame.fromData(frame(low, 100, 100), low));
        // A sine centred on 127.5 gives a mean within 1 of it.
        assertEquals(127.5, frame.mean(), 1);

        byte[] data = frame(low, 100, 100);
        // Every code is set to (byte) 200, stored as -56 and read as 200, so a mean of exactly 200
        // shows that no sample from the earlier load remains.
        Arrays.fill(data, 6, data.length, (byte) 200);
        assertTrue(frame.fromData(data, low));
        assertEquals(200, frame.mean(), 0);

        // Capture position 3, then the frame's length plus 3: the same rotation.
        data = frame(low, 100, 100);
        data[5] = 3;
        assertTrue(frame.fromData(data, low));
        byte[] rotated = frame.samples();
        // (data.length − 6) / 4 equals sample_depth() + 1. With byte 5 still 3, the samples must
        // match the rotation at position 3 alone.
        data[3] = (byte) ((data.length - 6) / 4);
        assertTrue(frame.fromData(data, low));
        assertArrayEquals(rotated, frame.samples());
    }

    /** A median over measures of which one is unknown (clipped) is unknown. */
    @Test
    public void medianWithUnknownMeasureIsUnknown() {
        ConfigurationLow low = new ConfigurationLow(new ConfigurationHigh(), new Calibration());
        ArrayList<Measure> measures = new ArrayList<>();
        measures.add(new Measure(Measure.VoltMeasure_t.VAVG, Measure.VoltBoundaries_t.NONE, new double[]{1, 1}, low));
        measures.add(new Measure(Measure.VoltMeasure_t.VAVG, Measure.VoltBoundaries_t.NONE, new double[]{2, 2}, low));
        measures.add(new Measure(Measure.VoltMeasure_t.VAVG, Measure.VoltBoundaries_t.V_MAX_REACHED, new double[]{3, 3}, low));
        // Two known averages and one flagged V_MAX_REACHED give NaN, not the median 2, so a single
        // clipped measure makes the median unknown.
        assertTrue(new Measure(measures).isNaN());
    }
}
