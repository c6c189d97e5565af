package mobi.valterex.salesapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import mobi.valterex.salesapp.debug_activity.StateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void stateActivityShowsTheAppNameInItsActionBar() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppController);
        StateActivity activity = Robolectric.buildActivity(StateActivity.class).setup().get();
        assertEquals("Sales App", activity.getSupportActionBar().getTitle());
    }
}
