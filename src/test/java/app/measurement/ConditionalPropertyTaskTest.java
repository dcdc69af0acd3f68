/*
 * Runs SetConditionalPropertyTask and ClearConditionalPropertyTask on the MeasurementManager's
 * task executor, then reads back what the event service holds under a property name. A valid
 * property comes back with its value, trigger event and triggered event, and with active false. A
 * property whose triggered event name is invalid is not stored at all, and clearing by name leaves
 * nothing under that name.
 */
package app.measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.measurement.AppMeasurement;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConditionalPropertyTaskTest {
    /**
     * Origin, value and trigger event are fixed here, so each test varies only the name and the
     * triggered event.
     */
    private static AppMeasurement.ConditionalUserProperty property(String name, String triggeredEvent) {
        AppMeasurement.ConditionalUserProperty property = new AppMeasurement.ConditionalUserProperty();
        property.mName = name;
        property.mOrigin = "app";
        property.mValue = "night_shift";
        property.mTriggerEventName = "order_taken";
        property.mTriggeredEventName = triggeredEvent;
        return property;
    }

    /**
     * The executor is flushed first so that queued tasks have run before the service is queried;
     * the query passes only the name, with null for the other two arguments.
     */
    private static List<ConditionalPropertyParcel> sent(MeasurementManager manager, String name) throws Exception {
        manager.getTaskExecutor().flush();
        return manager.getEventService().service.getConditionalUserProperties(null, name, null);
    }

    @Test
    public void aValidPropertyIsSentInactiveAndClearedByName() throws Exception {
        MeasurementManager manager = MeasurementManager.getInstance(RuntimeEnvironment.getApplication());
        // This flush lets start-up tasks finish before the test queues its own.
        manager.getTaskExecutor().flush();
        ClientIdHolder frontend = manager.getLifecycleTracker();

        manager.getTaskExecutor().execute(new SetConditionalPropertyTask(frontend, property("shift", "shift_started")));
        List<ConditionalPropertyParcel> sent = sent(manager, "shift");
        assertEquals(1, sent.size());
        // The value comes back inside userAttribute, and the triggered event comes back as a
        // nested object with its own name.
        assertEquals("night_shift", sent.get(0).userAttribute.value);
        assertEquals("order_taken", sent.get(0).triggerEventName);
        assertEquals("shift_started", sent.get(0).triggeredEvent.name);
        assertFalse(sent.get(0).active);

        // An invalid event name drops the whole property.
        manager.getTaskExecutor().execute(new SetConditionalPropertyTask(frontend, property("zone", "1 bad")));
        assertTrue(sent(manager, "zone").isEmpty());

        // Clearing is done by name, so the triggered event can be null here.
        manager.getTaskExecutor().execute(new ClearConditionalPropertyTask(frontend, property("shift", null)));
        assertTrue(sent(manager, "shift").isEmpty());
    }
}
