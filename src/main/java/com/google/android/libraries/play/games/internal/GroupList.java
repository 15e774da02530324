/*
 * Declares a generated message holding a repeated list of InputGroupProto entries, and caches the
 * result of its initialization check.
 */
package com.google.android.libraries.play.games.internal;

public final class GroupList extends GeneratedMessage implements MessageLiteOrBuilder {
    /**
     * Assigned in the static block just before registration, so the default exists when it is
     * registered.
     */
    static final GroupList DEFAULT_INSTANCE;
    private byte memoizedIsInitialized = 2;
    /**
     * Starts from GeneratedMessage.emptyProtobufList() rather than null.
     */
    private ProtobufList groups = GeneratedMessage.emptyProtobufList();

    private GroupList() {
    }

    @Override
    protected final Object dynamicMethod(int methodToInvoke, Object arg0, Object arg1) {
        // Op 1 returns the cached state; op 3 builds schema info naming InputGroupProto as the
        // element class; ops 4, 5 and 6 give a new instance, a builder and the default; other
        // codes store whether arg0 is non-null as the cached state.
        switch (methodToInvoke - 1) {
            case 0:
                return Byte.valueOf(this.memoizedIsInitialized);
            default:
                if (arg0 == null) {
                    this.memoizedIsInitialized = (byte) 0;
                } else {
                    this.memoizedIsInitialized = (byte) 1;
                }
                return null;
            case 2:
                Object[] os = new Object[]{"", InputGroupProto.class};
                return GeneratedMessage.newMessageInfo(DEFAULT_INSTANCE, "", os);
            case 3:
                return new GroupList();
            case 4:
                return new GroupListBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
        }
    }

    static {
        DEFAULT_INSTANCE = new GroupList();
        GeneratedMessage.registerDefaultInstance(GroupList.class, DEFAULT_INSTANCE);
    }
}
