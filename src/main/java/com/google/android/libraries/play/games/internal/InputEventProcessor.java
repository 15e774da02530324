/*
 * Runs an event bundle through an ordered list of steps inside a caller-supplied Transformer, with
 * all steps writing into one fresh output bundle per call. flush forwards to each step's
 * flushable, and of returns a ProcessorBuilder for an input type.
 */
package com.google.android.libraries.play.games.internal;

import java.util.List;

public final class InputEventProcessor implements EventProcessor {
  private static final Logger LOGGER = Logger.forName("com/google/android/libraries/play/logging/ulex/UlexLoggerImpl");

  private final StepList steps;
  private final Object args;

  public static ProcessorBuilder of(Object inputType) {
    return new ProcessorBuilder(inputType);
  }

  @Override
  public final Object process(EventBundle eventBundle, Transformer transformer) {
    // The step loop runs inside the transformer's callback, so the transformer decides when it
    // runs, and each invocation creates a new empty output bundle.
    return transformer.transform(output -> {
      EventBundle eventBundleEventBundle = new EventBundle();
      List<EventStep> eventSteps = this.steps;
      // Steps run in list order and all receive the same output bundle, so a later step can read
      // what earlier steps added.
      for (int i = 0, steps = eventSteps.size(); i < steps; ++i) {
        EventStep step = eventSteps.get(i);
        step.apply(output, args, eventBundle, eventBundleEventBundle);
      }
      return eventBundleEventBundle;
    });
  }

  @Override
  public final void flush() {
    List<EventStep> eventSteps = this.steps;
    for (int i = 0, steps = eventSteps.size(); i < steps; ++i) {
      EventStep step = eventSteps.get(i);
      // Each step's flushable is flushed in list order.
      step.flushable().flush();
    }
  }

  InputEventProcessor(StepList steps, Object args, byte[] bytes) {
    this.steps = steps;
    steps.size();
    this.args = args;
  }
}
