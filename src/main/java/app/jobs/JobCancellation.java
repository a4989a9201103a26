/*
 * Static entry points that hand the execution context and cancellation exception straight to
 * JobCancellationCore, adding no logic of their own.
 */
package app.jobs;

import context.ExecutionContext;
import java.util.concurrent.CancellationException;

public final class JobCancellation {

    public static final void cancelJob(ExecutionContext context, CancellationException cancellationException) {
        JobCancellationCore.cancel(context, cancellationException);
    }

    // Variant taking a mask of omitted arguments and a marker object
    public static void cancelJob$default(ExecutionContext context, CancellationException cancellationException, int mask, Object marker) {
        // The mask and marker pass through unchanged, so JobCancellationCore alone decides how
        // omitted arguments are filled in.
        JobCancellationCore.cancel$default(context, cancellationException, mask, marker);
    }
}
