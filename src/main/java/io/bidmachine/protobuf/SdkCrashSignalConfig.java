/*
 * Defines an immutable protobuf message that carries two boolean flags, one for crash tracking and
 * one for ANR tracking, along with a mutable Builder. Bytes from any source go through the static
 * parseFrom overloads to the shared PARSER, which runs the private stream constructor. That
 * constructor reads tags until input ends, fills the two flags and keeps any unrecognised fields
 * so they can be written back later. The Builder is the only way to set values: setters change its
 * own fields, and buildPartial copies them into a fresh message. Serialized size and hash code are
 * each computed once per message and cached.
 */
package io.bidmachine.protobuf;

import com.explorestack.protobuf.AbstractMessage;
import com.explorestack.protobuf.ByteString;
import com.explorestack.protobuf.CodedOutputStream;
import com.explorestack.protobuf.Descriptors;
import com.explorestack.protobuf.F0_2;
import com.explorestack.protobuf.F_2;
import com.explorestack.protobuf.GeneratedMessageV3;
import com.explorestack.protobuf.InvalidProtocolBufferException;
import com.explorestack.protobuf.Message;
import com.explorestack.protobuf.MessageLite;
import com.explorestack.protobuf.g0_2;
import com.explorestack.protobuf.l_2;
import com.explorestack.protobuf.v_2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code bidmachine.protobuf.SdkCrashSignalConfig}
 */
public final class SdkCrashSignalConfig extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:bidmachine.protobuf.SdkCrashSignalConfig)
        SdkCrashSignalConfigOrBuilder {
    private static final long serialVersionUID = 0L;
    // @@protoc_insertion_point(class_scope:bidmachine.protobuf.SdkCrashSignalConfig)
    private static final SdkCrashSignalConfig DEFAULT_INSTANCE = new SdkCrashSignalConfig();
    /**
     * Field numbers used on the wire and mixed into hashCode; they must match the tag values
     * handled in the parsing constructor (field 1 maps to tag 8).
     */
    public static final int CRASH_TRACKING_ENABLED_FIELD_NUMBER = 1;
    public static final int ANR_TRACKING_ENABLED_FIELD_NUMBER = 2;
    /**
     * Single stateless parser shared by every static parse method and by Builder.mergeFrom, so all
     * decoding goes through the private stream constructor.
     */
    private static final g0_2
            PARSER = new com.explorestack.protobuf.b_2() {
        @Override
        public SdkCrashSignalConfig parsePartialFrom(
                l_2 input,
                v_2 extensionRegistry
        ) throws InvalidProtocolBufferException {
            // A partially read message stays reachable through the exception's unfinished message,
            // which Builder.mergeFrom relies on.
            return new SdkCrashSignalConfig(input, extensionRegistry);
        }
    };
    private boolean crashTrackingEnabled_;
    private boolean anrTrackingEnabled_;
    /**
     * Cache for isInitialized, where -1 means not yet checked and 1 means initialized.
     */
    private byte memoizedIsInitialized = -1;

    // Use SdkCrashSignalConfig.newBuilder() to construct.
    private SdkCrashSignalConfig(GeneratedMessageV3.b_2 builder) {
        // Only buildPartial uses this constructor; the flags stay false until buildPartial copies
        // the Builder's values in.
        super(builder);
    }

    /**
     * Leaves both flags false, the proto3 defaults, for DEFAULT_INSTANCE, newInstance and the
     * parsing constructor.
     */
    private SdkCrashSignalConfig() {
    }

    public static SdkCrashSignalConfig getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static final Descriptors.Descriptor
    getDescriptor() {
        return InitProto.internal_static_bidmachine_protobuf_SdkCrashSignalConfig_descriptor;
    }

    /**
     * Because toBuilder special-cases the default instance, this always returns a fresh, empty
     * Builder.
     */
    public static SdkCrashSignalConfig.Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    /**
     * The delimited form expects a varint length prefix before the message bytes, so several
     * messages can be read one after another from the same stream.
     */
    public static SdkCrashSignalConfig parseDelimitedFrom(InputStream input) throws IOException {
        return (SdkCrashSignalConfig) GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static SdkCrashSignalConfig parseFrom(ByteBuffer data)
            throws InvalidProtocolBufferException {
        return (SdkCrashSignalConfig) PARSER.parseFrom(data);
    }

    public static g0_2 parser() {
        return PARSER;
    }

    /**
     * The prototype's true flags and its unknown fields are merged into a fresh Builder, so the
     * result starts as a copy of it.
     */
    public static SdkCrashSignalConfig.Builder newBuilder(SdkCrashSignalConfig prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    public static SdkCrashSignalConfig parseFrom(ByteBuffer data, v_2 extensionRegistry)
            throws InvalidProtocolBufferException {
        return (SdkCrashSignalConfig) PARSER.parseFrom(data, extensionRegistry);
    }

    public static SdkCrashSignalConfig parseDelimitedFrom(
            InputStream input,
            v_2 extensionRegistry
    ) throws IOException {
        return (SdkCrashSignalConfig) GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static SdkCrashSignalConfig parseFrom(ByteString data)
            throws InvalidProtocolBufferException {
        return (SdkCrashSignalConfig) PARSER.parseFrom(data);
    }

    public static SdkCrashSignalConfig parseFrom(
            ByteString data,
            v_2 extensionRegistry
    )
            throws InvalidProtocolBufferException {
        return (SdkCrashSignalConfig) PARSER.parseFrom(data, extensionRegistry);
    }

    public static SdkCrashSignalConfig parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return (SdkCrashSignalConfig) PARSER.parseFrom(data);
    }

    public static SdkCrashSignalConfig parseFrom(byte[] data, v_2 extensionRegistry)
            throws InvalidProtocolBufferException {
        return (SdkCrashSignalConfig) PARSER.parseFrom(data, extensionRegistry);
    }

    public static SdkCrashSignalConfig parseFrom(InputStream input)
            throws IOException {
        return (SdkCrashSignalConfig) GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static SdkCrashSignalConfig parseFrom(
            InputStream input,
            v_2 extensionRegistry
    )
            throws IOException {
        return (SdkCrashSignalConfig) GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static SdkCrashSignalConfig parseFrom(l_2 input)
            throws IOException {
        return (SdkCrashSignalConfig) GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static SdkCrashSignalConfig parseFrom(
            l_2 input,
            v_2 extensionRegistry
    )
            throws IOException {
        return (SdkCrashSignalConfig) GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Used by the runtime's reflective machinery to create a blank instance; the argument is
     * ignored.
     */
    @Override
    protected Object newInstance(
            GeneratedMessageV3.f_2 unused
    ) {
        return new SdkCrashSignalConfig();
    }

    @Override
    public final F0_2 getUnknownFields() {
        return this.unknownFields;
    }

    /**
     * Reads one message from the stream. Unknown fields gather in a local builder and are attached
     * to the message only in the finally block.
     */
    private SdkCrashSignalConfig(
            l_2 input,
            v_2 extensionRegistry
    )
            throws InvalidProtocolBufferException {
        this();
        // A null registry is rejected before any input is consumed.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        F0_2.b_2 unknownFields =
                F0_2.g();
        try {
            boolean done = false;
            while (!done) {
                // A returned tag of 0 means the input is exhausted or has hit an end marker, and
                // it stops the loop below.
                int tag = input.K();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    // Tag 8 is field 1 with wire type 0 (varint), per (field << 3) | type. The
                    // same field arriving twice leaves the last value.
                    case 8: {

                        crashTrackingEnabled_ = input.q();
                        break;
                    }
                    // Tag 16 is field 2 with wire type 0, since (2 << 3) | 0 = 16.
                    case 16: {

                        anrTrackingEnabled_ = input.q();
                        break;
                    }
                    // Any other tag, including a known field number with an unexpected wire type,
                    // goes to parseUnknownField. A false result, such as an end-group tag, ends
                    // parsing.
                    default: {
                        if (!parseUnknownField(input, unknownFields,
                                extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // The partially filled message is attached so callers can recover whatever was read
            // before the error.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Plain I/O failures are wrapped so that every parse failure surfaces as
            // InvalidProtocolBufferException carrying the partial message.
            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        } finally {
            // Runs on both success and failure, so the partial message attached to an exception
            // still holds the unknown fields read so far.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    @Override
    public boolean getCrashTrackingEnabled() {
        return crashTrackingEnabled_;
    }

    @Override
    public boolean getAnrTrackingEnabled() {
        return anrTrackingEnabled_;
    }

    @Override
    protected GeneratedMessageV3.e_2 internalGetFieldAccessorTable() {
        return InitProto.internal_static_bidmachine_protobuf_SdkCrashSignalConfig_fieldAccessorTable
                .d(SdkCrashSignalConfig.class, Builder.class);
    }

    /**
     * The message has no required fields, so the first call stores 1 and every later call returns
     * true from the cache.
     */
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        memoizedIsInitialized = 1;
        return true;
    }

    /**
     * Fields are written in field-number order, followed by the preserved unknown fields.
     */
    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // A false flag equals the proto3 default and is left out, so a message with both flags
        // false writes only its unknown fields.
        if (crashTrackingEnabled_ != false) {
            output.n0(1, crashTrackingEnabled_);
        }
        if (anrTrackingEnabled_ != false) {
            output.n0(2, anrTrackingEnabled_);
        }
        // Writing unknown fields back keeps data from newer schemas intact when a message is
        // parsed and re-serialized.
        unknownFields.writeTo(output);
    }

    /**
     * Must apply the same skip-when-false rules as writeTo, or the size reported to
     * length-prefixed writers would disagree with the bytes written.
     */
    @Override
    public int getSerializedSize() {
        int size = memoizedSize;
        // A value of -1 means not yet computed. The message is immutable, so the first result is
        // reused.
        if (size != -1) return size;

        size = 0;
        if (crashTrackingEnabled_ != false) {
            size += CodedOutputStream
                    .e(1, crashTrackingEnabled_);
        }
        if (anrTrackingEnabled_ != false) {
            size += CodedOutputStream
                    .e(2, anrTrackingEnabled_);
        }
        size += unknownFields.getSerializedSize();
        // Cached without locking; concurrent callers would just compute the same value.
        memoizedSize = size;
        return size;
    }

    /**
     * Two messages are equal when both flags match and their unknown fields match.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SdkCrashSignalConfig)) {
            // Objects of other types fall back to the superclass comparison.
            return super.equals(obj);
        }
        SdkCrashSignalConfig other = (SdkCrashSignalConfig) obj;

        if (getCrashTrackingEnabled()
                != other.getCrashTrackingEnabled()) return false;
        if (getAnrTrackingEnabled()
                != other.getAnrTrackingEnabled()) return false;
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // A cached 0 means not yet computed, so a hash that genuinely works out to 0 is recomputed
        // on each call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Mixes the descriptor, then each field number followed by its value, then the unknown
        // fields, using the fixed multipliers 19, 37, 53 and 29. Changing the order or multipliers
        // changes every hash.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        hash = (37 * hash) + CRASH_TRACKING_ENABLED_FIELD_NUMBER;
        hash = (53 * hash) + F_2
                .d(getCrashTrackingEnabled());
        hash = (37 * hash) + ANR_TRACKING_ENABLED_FIELD_NUMBER;
        hash = (53 * hash) + F_2
                .d(getAnrTrackingEnabled());
        // Unknown fields take part, in line with equals, which also compares them.
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    @Override
    public Builder newBuilderForType() {
        return newBuilder();
    }

    /**
     * The default instance has nothing to copy, so it gets an empty Builder without a merge.
     */
    @Override
    public Builder toBuilder() {
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    public SdkCrashSignalConfig getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public MessageLite getDefaultInstanceForType_2() {
        return getDefaultInstanceForType();
    }

    @Override
    public g0_2 getParserForType() {
        return PARSER;
    }

    /**
     * Used when this message is nested inside another builder; the parent is passed on so it can
     * be told of changes.
     */
    @Override
    protected Builder newBuilderForType(
            GeneratedMessageV3.c_2 parent
    ) {
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * Protobuf type {@code bidmachine.protobuf.SdkCrashSignalConfig}
     */
    public static final class Builder extends
            GeneratedMessageV3.b_2 implements
            // @@protoc_insertion_point(builder_implements:bidmachine.protobuf.SdkCrashSignalConfig)
            SdkCrashSignalConfigOrBuilder {
        /**
         * Working copies of the message fields. They start false and are copied into the message
         * only by buildPartial.
         */
        private boolean crashTrackingEnabled_;
        private boolean anrTrackingEnabled_;

        // Construct using SdkCrashSignalConfig.newBuilder()
        private Builder() {
            maybeForceBuilderInitialization();
        }

        private Builder(
                GeneratedMessageV3.c_2 parent
        ) {
            super(parent);
            maybeForceBuilderInitialization();
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            return InitProto.internal_static_bidmachine_protobuf_SdkCrashSignalConfig_descriptor;
        }

        private void maybeForceBuilderInitialization() {
            if (GeneratedMessageV3.alwaysUseFieldBuilders) {
            }
        }

        /**
         * Resets the state held by the base builder, then both flags, leaving the Builder equal to
         * a new one.
         */
        @Override
        public Builder clear() {
            super.clear_2();
            crashTrackingEnabled_ = false;

            anrTrackingEnabled_ = false;

            return this;
        }

        @Override
        public GeneratedMessageV3.b_2 clear_2() {
            return clear();
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return
                    InitProto.internal_static_bidmachine_protobuf_SdkCrashSignalConfig_descriptor;
        }

        @Override
        protected GeneratedMessageV3.e_2 internalGetFieldAccessorTable() {
            return InitProto.internal_static_bidmachine_protobuf_SdkCrashSignalConfig_fieldAccessorTable
                    .d(SdkCrashSignalConfig.class, Builder.class);
        }

        @Override
        public SdkCrashSignalConfig getDefaultInstanceForType() {
            return SdkCrashSignalConfig.getDefaultInstance();
        }

        @Override
        public MessageLite getDefaultInstanceForType_2() {
            return getDefaultInstanceForType();
        }

        /**
         * isInitialized is always true for this type, so build never throws here and returns the
         * same result as buildPartial.
         */
        @Override
        public SdkCrashSignalConfig build() {
            SdkCrashSignalConfig result = buildPartial();
            if (!result.isInitialized()) {
                throw AbstractMessage.Builder.newUninitializedMessageException(result);
            }
            return result;
        }

        /**
         * Copies the current flag values into a new message. Later setter calls do not affect a
         * message already built.
         */
        @Override
        public SdkCrashSignalConfig buildPartial() {
            SdkCrashSignalConfig result = new SdkCrashSignalConfig(this);
            result.crashTrackingEnabled_ = crashTrackingEnabled_;
            result.anrTrackingEnabled_ = anrTrackingEnabled_;
            // Notifies the base builder that a message has been produced from it.
            onBuilt();
            return result;
        }

        /**
         * The clone overrides below all forward to this one, so a clone requested through any base
         * type still returns this Builder type.
         */
        @Override
        public Builder clone() {
            return (Builder) super.clone_4();
        }

        @Override
        public MessageLite.Builder clone_2() {
            return clone();
        }

        @Override
        public com.explorestack.protobuf.a_2.a_3 clone_3() {
            return clone();
        }

        @Override
        public GeneratedMessageV3.b_2 clone_4() {
            return clone();
        }

        @Override
        public Builder setField_2(
                Descriptors.FieldDescriptor field,
                Object value
        ) {
            return (Builder) super.setField_2(field, value);
        }

        /**
         * Untyped setField, clearField, clearOneof and repeated-field calls are routed to their
         * typed counterparts, which delegate to the base builder's reflective handling.
         */
        @Override
        public Message.Builder setField(Descriptors.FieldDescriptor field, Object value) {
            return setField_2(field, value);
        }

        @Override
        public Builder clearField_2(
                Descriptors.FieldDescriptor field
        ) {
            return (Builder) super.clearField_2(field);
        }

        @Override
        public Message.Builder clearField(Descriptors.FieldDescriptor field) {
            return clearField_2(field);
        }

        @Override
        public Builder clearOneof(
                Descriptors.OneofDescriptor oneof
        ) {
            return (Builder) super.clearOneof_2(oneof);
        }

        @Override
        public GeneratedMessageV3.b_2 clearOneof_2(Descriptors.OneofDescriptor oneof) {
            return clearOneof(oneof);
        }

        @Override
        public Builder setRepeatedField_2(
                Descriptors.FieldDescriptor field,
                int index,
                Object value
        ) {
            return (Builder) super.setRepeatedField_2(field, index, value);
        }

        @Override
        public Message.Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
            return setRepeatedField_2(field, index, value);
        }

        @Override
        public Builder addRepeatedField_2(
                Descriptors.FieldDescriptor field,
                Object value
        ) {
            return (Builder) super.addRepeatedField_2(field, value);
        }

        @Override
        public Message.Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
            return addRepeatedField_2(field, value);
        }

        /**
         * A message of this type takes the typed merge below; any other Message goes through the
         * base builder's reflective merge.
         */
        @Override
        public Builder mergeFrom(Message other) {
            if (other instanceof SdkCrashSignalConfig) {
                return mergeFrom((SdkCrashSignalConfig) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        /**
         * Merges field by field instead of replacing the Builder's state.
         */
        public Builder mergeFrom(SdkCrashSignalConfig other) {
            // The default instance holds nothing to merge, so the call returns early without
            // triggering onChanged.
            if (other == SdkCrashSignalConfig.getDefaultInstance())
                return this;
            // Only true values are copied. Merging can turn a flag on but never off: a Builder
            // with crash tracking true that merges a message with it false keeps true.
            if (other.getCrashTrackingEnabled() != false) {
                setCrashTrackingEnabled(other.getCrashTrackingEnabled());
            }
            if (other.getAnrTrackingEnabled() != false) {
                setAnrTrackingEnabled(other.getAnrTrackingEnabled());
            }
            // Unknown fields from the other message are combined with the Builder's own, not
            // substituted for them.
            this.mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            return true;
        }

        /**
         * Parses a whole message from the stream and merges it into this Builder.
         */
        @Override
        public Builder mergeFrom(
                l_2 input,
                v_2 extensionRegistry)
                throws IOException {
            SdkCrashSignalConfig parsedMessage = null;
            try {
                parsedMessage = (SdkCrashSignalConfig) PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // Even when parsing fails, the partly read message is recovered here so the
                // finally block can merge it before the exception propagates.
                parsedMessage = (SdkCrashSignalConfig) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                // parsedMessage stays null only if no message object could be obtained, in which
                // case nothing is merged.
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        @Override
        public com.explorestack.protobuf.a_2.a_3 mergeFrom_5(l_2 input, v_2 extensionRegistry) throws IOException {
            return mergeFrom(input, extensionRegistry);
        }

        @Override
        public boolean getCrashTrackingEnabled() {
            return crashTrackingEnabled_;
        }

        /**
         * Any value is accepted; false is stored but left out by writeTo since it is the default.
         */
        public Builder setCrashTrackingEnabled(boolean value) {

            crashTrackingEnabled_ = value;
            onChanged();
            return this;
        }

        /**
         * Resetting to false makes the flag indistinguishable from one that was never set once the
         * message is serialized.
         */
        public Builder clearCrashTrackingEnabled() {

            crashTrackingEnabled_ = false;
            onChanged();
            return this;
        }

        @Override
        public boolean getAnrTrackingEnabled() {
            return anrTrackingEnabled_;
        }

        public Builder setAnrTrackingEnabled(boolean value) {

            anrTrackingEnabled_ = value;
            onChanged();
            return this;
        }

        public Builder clearAnrTrackingEnabled() {

            anrTrackingEnabled_ = false;
            onChanged();
            return this;
        }

        /**
         * Replaces the Builder's whole unknown-field set, whereas mergeUnknownFields combines it
         * with the existing one.
         */
        @Override
        public final Builder setUnknownFields_2(
                final F0_2 unknownFields
        ) {
            return (Builder) super.setUnknownFields_2(unknownFields);
        }

        @Override
        public Message.Builder setUnknownFields(F0_2 unknownFields) {
            return setUnknownFields_2(unknownFields);
        }

        /**
         * Used by mergeFrom(SdkCrashSignalConfig) to fold in another message's unknown fields; the
         * untyped variant below forwards here.
         */
        @Override
        public final Builder mergeUnknownFields(
                final F0_2 unknownFields
        ) {
            return (Builder) super.mergeUnknownFields_2(unknownFields);
        }

        @Override
        public GeneratedMessageV3.b_2 mergeUnknownFields_2(F0_2 unknownFields) {
            return mergeUnknownFields(unknownFields);
        }
    }
}
