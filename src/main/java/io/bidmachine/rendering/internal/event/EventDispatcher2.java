/*
 * Dispatches an EventType with a list of items. dispatchEvent also takes an AgreementStorage and
 * ends with a Function0 callback. dispatchEventWithResult takes a source and a name, and ends with
 * a Function1 so that it can return a result.
 */
package io.bidmachine.rendering.internal.event;

import io.bidmachine.rendering.model.AgreementStorage;
import io.bidmachine.rendering.model.EventType;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface EventDispatcher2 {
    void dispatchEvent(EventType eventType, AgreementStorage agreementStorage, List list, Function0 callback);

    void dispatchEventWithResult(String source, EventType eventType, String name, List list, Function1 callback);
}
