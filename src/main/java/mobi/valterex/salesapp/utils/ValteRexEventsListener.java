package mobi.valterex.salesapp.utils;

/**
 * Callback interface with one no-argument method for reporting ValteRex events.
 */
public interface ValteRexEventsListener {

    public void onValteRexEvent();
}
