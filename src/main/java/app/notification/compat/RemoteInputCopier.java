package app.notification.compat;

import android.annotation.TargetApi;
import android.app.RemoteInput;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Creates copies of {@link RemoteInput}s.
 */
public class RemoteInputCopier {

    /**
     * Create and return a copy of the remote inputs.
     *
     * @return The copied remote input array, or null if the inputs were null or could
     * not be copied.
     */
    @TargetApi(20)
    public static RemoteInput[] copyRemoteInputs(RemoteInput[] inputs) {

        if (inputs == null) {
            return null;
        }

        RemoteInput[] newInputs = new RemoteInput[inputs.length];

        try {
            // The constructor is looked up by this exact parameter list; if the platform's
            // non-public constructor differs, NoSuchMethodException turns the whole result into
            // null.
            Constructor<RemoteInput> c = RemoteInput.class.getDeclaredConstructor(String.class,
                    CharSequence.class, CharSequence[].class, boolean.class, Bundle.class);
            c.setAccessible(true); // The remote input constructor is not public

            for (int i = 0, l = inputs.length; i < l; ++i) {

                RemoteInput ri = inputs[i];
                // Copies result key, label, choices, free-form flag and extras; a failure on any
                // input discards the ones already copied.
                newInputs[i] = c.newInstance(ri.getResultKey(), ri.getLabel(),
                        ri.getChoices(), ri.getAllowFreeFormInput(), ri.getExtras());
            }

            return newInputs;
        } catch (IllegalAccessException
                | InstantiationException
                | NoSuchMethodException
                | InvocationTargetException e) {

            Log.e("RemoteInputUtils", "Failed to create the remote inputs!");
            return null;
        }
    }
}
