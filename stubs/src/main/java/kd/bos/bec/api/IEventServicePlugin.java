package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

/**
 * Stand-in for the platform: a plug-in that handles a business event it is subscribed to. The
 * default handling does nothing and gives no result.
 */
public interface IEventServicePlugin {

    default Object handleEvent(KDBizEvent evt) {
        return null;
    }
}
