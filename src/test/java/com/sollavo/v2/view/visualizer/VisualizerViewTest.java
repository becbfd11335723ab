/*
 * Checks that an amplitude received before the view has any size does not fix the bar count: after
 * a layout at 100 by 40, the view holds 20 amplitude entries.
 */
package com.sollavo.v2.view.visualizer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VisualizerViewTest {

    @Test
    public void anAmplitudeBeforeTheFirstLayoutLeavesTheBarsSizedByTheLayout() {
        VisualizerView view = new VisualizerView(RuntimeEnvironment.getApplication(), null);
        view.receive(10);
        shadowOf(Looper.getMainLooper()).idle();
        view.layout(0, 0, 100, 40);
        assertEquals(20, view.getAmplitydeListSize());
    }
}
