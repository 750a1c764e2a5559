package kd.bos.servicehelper.workflow;

import kd.bos.stub.Operations;

/**
 * Stand-in for the platform: raises a business event; the stand-in has no subscribers, so the event
 * is recorded in the operation trace.
 */
public class EventServiceHelper {

    public static void triggerEventSubscribe(String eventNumber, String json) {
        Operations.trace("event " + eventNumber + " " + json);
    }
}
