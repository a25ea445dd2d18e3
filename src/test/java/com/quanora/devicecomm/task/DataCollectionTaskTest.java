package com.quanora.devicecomm.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quanora.aurora.entity.DeviceSensors;
import com.quanora.devicecomm.SimulatedDeviceTestBase;
import com.quanora.devicecomm.entity.DeviceFacade;
import com.quanora.dil.communication.command.HoboTalkCommandDefinition;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * DataCollectionTask after loadAll against the simulated RX3000, whose latest readings (in
 * sim/rx3000.txtpb) are: UID 5 1.234 V and UID 9 4.05 V converted by the logger; UID 8 (OBUS
 * header: 0.01 * raw - 40) and UID 10 (ANALOG-TEMP, LINEAR 0.01,-40 in degC, 0.018,-40 in degF)
 * as the raw count 6512.
 */
public class DataCollectionTaskTest extends SimulatedDeviceTestBase {

    private DeviceSensors sensor(int uid) {
        for (DeviceSensors ds : new DeviceFacade(ctx).find().getDeviceSensorsCollection()) {
            if (ds.getUid() == uid) {
                return ds;
            }
        }
        throw new AssertionError("No sensor " + uid);
    }

    private Double point(int uid) {
        return sensor(uid).getSensorId().getLastDataPoint();
    }

    @Test
    public void storesEachSensorsLatestReadingConvertingRawCountsOnTheHost() throws Exception {
        load(true);
        DataCollectionTask task = new DataCollectionTask(ctx);
        task.updateSensorData();

        assertTrue(task.isComplete());
        assertFalse(task.hasDataReadFailures());
        assertEquals(1.234, point(5), 1e-9);
        assertEquals(4.05, point(9), 1e-9);
        assertEquals(0.01 * 6512 - 40, point(8), 1e-4);
        // the transfer function of the sensor's measurement type: degF for US units
        assertEquals(0.018 * 6512 - 40, point(10), 1e-9);
    }

    @Test
    public void sensorWithoutDataIsFlaggedAndTheRunGoesOn() throws Exception {
        load(false);
        sensor(5).setUid(99); // a UID the logger has no reading for
        DataCollectionTask task = new DataCollectionTask(ctx);
        task.updateSensorData();

        assertTrue(task.hasDataReadFailures());
        assertNull(point(99));
        assertEquals(0.01 * 6512 - 40, point(10), 1e-9);
        assertEquals(4.05, point(9), 1e-9);
    }

    @Test
    public void cancelStopsTheRunAndNotifiesTheClient() throws Exception {
        load(false);
        DataCollectionTask task = new DataCollectionTask(ctx);
        final AtomicInteger notices = new AtomicInteger();
        task.cancelUpdate(new DataCollectionClient() {
            public void updateCanceled() {
                notices.incrementAndGet();
            }
        });
        task.updateSensorData();

        assertEquals(1, notices.get());
        assertTrue(task.isComplete());
        assertEquals(0, device.getReceivedCount(HoboTalkCommandDefinition.GET_LATEST_MEASUREMENTS));
        assertNull(point(9));
    }
}
