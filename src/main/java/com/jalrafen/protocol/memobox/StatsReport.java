/*
 * Defines two protocol buffer message types, each an immutable message class paired with a mutable
 * Builder, plus the static file descriptor that both use for reflection. Bytes enter through the
 * static parseFrom methods, which hand a CodedInputStream to PARSER and from there to a private
 * constructor that reads tags until the input ends. Values leave through writeTo, which emits only
 * fields whose presence bit is set, followed by any unknown fields kept from parsing. A Builder
 * collects values and presence bits; buildPartial copies them into a fresh message, and build also
 * rejects messages missing required fields. The per-message descriptor and accessor-table fields
 * stay null until the outer static block's assigner fills them, and reading any of them
 * initializes the outer class, which runs that block first.
 */
package com.jalrafen.protocol.memobox;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;

/**
 * Holder class with a private constructor, so it is never instantiated; it only scopes the message
 * types and the descriptor state they share.
 */
public final class StatsReport {
  private StatsReport() {}
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
  }
  /**
   * Read-only view shared by AlarmNotifyReportReq and its Builder, so callers can read either
   * through the same methods; each has* method reports presence separately because an unset
   * field's getter still returns its default.
   */
  public interface AlarmNotifyReportReqOrBuilder extends
      MessageOrBuilder {

    boolean hasSig();
    String getSig();
    ByteString getSigBytes();

    boolean hasMemoBoxId();
    ByteString getMemoBoxId();

    boolean hasAlarmid();
    int getAlarmid();

    boolean hasNextAlarmTime();
    int getNextAlarmTime();
  }
  /**
   * Immutable message with four fields, of which isInitialized checks only sig. Instances come
   * from PARSER or from Builder.buildPartial; after construction only the lazy String/ByteString
   * swapping of sig_ changes a field, which is why the isInitialized and size results can be
   * memoized.
   */
  public static final class AlarmNotifyReportReq extends
      GeneratedMessage
      implements AlarmNotifyReportReqOrBuilder {
    /**
     * Used by buildPartial, which assigns field values and presence bits directly after this
     * constructor returns; only the builder's unknown fields are taken here.
     */
    private AlarmNotifyReportReq(GeneratedMessage.Builder<?> builder) {
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }
    /**
     * Used only by the static block to make the default instance; its boolean parameter just
     * selects this overload, and initFields fills the values afterwards.
     */
    private AlarmNotifyReportReq(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }

    /**
     * Shared empty message with every presence bit clear; Builder.mergeFrom returns at once when
     * handed this exact instance, and clearSig and clearMemoBoxId read their defaults from it.
     */
    private static final AlarmNotifyReportReq defaultInstance;
    public static AlarmNotifyReportReq getDefaultInstance() {
      return defaultInstance;
    }

    public AlarmNotifyReportReq getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Fields read during parsing that matched no case below; writeTo appends them after the known
     * fields, so a parse-then-write round trip keeps them.
     */
    private final UnknownFieldSet unknownFields;
    @Override
    public final UnknownFieldSet
        getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Each tag is (fieldNumber << 3) | wireType, so 10 is field 1 length-delimited, 18 is field 2
     * length-delimited, 24 is field 3 varint and 32 is field 4 varint. A known field number sent
     * with another wire type, such as tag 8 for field 1 as a varint, matches no case and is kept
     * as an unknown field. When a tag repeats, the later value overwrites the earlier one.
     */
    private AlarmNotifyReportReq(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Defaults go in before reading so that fields absent from the input read back as the empty
      // string, empty bytes or 0.
      initFields();
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        // readTag returns 0 at the end of input, which ends the loop; parseUnknownField returns
        // false on an end-group tag, which ends it too.
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            default: {
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            case 10: {
              bitField0_ |= 0x00000001;
              // Stored as raw bytes with no UTF-8 check; getSig decides later whether the decoded
              // String may replace them.
              sig_ = input.readBytes();
              break;
            }
            case 18: {
              bitField0_ |= 0x00000002;
              memoBoxId_ = input.readBytes();
              break;
            }
            case 24: {
              bitField0_ |= 0x00000004;
              // readUInt32 returns the raw 32-bit pattern in a Java int, so a wire value of
              // 4294967295 reads back as -1.
              alarmid_ = input.readUInt32();
              break;
            }
            case 32: {
              bitField0_ |= 0x00000008;
              nextAlarmTime_ = input.readUInt32();
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // The partly filled message travels with the exception so Builder.mergeFrom can still
        // merge whatever was read before the error.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        // Other I/O failures are rewrapped so callers only ever see
        // InvalidProtocolBufferException, also carrying the partial message.
        throw new InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // Runs on success and failure alike, so even a partial message attached to an exception
        // has the unknown fields read so far.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    /**
     * Returns the descriptor set by the outer class's assigner; the first read of that static
     * field triggers the outer static block.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
      return StatsReport.internal_static_com_jalrafen_protocol_memobox_AlarmNotifyReportReq_descriptor;
    }

    /**
     * ensureFieldAccessorsInitialized binds the table to this class and its Builder, letting
     * reflection-based code reach fields by the names listed in the outer static block.
     */
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return StatsReport.internal_static_com_jalrafen_protocol_memobox_AlarmNotifyReportReq_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              AlarmNotifyReportReq.class, Builder.class);
    }

    /**
     * Every static parseFrom and parseDelimitedFrom overload goes through this object.
     * parsePartialFrom runs the parsing constructor without any required-field check; the
     * AbstractParser parseFrom variants then reject a result whose isInitialized is false.
     */
    public static Parser<AlarmNotifyReportReq> PARSER =
        new AbstractParser<AlarmNotifyReportReq>() {
      public AlarmNotifyReportReq parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new AlarmNotifyReportReq(input, extensionRegistry);
      }
    };

    @Override
    public Parser<AlarmNotifyReportReq> getParserForType() {
      return PARSER;
    }

    /**
     * Presence bits: 0x1 sig, 0x2 memoBoxId, 0x4 alarmid, 0x8 nextAlarmTime. With sig and alarmid
     * set the value is 0x5, so hasMemoBoxId computes 0x5 & 0x2 = 0 and returns false.
     */
    private int bitField0_;
    public static final int SIG_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a ByteString; parsing stores a ByteString, and the two getters
     * below swap it for the form last asked for.
     */
    private Object sig_;
    public boolean hasSig() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * Decodes the stored bytes as UTF-8 and caches the String only when the bytes are valid UTF-8.
     * Invalid bytes are decoded afresh on each call, with malformed sequences replaced, and stay
     * stored as bytes, so getSigBytes still returns them unchanged.
     */
    public String getSig() {
      Object ref = sig_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          sig_ = s;
        }
        return s;
      }
    }
    /**
     * Encodes a stored String to UTF-8 once and keeps the ByteString, so writeTo and
     * getSerializedSize reuse it instead of encoding on every call.
     */
    public ByteString
        getSigBytes() {
      Object ref = sig_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        sig_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int MEMO_BOX_ID_FIELD_NUMBER = 2;
    private ByteString memoBoxId_;
    public boolean hasMemoBoxId() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public ByteString getMemoBoxId() {
      return memoBoxId_;
    }

    public static final int ALARMID_FIELD_NUMBER = 3;
    private int alarmid_;
    public boolean hasAlarmid() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public int getAlarmid() {
      return alarmid_;
    }

    public static final int NEXT_ALARM_TIME_FIELD_NUMBER = 4;
    private int nextAlarmTime_;
    public boolean hasNextAlarmTime() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    public int getNextAlarmTime() {
      return nextAlarmTime_;
    }

    /**
     * Default values for all four fields, shared by the parsing constructor and the default
     * instance.
     */
    private void initFields() {
      sig_ = "";
      memoBoxId_ = ByteString.EMPTY;
      alarmid_ = 0;
      nextAlarmTime_ = 0;
    }
    /**
     * Tri-state cache: -1 not yet computed, 0 false, 1 true; caching holds because the presence
     * bits never change after construction.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * Only sig is checked, so a message with memoBoxId, alarmid and nextAlarmTime set but no sig
     * still returns false.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      if (!hasSig()) {
        memoizedIsInitialized = 0;
        return false;
      }
      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes set fields in field-number order, each with its tag, and then the unknown fields.
     * getSerializedSize is called first to fill its cache, and through getSigBytes it also turns a
     * String sig_ into bytes; its return value is not used here.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getSigBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, memoBoxId_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeUInt32(3, alarmid_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeUInt32(4, nextAlarmTime_);
      }
      getUnknownFields().writeTo(output);
    }

    /**
     * -1 marks "not yet computed", since any real size is at least 0.
     */
    private int memoizedSerializedSize = -1;
    /**
     * Sums tag plus payload for each set field. Example: sig "abc" costs 1 tag byte + 1 length
     * byte + 3 = 5, and alarmid 300 costs 1 tag byte + 2 varint bytes = 3, so the total is 8 with
     * no unknown fields. An alarmid of -1 costs 1 + 5 = 6, because a negative int takes 5 varint
     * bytes.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += CodedOutputStream
          .computeBytesSize(1, getSigBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream
          .computeBytesSize(2, memoBoxId_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += CodedOutputStream
          .computeUInt32Size(3, alarmid_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += CodedOutputStream
          .computeUInt32Size(4, nextAlarmTime_);
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }

    private static final long serialVersionUID = 0L;
    /**
     * Delegates to GeneratedMessage, so Java serialization goes through the superclass's
     * replacement object rather than writing these fields directly.
     */
    @Override
    protected Object writeReplace()
        throws ObjectStreamException {
      return super.writeReplace();
    }

    /**
     * The ByteString and byte[] overloads expect exactly one message filling the whole input, with
     * no length prefix.
     */
    public static AlarmNotifyReportReq parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static AlarmNotifyReportReq parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static AlarmNotifyReportReq parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static AlarmNotifyReportReq parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * Reads the stream to its end as one message; use parseDelimitedFrom to read several messages
     * from one stream.
     */
    public static AlarmNotifyReportReq parseFrom(InputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static AlarmNotifyReportReq parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix and then exactly that many bytes, so messages written back to
     * back can be read one at a time; returns null when the stream is already at its end.
     */
    public static AlarmNotifyReportReq parseDelimitedFrom(InputStream input)
        throws IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    public static AlarmNotifyReportReq parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    public static AlarmNotifyReportReq parseFrom(
        CodedInputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static AlarmNotifyReportReq parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Merges only the fields set in prototype, plus its unknown fields; a default-instance
     * prototype gives an empty builder.
     */
    public static Builder newBuilder(AlarmNotifyReportReq prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }

    /**
     * Builder bound to a parent builder, used by the library when this message is edited inside an
     * enclosing builder.
     */
    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Mutable counterpart of the message, using the same presence-bit layout. Setters set a bit,
     * clear* methods reset both bit and value, and every change calls onChanged.
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder>
       implements AlarmNotifyReportReqOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return StatsReport.internal_static_com_jalrafen_protocol_memobox_AlarmNotifyReportReq_descriptor;
      }

      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return StatsReport.internal_static_com_jalrafen_protocol_memobox_AlarmNotifyReportReq_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                AlarmNotifyReportReq.class, Builder.class);
      }

      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        if (AlarmNotifyReportReq.alwaysUseFieldBuilders) {
        }
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * super.clear() resets the unknown fields; then every field goes back to its default and all
       * four presence bits are cleared.
       */
      public Builder clear() {
        super.clear();
        sig_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        memoBoxId_ = ByteString.EMPTY;
        bitField0_ = (bitField0_ & ~0x00000002);
        alarmid_ = 0;
        bitField0_ = (bitField0_ & ~0x00000004);
        nextAlarmTime_ = 0;
        bitField0_ = (bitField0_ & ~0x00000008);
        return this;
      }

      /**
       * Goes through buildPartial, so cloning works even while sig is missing; only set fields
       * carry over, because mergeFrom skips unset ones.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Descriptors.Descriptor
          getDescriptorForType() {
        return StatsReport.internal_static_com_jalrafen_protocol_memobox_AlarmNotifyReportReq_descriptor;
      }

      public AlarmNotifyReportReq getDefaultInstanceForType() {
        return AlarmNotifyReportReq.getDefaultInstance();
      }

      /**
       * Throws UninitializedMessageException when sig is missing; buildPartial returns the
       * incomplete message instead.
       */
      public AlarmNotifyReportReq build() {
        AlarmNotifyReportReq result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies every value, set or not, but carries only the presence bits that are set; an unset
       * field's value is whatever default the builder holds, and writeTo skips it. The result
       * shares the builder's sig_ object, which is a String or ByteString and so immutable.
       */
      public AlarmNotifyReportReq buildPartial() {
        AlarmNotifyReportReq result = new AlarmNotifyReportReq(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.sig_ = sig_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.memoBoxId_ = memoBoxId_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.alarmid_ = alarmid_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        result.nextAlarmTime_ = nextAlarmTime_;
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }

      /**
       * Typed merge when possible; any other Message is merged by the superclass through
       * reflection.
       */
      public Builder mergeFrom(Message other) {
        if (other instanceof AlarmNotifyReportReq) {
          return mergeFrom((AlarmNotifyReportReq)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Fields set in other overwrite this builder's values, and fields unset in other leave it
       * alone. sig_ is copied in its stored form so no String/ByteString conversion happens; the
       * others go through their setters. Unknown fields are merged, not replaced, and an identity
       * check against the default instance skips the empty case.
       */
      public Builder mergeFrom(AlarmNotifyReportReq other) {
        if (other == AlarmNotifyReportReq.getDefaultInstance()) return this;
        if (other.hasSig()) {
          bitField0_ |= 0x00000001;
          sig_ = other.sig_;
          onChanged();
        }
        if (other.hasMemoBoxId()) {
          setMemoBoxId(other.getMemoBoxId());
        }
        if (other.hasAlarmid()) {
          setAlarmid(other.getAlarmid());
        }
        if (other.hasNextAlarmTime()) {
          setNextAlarmTime(other.getNextAlarmTime());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }

      /**
       * Recomputed on every call, unlike the message's cached version, because the builder's bits
       * can change between calls.
       */
      public final boolean isInitialized() {
        if (!hasSig()) {
          
          return false;
        }
        return true;
      }

      /**
       * If parsing fails, the finally block still merges the partial message taken from the
       * exception before it propagates, so this builder keeps every field read up to the error.
       */
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        AlarmNotifyReportReq parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (AlarmNotifyReportReq) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Same bit layout as the message's bitField0_: 0x1 sig through 0x8 nextAlarmTime.
       */
      private int bitField0_;

      private Object sig_ = "";
      public boolean hasSig() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * Decodes a stored ByteString and caches the String without checking UTF-8 validity, so a
       * later getSigBytes re-encodes that String instead of returning the original bytes.
       */
      public String getSig() {
        Object ref = sig_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          sig_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public ByteString
          getSigBytes() {
        Object ref = sig_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          sig_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * Null is rejected so sig_ only ever holds a String or ByteString, which the getters' casts
       * rely on.
       */
      public Builder setSig(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        sig_ = value;
        onChanged();
        return this;
      }
      /**
       * Restores the default instance's value, the empty string, and clears the bit so writeTo
       * skips sig.
       */
      public Builder clearSig() {
        bitField0_ = (bitField0_ & ~0x00000001);
        sig_ = getDefaultInstance().getSig();
        onChanged();
        return this;
      }
      /**
       * Stores the bytes as given; UTF-8 is only looked at when getSig decodes them.
       */
      public Builder setSigBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        sig_ = value;
        onChanged();
        return this;
      }

      private ByteString memoBoxId_ = ByteString.EMPTY;
      public boolean hasMemoBoxId() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public ByteString getMemoBoxId() {
        return memoBoxId_;
      }
      /**
       * An empty ByteString is still a set value: the bit goes on and it is written as a
       * zero-length field, unlike an unset field.
       */
      public Builder setMemoBoxId(ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
        memoBoxId_ = value;
        onChanged();
        return this;
      }
      /**
       * Reads the default from the default instance, which is ByteString.EMPTY.
       */
      public Builder clearMemoBoxId() {
        bitField0_ = (bitField0_ & ~0x00000002);
        memoBoxId_ = getDefaultInstance().getMemoBoxId();
        onChanged();
        return this;
      }

      private int alarmid_ ;
      public boolean hasAlarmid() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public int getAlarmid() {
        return alarmid_;
      }
      /**
       * Any int is accepted; negative values stand for uint32 values above 2147483647 and
       * serialize in 5 varint bytes.
       */
      public Builder setAlarmid(int value) {
        bitField0_ |= 0x00000004;
        alarmid_ = value;
        onChanged();
        return this;
      }
      /**
       * Zeroes the value as well as the bit, so a later buildPartial copies 0.
       */
      public Builder clearAlarmid() {
        bitField0_ = (bitField0_ & ~0x00000004);
        alarmid_ = 0;
        onChanged();
        return this;
      }

      private int nextAlarmTime_ ;
      public boolean hasNextAlarmTime() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      public int getNextAlarmTime() {
        return nextAlarmTime_;
      }
      /**
       * Sets bit 0x8; a value of 0 still counts as present and is written.
       */
      public Builder setNextAlarmTime(int value) {
        bitField0_ |= 0x00000008;
        nextAlarmTime_ = value;
        onChanged();
        return this;
      }
      public Builder clearNextAlarmTime() {
        bitField0_ = (bitField0_ & ~0x00000008);
        nextAlarmTime_ = 0;
        onChanged();
        return this;
      }

    }

    static {
      // Runs once when the class initializes; initFields is needed because the boolean constructor
      // leaves the field values unset.
      defaultInstance = new AlarmNotifyReportReq(true);
      defaultInstance.initFields();
    }

  }

  /**
   * Read-only view for DeviceStatusReportReq and its Builder; sig and firmwareversion can each be
   * read both as a String and as raw bytes.
   */
  public interface DeviceStatusReportReqOrBuilder extends
      MessageOrBuilder {

    boolean hasSig();
    String getSig();
    ByteString getSigBytes();

    boolean hasMemoBoxId();
    ByteString getMemoBoxId();

    boolean hasDeviceTime();
    int getDeviceTime();

    boolean hasBattery();
    int getBattery();

    boolean hasFlagbit();
    int getFlagbit();

    boolean hasUptime();
    int getUptime();

    boolean hasFirmwareversion();
    String getFirmwareversion();
    ByteString getFirmwareversionBytes();
  }
  /**
   * Immutable message with seven fields, every one of which isInitialized requires; presence bits
   * run from 0x01 for sig to 0x40 for firmwareversion, in field-number order.
   */
  public static final class DeviceStatusReportReq extends
      GeneratedMessage
      implements DeviceStatusReportReqOrBuilder {
    private DeviceStatusReportReq(GeneratedMessage.Builder<?> builder) {
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }
    /**
     * Called only from this class's static block for the default instance; values come from
     * initFields afterwards.
     */
    private DeviceStatusReportReq(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }

    private static final DeviceStatusReportReq defaultInstance;
    public static DeviceStatusReportReq getDefaultInstance() {
      return defaultInstance;
    }

    public DeviceStatusReportReq getDefaultInstanceForType() {
      return defaultInstance;
    }

    private final UnknownFieldSet unknownFields;
    @Override
    public final UnknownFieldSet
        getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Beyond the tags of the first message, 40 is field 5 varint (5 << 3), 48 is field 6 varint (6
     * << 3) and 58 is field 7 length-delimited ((7 << 3) | 2). Missing fields are not an error
     * while parsing; the required-field check happens later through isInitialized.
     */
    private DeviceStatusReportReq(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      initFields();
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            default: {
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            case 10: {
              bitField0_ |= 0x00000001;
              sig_ = input.readBytes();
              break;
            }
            case 18: {
              bitField0_ |= 0x00000002;
              memoBoxId_ = input.readBytes();
              break;
            }
            case 24: {
              bitField0_ |= 0x00000004;
              deviceTime_ = input.readUInt32();
              break;
            }
            case 32: {
              bitField0_ |= 0x00000008;
              battery_ = input.readUInt32();
              break;
            }
            case 40: {
              bitField0_ |= 0x00000010;
              flagbit_ = input.readUInt32();
              break;
            }
            case 48: {
              bitField0_ |= 0x00000020;
              uptime_ = input.readUInt32();
              break;
            }
            case 58: {
              bitField0_ |= 0x00000040;
              // Kept as raw bytes like sig_; getFirmwareversion decodes them on demand.
              firmwareversion_ = input.readBytes();
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // Attaches the partial message so Builder.mergeFrom can keep the fields read before the
        // failure.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // Runs even when parsing fails, so a partial message still carries its unknown fields.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
      return StatsReport.internal_static_com_jalrafen_protocol_memobox_DeviceStatusReportReq_descriptor;
    }

    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return StatsReport.internal_static_com_jalrafen_protocol_memobox_DeviceStatusReportReq_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              DeviceStatusReportReq.class, Builder.class);
    }

    /**
     * Shared by all static parse overloads of this message; the parseFrom variants of
     * AbstractParser reject results that lack any of the seven fields.
     */
    public static Parser<DeviceStatusReportReq> PARSER =
        new AbstractParser<DeviceStatusReportReq>() {
      public DeviceStatusReportReq parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new DeviceStatusReportReq(input, extensionRegistry);
      }
    };

    @Override
    public Parser<DeviceStatusReportReq> getParserForType() {
      return PARSER;
    }

    /**
     * Bits 0x01 sig, 0x02 memoBoxId, 0x04 deviceTime, 0x08 battery, 0x10 flagbit, 0x20 uptime,
     * 0x40 firmwareversion; only the full value 0x7F passes isInitialized.
     */
    private int bitField0_;
    public static final int SIG_FIELD_NUMBER = 1;
    private Object sig_;
    public boolean hasSig() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public String getSig() {
      Object ref = sig_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          sig_ = s;
        }
        return s;
      }
    }
    public ByteString
        getSigBytes() {
      Object ref = sig_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        sig_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int MEMO_BOX_ID_FIELD_NUMBER = 2;
    private ByteString memoBoxId_;
    public boolean hasMemoBoxId() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public ByteString getMemoBoxId() {
      return memoBoxId_;
    }

    public static final int DEVICE_TIME_FIELD_NUMBER = 3;
    private int deviceTime_;
    public boolean hasDeviceTime() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public int getDeviceTime() {
      return deviceTime_;
    }

    public static final int BATTERY_FIELD_NUMBER = 4;
    private int battery_;
    public boolean hasBattery() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    public int getBattery() {
      return battery_;
    }

    public static final int FLAGBIT_FIELD_NUMBER = 5;
    private int flagbit_;
    public boolean hasFlagbit() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    public int getFlagbit() {
      return flagbit_;
    }

    public static final int UPTIME_FIELD_NUMBER = 6;
    private int uptime_;
    public boolean hasUptime() {
      return ((bitField0_ & 0x00000020) == 0x00000020);
    }
    public int getUptime() {
      return uptime_;
    }

    public static final int FIRMWAREVERSION_FIELD_NUMBER = 7;
    /**
     * Holds a String or a ByteString, swapped by the two getters in the same way as sig_.
     */
    private Object firmwareversion_;
    public boolean hasFirmwareversion() {
      return ((bitField0_ & 0x00000040) == 0x00000040);
    }
    /**
     * Caches the decoded String only when the stored bytes are valid UTF-8; otherwise each call
     * decodes again and the original bytes stay stored.
     */
    public String getFirmwareversion() {
      Object ref = firmwareversion_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          firmwareversion_ = s;
        }
        return s;
      }
    }
    /**
     * Encodes a String once and stores the bytes, so repeated size and write calls reuse them.
     */
    public ByteString
        getFirmwareversionBytes() {
      Object ref = firmwareversion_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        firmwareversion_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    private void initFields() {
      sig_ = "";
      memoBoxId_ = ByteString.EMPTY;
      deviceTime_ = 0;
      battery_ = 0;
      flagbit_ = 0;
      uptime_ = 0;
      firmwareversion_ = "";
    }
    private byte memoizedIsInitialized = -1;
    /**
     * Checks fields in number order and stops at the first missing one, caching false. Example:
     * with every field but uptime set the bits are 0x5F, so the uptime check fails and 0 is
     * cached.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      if (!hasSig()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasMemoBoxId()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasDeviceTime()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasBattery()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasFlagbit()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasUptime()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasFirmwareversion()) {
        memoizedIsInitialized = 0;
        return false;
      }
      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes the set fields in number order and then the unknown fields; the leading
     * getSerializedSize call fills the size cache and turns String values of sig_ and
     * firmwareversion_ into bytes.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getSigBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, memoBoxId_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeUInt32(3, deviceTime_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeUInt32(4, battery_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        output.writeUInt32(5, flagbit_);
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        output.writeUInt32(6, uptime_);
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        output.writeBytes(7, getFirmwareversionBytes());
      }
      getUnknownFields().writeTo(output);
    }

    private int memoizedSerializedSize = -1;
    /**
     * Same per-field sum as the other message. Example: firmwareversion "1.0" adds 1 tag byte + 1
     * length byte + 3 = 5, and battery 100 adds 1 tag byte + 1 varint byte = 2.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += CodedOutputStream
          .computeBytesSize(1, getSigBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream
          .computeBytesSize(2, memoBoxId_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += CodedOutputStream
          .computeUInt32Size(3, deviceTime_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += CodedOutputStream
          .computeUInt32Size(4, battery_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        size += CodedOutputStream
          .computeUInt32Size(5, flagbit_);
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        size += CodedOutputStream
          .computeUInt32Size(6, uptime_);
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        size += CodedOutputStream
          .computeBytesSize(7, getFirmwareversionBytes());
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }

    private static final long serialVersionUID = 0L;
    @Override
    protected Object writeReplace()
        throws ObjectStreamException {
      return super.writeReplace();
    }

    /**
     * Each overload hands the input to PARSER; byte inputs must hold exactly one unprefixed
     * message.
     */
    public static DeviceStatusReportReq parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static DeviceStatusReportReq parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static DeviceStatusReportReq parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static DeviceStatusReportReq parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static DeviceStatusReportReq parseFrom(InputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static DeviceStatusReportReq parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    /**
     * Expects a varint length prefix before the message and returns null when the stream is
     * already at its end.
     */
    public static DeviceStatusReportReq parseDelimitedFrom(InputStream input)
        throws IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    public static DeviceStatusReportReq parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    public static DeviceStatusReportReq parseFrom(
        CodedInputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static DeviceStatusReportReq parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Copies only the fields that are set in prototype, plus its unknown fields.
     */
    public static Builder newBuilder(DeviceStatusReportReq prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }

    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Mutable counterpart of DeviceStatusReportReq with the same seven presence bits; setters and
     * clear* methods keep each bit and its value together and call onChanged.
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder>
       implements DeviceStatusReportReqOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return StatsReport.internal_static_com_jalrafen_protocol_memobox_DeviceStatusReportReq_descriptor;
      }

      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return StatsReport.internal_static_com_jalrafen_protocol_memobox_DeviceStatusReportReq_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                DeviceStatusReportReq.class, Builder.class);
      }

      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        if (DeviceStatusReportReq.alwaysUseFieldBuilders) {
        }
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * After super.clear() resets unknown fields, all seven values return to their defaults and
       * all seven bits are cleared, leaving bitField0_ at 0.
       */
      public Builder clear() {
        super.clear();
        sig_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        memoBoxId_ = ByteString.EMPTY;
        bitField0_ = (bitField0_ & ~0x00000002);
        deviceTime_ = 0;
        bitField0_ = (bitField0_ & ~0x00000004);
        battery_ = 0;
        bitField0_ = (bitField0_ & ~0x00000008);
        flagbit_ = 0;
        bitField0_ = (bitField0_ & ~0x00000010);
        uptime_ = 0;
        bitField0_ = (bitField0_ & ~0x00000020);
        firmwareversion_ = "";
        bitField0_ = (bitField0_ & ~0x00000040);
        return this;
      }

      /**
       * Built through buildPartial so cloning works with required fields missing; only set fields
       * are merged into the copy.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Descriptors.Descriptor
          getDescriptorForType() {
        return StatsReport.internal_static_com_jalrafen_protocol_memobox_DeviceStatusReportReq_descriptor;
      }

      public DeviceStatusReportReq getDefaultInstanceForType() {
        return DeviceStatusReportReq.getDefaultInstance();
      }

      /**
       * Throws when any of the seven fields is missing, e.g. a builder with everything but
       * firmwareversion set.
       */
      public DeviceStatusReportReq build() {
        DeviceStatusReportReq result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies all seven values but only the set bits; the String or ByteString objects for sig_
       * and firmwareversion_ are shared with the result, which both types allow because they are
       * immutable.
       */
      public DeviceStatusReportReq buildPartial() {
        DeviceStatusReportReq result = new DeviceStatusReportReq(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.sig_ = sig_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.memoBoxId_ = memoBoxId_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.deviceTime_ = deviceTime_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        result.battery_ = battery_;
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000010;
        }
        result.flagbit_ = flagbit_;
        if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
          to_bitField0_ |= 0x00000020;
        }
        result.uptime_ = uptime_;
        if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
          to_bitField0_ |= 0x00000040;
        }
        result.firmwareversion_ = firmwareversion_;
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }

      public Builder mergeFrom(Message other) {
        if (other instanceof DeviceStatusReportReq) {
          return mergeFrom((DeviceStatusReportReq)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * sig_ and firmwareversion_ are copied in their stored form to avoid conversion; the five
       * other fields go through setters. Unset fields in other leave this builder's values in
       * place.
       */
      public Builder mergeFrom(DeviceStatusReportReq other) {
        if (other == DeviceStatusReportReq.getDefaultInstance()) return this;
        if (other.hasSig()) {
          bitField0_ |= 0x00000001;
          sig_ = other.sig_;
          onChanged();
        }
        if (other.hasMemoBoxId()) {
          setMemoBoxId(other.getMemoBoxId());
        }
        if (other.hasDeviceTime()) {
          setDeviceTime(other.getDeviceTime());
        }
        if (other.hasBattery()) {
          setBattery(other.getBattery());
        }
        if (other.hasFlagbit()) {
          setFlagbit(other.getFlagbit());
        }
        if (other.hasUptime()) {
          setUptime(other.getUptime());
        }
        if (other.hasFirmwareversion()) {
          bitField0_ |= 0x00000040;
          firmwareversion_ = other.firmwareversion_;
          onChanged();
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }

      /**
       * Recomputed each call because a builder's presence bits can change; mirrors the message's
       * seven checks in the same order.
       */
      public final boolean isInitialized() {
        if (!hasSig()) {
          
          return false;
        }
        if (!hasMemoBoxId()) {
          
          return false;
        }
        if (!hasDeviceTime()) {
          
          return false;
        }
        if (!hasBattery()) {
          
          return false;
        }
        if (!hasFlagbit()) {
          
          return false;
        }
        if (!hasUptime()) {
          
          return false;
        }
        if (!hasFirmwareversion()) {
          
          return false;
        }
        return true;
      }

      /**
       * The partial message from a failed parse is merged in the finally block before the
       * exception propagates, so fields read before the error stay in this builder.
       */
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        DeviceStatusReportReq parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (DeviceStatusReportReq) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Presence bits with the same layout as the message, 0x01 through 0x40.
       */
      private int bitField0_;

      private Object sig_ = "";
      public boolean hasSig() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * Decodes and caches without a UTF-8 validity check, so a later getSigBytes re-encodes the
       * String instead of returning the original bytes.
       */
      public String getSig() {
        Object ref = sig_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          sig_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public ByteString
          getSigBytes() {
        Object ref = sig_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          sig_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * Null is rejected so sig_ always holds a String or ByteString for the getters' casts.
       */
      public Builder setSig(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        sig_ = value;
        onChanged();
        return this;
      }
      public Builder clearSig() {
        bitField0_ = (bitField0_ & ~0x00000001);
        sig_ = getDefaultInstance().getSig();
        onChanged();
        return this;
      }
      public Builder setSigBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        sig_ = value;
        onChanged();
        return this;
      }

      private ByteString memoBoxId_ = ByteString.EMPTY;
      public boolean hasMemoBoxId() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public ByteString getMemoBoxId() {
        return memoBoxId_;
      }
      /**
       * An empty ByteString still sets bit 0x02, and a message built from it passes that required
       * check.
       */
      public Builder setMemoBoxId(ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
        memoBoxId_ = value;
        onChanged();
        return this;
      }
      public Builder clearMemoBoxId() {
        bitField0_ = (bitField0_ & ~0x00000002);
        memoBoxId_ = getDefaultInstance().getMemoBoxId();
        onChanged();
        return this;
      }

      private int deviceTime_ ;
      public boolean hasDeviceTime() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public int getDeviceTime() {
        return deviceTime_;
      }
      /**
       * Any int is accepted; values above 2147483647 as uint32 are passed as negative ints.
       */
      public Builder setDeviceTime(int value) {
        bitField0_ |= 0x00000004;
        deviceTime_ = value;
        onChanged();
        return this;
      }
      public Builder clearDeviceTime() {
        bitField0_ = (bitField0_ & ~0x00000004);
        deviceTime_ = 0;
        onChanged();
        return this;
      }

      private int battery_ ;
      public boolean hasBattery() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      public int getBattery() {
        return battery_;
      }
      /**
       * Setting 0 still marks the field present, which counts toward the required-field check.
       */
      public Builder setBattery(int value) {
        bitField0_ |= 0x00000008;
        battery_ = value;
        onChanged();
        return this;
      }
      public Builder clearBattery() {
        bitField0_ = (bitField0_ & ~0x00000008);
        battery_ = 0;
        onChanged();
        return this;
      }

      private int flagbit_ ;
      public boolean hasFlagbit() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }
      public int getFlagbit() {
        return flagbit_;
      }
      /**
       * The value is stored and written as a plain uint32; the builder attaches no meaning to its
       * individual bits.
       */
      public Builder setFlagbit(int value) {
        bitField0_ |= 0x00000010;
        flagbit_ = value;
        onChanged();
        return this;
      }
      public Builder clearFlagbit() {
        bitField0_ = (bitField0_ & ~0x00000010);
        flagbit_ = 0;
        onChanged();
        return this;
      }

      private int uptime_ ;
      public boolean hasUptime() {
        return ((bitField0_ & 0x00000020) == 0x00000020);
      }
      public int getUptime() {
        return uptime_;
      }
      public Builder setUptime(int value) {
        bitField0_ |= 0x00000020;
        uptime_ = value;
        onChanged();
        return this;
      }
      /**
       * Clearing drops bit 0x20, so build fails until uptime is set again.
       */
      public Builder clearUptime() {
        bitField0_ = (bitField0_ & ~0x00000020);
        uptime_ = 0;
        onChanged();
        return this;
      }

      private Object firmwareversion_ = "";
      public boolean hasFirmwareversion() {
        return ((bitField0_ & 0x00000040) == 0x00000040);
      }
      /**
       * Decodes and caches without a UTF-8 check, unlike the message's getter.
       */
      public String getFirmwareversion() {
        Object ref = firmwareversion_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          firmwareversion_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public ByteString
          getFirmwareversionBytes() {
        Object ref = firmwareversion_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          firmwareversion_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * Null is rejected; an empty string is allowed and counts as set for the required check.
       */
      public Builder setFirmwareversion(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000040;
        firmwareversion_ = value;
        onChanged();
        return this;
      }
      /**
       * Restores the default instance's empty string and clears bit 0x40.
       */
      public Builder clearFirmwareversion() {
        bitField0_ = (bitField0_ & ~0x00000040);
        firmwareversion_ = getDefaultInstance().getFirmwareversion();
        onChanged();
        return this;
      }
      /**
       * Stores the bytes unchecked; they are decoded only when getFirmwareversion is called.
       */
      public Builder setFirmwareversionBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000040;
        firmwareversion_ = value;
        onChanged();
        return this;
      }

    }

    static {
      // Runs once at class initialization; initFields supplies the defaults that the boolean
      // constructor leaves unset.
      defaultInstance = new DeviceStatusReportReq(true);
      defaultInstance.initFields();
    }

  }

  /**
   * Per-message descriptors and reflection tables, null until the assigner in the static block
   * below fills them.
   */
  private static Descriptors.Descriptor
    internal_static_com_jalrafen_protocol_memobox_AlarmNotifyReportReq_descriptor;
  private static
    GeneratedMessage.FieldAccessorTable internal_static_com_jalrafen_protocol_memobox_AlarmNotifyReportReq_fieldAccessorTable;
  private static Descriptors.Descriptor
    internal_static_com_jalrafen_protocol_memobox_DeviceStatusReportReq_descriptor;
  private static
    GeneratedMessage.FieldAccessorTable internal_static_com_jalrafen_protocol_memobox_DeviceStatusReportReq_fieldAccessorTable;

  /**
   * Returns the file descriptor built by the static block, which runs before this method can
   * return.
   */
  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized descriptor split into string pieces; the library parses it, and the message order
    // inside it is what the get(0) and get(1) lookups below rely on.
    String[] descriptorData = {
      "\n\021StatsReport.proto\022\035com.jalrafen.proto" +
      "col.memobox\"b\n\024AlarmNotifyReportReq\022\013\n\003s" +
      "ig\030\001 \002(\t\022\023\n\013memo_box_id\030\002 \001(\014\022\017\n\007alarmid" +
      "\030\003 \001(\r\022\027\n\017next_alarm_time\030\004 \001(\r\"\231\001\n\025Dev" +
      "iceStatusReportReq\022\013\n\003sig\030\001 \002(\t\022\023\n\013memo_" +
      "box_id\030\002 \002(\014\022\023\n\013device_time\030\003 \002(\r\022\017\n\007bat" +
      "tery\030\004 \002(\r\022\017\n\007flagbit\030\005 \002(\r\022\016\n\006uptime\030\006 " +
      "\002(\r\022\027\n\017firmwareversion\030\007 \002(\t"
    };
    // Receives the built file descriptor, stores it, and pulls each message's descriptor by index:
    // 0 for AlarmNotifyReportReq and 1 for DeviceStatusReportReq. Each accessor name must list
    // fields in descriptor order and match methods on the message and Builder, e.g. "MemoBoxId"
    // maps to getMemoBoxId, hasMemoBoxId and setMemoBoxId. Returning null means no extensions are
    // registered.
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
      new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
        public ExtensionRegistry assignDescriptors(
            Descriptors.FileDescriptor root) {
          descriptor = root;
          internal_static_com_jalrafen_protocol_memobox_AlarmNotifyReportReq_descriptor =
            getDescriptor().getMessageTypes().get(0);
          internal_static_com_jalrafen_protocol_memobox_AlarmNotifyReportReq_fieldAccessorTable = new
            GeneratedMessage.FieldAccessorTable(
              internal_static_com_jalrafen_protocol_memobox_AlarmNotifyReportReq_descriptor,
              new String[] { "Sig", "MemoBoxId", "Alarmid", "NextAlarmTime", });
          internal_static_com_jalrafen_protocol_memobox_DeviceStatusReportReq_descriptor =
            getDescriptor().getMessageTypes().get(1);
          internal_static_com_jalrafen_protocol_memobox_DeviceStatusReportReq_fieldAccessorTable = new
            GeneratedMessage.FieldAccessorTable(
              internal_static_com_jalrafen_protocol_memobox_DeviceStatusReportReq_descriptor,
              new String[] { "Sig", "MemoBoxId", "DeviceTime", "Battery", "Flagbit", "Uptime", "Firmwareversion", });
          return null;
        }
      };
    // The empty dependency array means this descriptor refers to no other files; the assigner runs
    // once the descriptor is built.
    Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
        }, assigner);
  }
}
