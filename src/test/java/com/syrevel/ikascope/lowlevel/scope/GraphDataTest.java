package com.syrevel.ikascope.lowlevel.scope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GraphDataTest {

    /** A sample frame as the probe sends it in FORCE mode: header, then 4 D + 4 codes. */
    private static byte[] frame(ConfigurationLow low, double amplitude, int samplesPerPeriod) {
        byte[] data = new byte[6 + 4 * low.sample_depth() + 4];
        data[0] = (byte) 0xFF;
        data[1] = 0x01;
        data[2] = low.configuration_id();
        for (int i = 6; i < data.length; i++)
            data[i] = (byte) Math.round(127.5 + amplitude * Math.sin(2 * Math.PI * (i - 6) / samplesPerPeriod));
        return data;
    }

    private static GraphData graph(ConfigurationLow low, byte[] data) {
        SamplesFrame samples = new SamplesFrame();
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
        assertEquals(1.0 / (100 * low.sampling_period()),
                graph.measure(Measure.TimeMeasure_t.FREQ).value(), 1.0 / (100 * low.sampling_period()) / 100);
        assertEquals(200 * step, graph.measure(Measure.VoltMeasure_t.VPP).value(), 2 * step);

        // Read over, as a record loads into a pooled curve, it measures the curve it read.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        graph(low, frame(low, 100, 50)).write(new DataOutputStream(bytes));
        graph.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(1.0 / (50 * low.sampling_period()),
                graph.measure(Measure.TimeMeasure_t.FREQ).value(), 1.0 / (50 * low.sampling_period()) / 100);
    }
}
