/*
 * Module parameters that select the operation mode for the Samsung-named billing. The public init
 * factory rejects a null mode, and copy() duplicates the holder.
 */
package games.my.mrgs.billing;

import app.device.Preconditions;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModule;

public final class MRGSSamsungBillingParams implements MRGSModule {

    public enum OperationMode {
        /**
         * Each constant carries a string name in modeName.
         */
        TEST_FAILURE("testFailure"),
        PRODUCTION("production"),
        TEST("test"),
        ;
        public final String modeName;

        OperationMode(String modeName)
        {
            this.modeName = modeName;
        }
    }

    /**
     * Use it for samsung billing only.
     * @param operationMode The Samsung billing operation mode.
     * @return The Samsung billing parameters with the given operation mode.
     */
    @NonNull
    public static MRGSSamsungBillingParams init(@NonNull OperationMode operationMode)
    {
        // A null mode throws here with this message, before any instance exists.
        Preconditions.requireNonNull(operationMode, "Samsung operationMode cannot be null");
        return new MRGSSamsungBillingParams(operationMode);
    }

    @NonNull
    public OperationMode getOperationMode()
    {
        return operationMode;
    }

    @NonNull
    @Override
    public String toString()
    {
        return "MRGSSamsungBillingParams{operationMode=" + operationMode + "}";
    }

    @NonNull
    @Override
    public MRGSSamsungBillingParams copy() {
        // The copy shares the same enum constant, which is immutable, so the original and the copy
        // cannot affect each other.
        return new MRGSSamsungBillingParams(this);
    }


    @NonNull
    private final OperationMode operationMode;

    /**
     * Package-private constructors skip the null check done in init, so same-package callers must
     * pass a non-null mode themselves.
     */
    MRGSSamsungBillingParams(@NonNull OperationMode operationMode) {
        this.operationMode = operationMode;
    }

    MRGSSamsungBillingParams(@NonNull MRGSSamsungBillingParams params) {
        this.operationMode = params.operationMode;
    }
}
