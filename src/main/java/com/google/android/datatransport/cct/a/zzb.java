/*
 * Holds one protobuf-lite message with an int field, sixteen string fields and a repeated string
 * field, and serializes it by hand. Reading runs through the MERGE_FROM_STREAM branch of
 * dynamicMethod, which the parser built in GET_PARSER drives. Writing runs through
 * getSerializedSize and writeTo, which must test the same fields and emit the same field numbers
 * in the same order. Values are set only through the nested builder, which copies the instance
 * before each change. A shared immutable default instance seeds builders and the parser, and the
 * static accessors return it.
 */
package com.google.android.datatransport.cct.a;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class zzb extends GeneratedMessageLite<zzb, zzb.zza> implements zzc {
  /**
   * Shared template: made immutable in the static block, returned by zzb(), used to seed every
   * builder and the parser, and returned by dynamicMethod for the branches that break out of the
   * switch.
   */
  private static final zzb DEFAULT_INSTANCE = new zzb();
  /**
   * Built lazily under a lock in GET_PARSER; volatile so a thread that skips the lock sees a fully
   * built parser.
   */
  private static volatile Parser<zzb> PARSER = null;
  /**
   * Only touched by the merge visitor, which ORs in the other message's bits; it is never written
   * to the wire.
   */
  private int zzc;
  /**
   * Each string field uses the empty string as its unset value: empty strings are neither counted
   * nor written, so they round-trip as empty.
   */
  private String zze = "";
  private String zzf = "";
  private String zzh = "";
  private String zzg = "";
  /**
   * Field 3, the only int field; zero counts as unset, so a zero value is neither written nor
   * counted in the size.
   */
  private int zzd;
  /**
   * Repeated field 31. It starts as the shared empty list, which cannot be changed, so parsing
   * swaps in a mutable copy before the first add, and MAKE_IMMUTABLE freezes it again.
   */
  private Internal.ProtobufList<String> zzu = GeneratedMessageLite.emptyProtobufList();
  private String zzi = "";
  private String zzj = "";
  private String zzk = "";
  private String zzl = "";
  private String zzm = "";
  private String zzn = "";
  private String zzo = "";
  private String zzp = "";
  private String zzq = "";
  private String zzr = "";
  private String zzs = "";
  private String zzt = "";

  private zzb() {
  }

  @Override // com.google.protobuf.GeneratedMessageLite
  protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke methodToInvoke, Object obj, Object obj2) {
    switch (methodToInvoke) {
      case NEW_BUILDER:
        return new zza();
      case NEW_MUTABLE_INSTANCE:
        return new zzb();
      case IS_INITIALIZED:
        return DEFAULT_INSTANCE;
      case MAKE_IMMUTABLE:
        // Only the list needs freezing, since Java strings are already immutable.
        this.zzu.makeImmutable();
        return null;
      case VISIT:
        GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) obj;
        zzb other = (zzb) obj2;
        // Each visit call passes both values together with their has-flags (non-zero or
        // non-empty), so the visitor can decide per field; a merge takes the other message's value
        // only when that flag is set.
        this.zzd = visitor.visitInt(this.zzd != 0, this.zzd, other.zzd != 0, other.zzd);
        this.zze = visitor.visitString(!this.zze.isEmpty(), this.zze, !other.zze.isEmpty(), other.zze);
        this.zzf = visitor.visitString(!this.zzf.isEmpty(), this.zzf, !other.zzf.isEmpty(), other.zzf);
        this.zzg = visitor.visitString(!this.zzg.isEmpty(), this.zzg, !other.zzg.isEmpty(), other.zzg);
        this.zzh = visitor.visitString(!this.zzh.isEmpty(), this.zzh, !other.zzh.isEmpty(), other.zzh);
        this.zzi = visitor.visitString(!this.zzi.isEmpty(), this.zzi, !other.zzi.isEmpty(), other.zzi);
        this.zzj = visitor.visitString(!this.zzj.isEmpty(), this.zzj, !other.zzj.isEmpty(), other.zzj);
        this.zzk = visitor.visitString(!this.zzk.isEmpty(), this.zzk, !other.zzk.isEmpty(), other.zzk);
        this.zzl = visitor.visitString(!this.zzl.isEmpty(), this.zzl, !other.zzl.isEmpty(), other.zzl);
        this.zzm = visitor.visitString(!this.zzm.isEmpty(), this.zzm, !other.zzm.isEmpty(), other.zzm);
        this.zzn = visitor.visitString(!this.zzn.isEmpty(), this.zzn, !other.zzn.isEmpty(), other.zzn);
        this.zzo = visitor.visitString(!this.zzo.isEmpty(), this.zzo, !other.zzo.isEmpty(), other.zzo);
        this.zzp = visitor.visitString(!this.zzp.isEmpty(), this.zzp, !other.zzp.isEmpty(), other.zzp);
        this.zzq = visitor.visitString(!this.zzq.isEmpty(), this.zzq, !other.zzq.isEmpty(), other.zzq);
        this.zzr = visitor.visitString(!this.zzr.isEmpty(), this.zzr, !other.zzr.isEmpty(), other.zzr);
        this.zzs = visitor.visitString(!this.zzs.isEmpty(), this.zzs, !other.zzs.isEmpty(), other.zzs);
        this.zzt = visitor.visitString(!this.zzt.isEmpty(), this.zzt, !other.zzt.isEmpty(), other.zzt);
        this.zzu = visitor.visitList(this.zzu, other.zzu);
        // Has-bits are combined only for a merge, not for other kinds of visitor.
        if (visitor == GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
          this.zzc |= other.zzc;
        }
        return this;
      case MERGE_FROM_STREAM:
        CodedInputStream codedInputStream = (CodedInputStream) obj;
        ExtensionRegistryLite extensionRegistryLite = (ExtensionRegistryLite) obj2;
        boolean done = false;
        while (!done) {
          try {
            int readTag = codedInputStream.readTag();
            // Each tag is the field number shifted left three bits plus the wire type: 24 = 3<<3|0
            // is field 3 as a varint, 34 = 4<<3|2 is field 4 as a length-delimited string. Tag 0
            // means end of input.
            switch (readTag) {
              case 0:
                done = true;
                break;
              case 24:
                this.zzd = codedInputStream.readInt32();
                break;
              case 34:
                this.zze = codedInputStream.readStringRequireUtf8();
                break;
              case 42:
                this.zzf = codedInputStream.readStringRequireUtf8();
                break;
              // Field numbers do not follow declaration order: tag 50 (field 6) fills zzi and tag
              // 66 (field 8) fills zzg; writeTo and getSerializedSize use the same mapping.
              case 50:
                this.zzi = codedInputStream.readStringRequireUtf8();
                break;
              case 58:
                this.zzj = codedInputStream.readStringRequireUtf8();
                break;
              case 66:
                this.zzg = codedInputStream.readStringRequireUtf8();
                break;
              case 74:
                this.zzh = codedInputStream.readStringRequireUtf8();
                break;
              case 82:
                this.zzk = codedInputStream.readStringRequireUtf8();
                break;
              case 90:
                this.zzl = codedInputStream.readStringRequireUtf8();
                break;
              case 98:
                this.zzm = codedInputStream.readStringRequireUtf8();
                break;
              case 106:
                this.zzn = codedInputStream.readStringRequireUtf8();
                break;
              case 114:
                this.zzo = codedInputStream.readStringRequireUtf8();
                break;
              case 122:
                this.zzp = codedInputStream.readStringRequireUtf8();
                break;
              case 130:
                this.zzq = codedInputStream.readStringRequireUtf8();
                break;
              case 138:
                this.zzr = codedInputStream.readStringRequireUtf8();
                break;
              // Tags for fields 18 to 25 have no case and fall to the default branch; 210 and 218
              // are 26<<3|2 and 27<<3|2.
              case 210:
                this.zzs = codedInputStream.readStringRequireUtf8();
                break;
              case 218:
                this.zzt = codedInputStream.readStringRequireUtf8();
                break;
              // 250 = 31<<3|2. Each occurrence appends one element, so stream order is kept and
              // duplicates stay.
              case 250:
                String value = codedInputStream.readStringRequireUtf8();
                if (!this.zzu.isModifiable()) {
                  this.zzu = GeneratedMessageLite.mutableCopy(this.zzu);
                }
                this.zzu.add(value);
                break;
              default:
                // Unknown fields are skipped and dropped, not stored; skipField returns false on
                // an end-group tag, which also ends the loop.
                if (codedInputStream.skipField(readTag)) {
                  break;
                } else {
                  done = true;
                  break;
                }
            }
          } catch (InvalidProtocolBufferException e) {
            // dynamicMethod cannot throw checked exceptions, so parse errors are wrapped unchecked
            // with the partly filled instance attached.
            throw new RuntimeException(e.setUnfinishedMessage(this));
          } catch (IOException e2) {
            // Other I/O errors are first turned into InvalidProtocolBufferException so callers see
            // one failure type.
            throw new RuntimeException(new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this));
          }
        }
        break;
      case GET_DEFAULT_INSTANCE:
        break;
      case GET_PARSER:
        // Double-checked locking: the unlocked read avoids the lock once the parser exists, and
        // the second check stops two threads from both creating it.
        if (PARSER == null) {
          synchronized (zzb.class) {
            if (PARSER == null) {
              PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
            }
          }
        }
        return PARSER;
      default:
        // Any operation not listed above is refused.
        throw new UnsupportedOperationException();
    }
    // MERGE_FROM_STREAM and GET_DEFAULT_INSTANCE both end here.
    return DEFAULT_INSTANCE;
  }

  @Override // com.google.protobuf.MessageLite
  public int getSerializedSize() {
    // memoizedSerializedSize is -1 until the first call; after that the cached value is returned
    // without recomputing.
    int i = this.memoizedSerializedSize;
    if (i != -1) {
      return i;
    }
    // Each field adds its tag plus encoded value only when set; these checks must match writeTo
    // exactly, because the size is used to allocate the output buffer.
    int fieldsSize = this.zzd != 0 ? CodedOutputStream.computeInt32Size(3, this.zzd) : 0;
    if (!this.zze.isEmpty()) {
      fieldsSize += CodedOutputStream.computeStringSize(4, this.zze);
    }
    if (!this.zzf.isEmpty()) {
      fieldsSize += CodedOutputStream.computeStringSize(5, this.zzf);
    }
    if (!this.zzi.isEmpty()) {
      fieldsSize += CodedOutputStream.computeStringSize(6, this.zzi);
    }
    if (!this.zzj.isEmpty()) {
      fieldsSize += CodedOutputStream.computeStringSize(7, this.zzj);
    }
    if (!this.zzg.isEmpty()) {
      fieldsSize += CodedOutputStream.computeStringSize(8, this.zzg);
    }
    if (!this.zzh.isEmpty()) {
      fieldsSize += CodedOutputStream.computeStringSize(9, this.zzh);
    }
    if (!this.zzk.isEmpty()) {
      fieldsSize += CodedOutputStream.computeStringSize(10, this.zzk);
    }
    if (!this.zzl.isEmpty()) {
      fieldsSize += CodedOutputStream.computeStringSize(11, this.zzl);
    }
    if (!this.zzm.isEmpty()) {
      fieldsSize += CodedOutputStream.computeStringSize(12, this.zzm);
    }
    if (!this.zzn.isEmpty()) {
      fieldsSize += CodedOutputStream.computeStringSize(13, this.zzn);
    }
    if (!this.zzo.isEmpty()) {
      fieldsSize += CodedOutputStream.computeStringSize(14, this.zzo);
    }
    if (!this.zzp.isEmpty()) {
      fieldsSize += CodedOutputStream.computeStringSize(15, this.zzp);
    }
    if (!this.zzq.isEmpty()) {
      fieldsSize += CodedOutputStream.computeStringSize(16, this.zzq);
    }
    if (!this.zzr.isEmpty()) {
      fieldsSize += CodedOutputStream.computeStringSize(17, this.zzr);
    }
    if (!this.zzs.isEmpty()) {
      fieldsSize += CodedOutputStream.computeStringSize(26, this.zzs);
    }
    if (!this.zzt.isEmpty()) {
      fieldsSize += CodedOutputStream.computeStringSize(27, this.zzt);
    }
    int listDataSize = 0;
    for (int j = 0; j < this.zzu.size(); j++) {
      listDataSize += CodedOutputStream.computeStringSizeNoTag(this.zzu.get(j));
    }
    // Each list element costs its length-prefixed string plus a two-byte tag, since tag 250 is
    // above 127 and needs two varint bytes; e.g. elements ab and c give (1+2)+(1+1)+2*2 = 9 bytes.
    int size = fieldsSize + listDataSize + (this.zzu.size() * 2);
    this.memoizedSerializedSize = size;
    return size;
  }

  @Override // com.google.protobuf.MessageLite
  public void writeTo(CodedOutputStream codedOutputStream) throws IOException {
    if (this.zzd != 0) {
      codedOutputStream.writeInt32(3, this.zzd);
    }
    if (!this.zze.isEmpty()) {
      codedOutputStream.writeString(4, this.zze);
    }
    if (!this.zzf.isEmpty()) {
      codedOutputStream.writeString(5, this.zzf);
    }
    if (!this.zzi.isEmpty()) {
      codedOutputStream.writeString(6, this.zzi);
    }
    if (!this.zzj.isEmpty()) {
      codedOutputStream.writeString(7, this.zzj);
    }
    if (!this.zzg.isEmpty()) {
      codedOutputStream.writeString(8, this.zzg);
    }
    if (!this.zzh.isEmpty()) {
      codedOutputStream.writeString(9, this.zzh);
    }
    if (!this.zzk.isEmpty()) {
      codedOutputStream.writeString(10, this.zzk);
    }
    if (!this.zzl.isEmpty()) {
      codedOutputStream.writeString(11, this.zzl);
    }
    if (!this.zzm.isEmpty()) {
      codedOutputStream.writeString(12, this.zzm);
    }
    if (!this.zzn.isEmpty()) {
      codedOutputStream.writeString(13, this.zzn);
    }
    if (!this.zzo.isEmpty()) {
      codedOutputStream.writeString(14, this.zzo);
    }
    if (!this.zzp.isEmpty()) {
      codedOutputStream.writeString(15, this.zzp);
    }
    if (!this.zzq.isEmpty()) {
      codedOutputStream.writeString(16, this.zzq);
    }
    if (!this.zzr.isEmpty()) {
      codedOutputStream.writeString(17, this.zzr);
    }
    if (!this.zzs.isEmpty()) {
      codedOutputStream.writeString(26, this.zzs);
    }
    if (!this.zzt.isEmpty()) {
      codedOutputStream.writeString(27, this.zzt);
    }
    // Each element is written as its own field-31 entry, in list order, with no packing.
    for (int i = 0; i < this.zzu.size(); i++) {
      codedOutputStream.writeString(31, this.zzu.get(i));
    }
  }

  /**
   * Builder whose setters each call copyOnWrite before writing, so an instance already returned by
   * build keeps its values.
   */
  public static final class zza extends GeneratedMessageLite.Builder<zzb, zza> implements zzc {
    /**
     * Sets field 3 (zzd); passing 0 leaves it unset on the wire.
     */
    public zza zza(int i) {
      copyOnWrite();
      this.instance.zzd = i;
      return this;
    }

    /**
     * Sets field 17 (zzr).
     */
    public zza zzb(String str) {
      copyOnWrite();
      if (str != null) {
        this.instance.zzr = str;
        return this;
      }
      // Null strings are rejected. The copyOnWrite has already happened by then.
      throw new NullPointerException();
    }

    /**
     * Sets field 8 (zzg); like every string setter here, it throws NullPointerException on null.
     */
    public zza zzc(String str) {
      copyOnWrite();
      if (str != null) {
        this.instance.zzg = str;
        return this;
      }
      throw new NullPointerException();
    }

    /**
     * Sets field 13 (zzn).
     */
    public zza zzd(String str) {
      copyOnWrite();
      if (str != null) {
        this.instance.zzn = str;
        return this;
      }
      throw new NullPointerException();
    }

    /**
     * Sets field 4 (zze).
     */
    public zza zze(String str) {
      copyOnWrite();
      if (str != null) {
        this.instance.zze = str;
        return this;
      }
      throw new NullPointerException();
    }

    /**
     * Sets field 6 (zzi).
     */
    public zza zzf(String str) {
      copyOnWrite();
      if (str != null) {
        this.instance.zzi = str;
        return this;
      }
      throw new NullPointerException();
    }

    /**
     * Sets field 5 (zzf).
     */
    public zza zzg(String str) {
      copyOnWrite();
      if (str != null) {
        this.instance.zzf = str;
        return this;
      }
      throw new NullPointerException();
    }

    /**
     * Private, so builders come only from zzc() or the NEW_BUILDER branch; each starts from the
     * default instance.
     */
    private zza() {
      super(zzb.DEFAULT_INSTANCE);
    }

    /**
     * Sets field 9 (zzh); overloads zza(int) by argument type.
     */
    public zza zza(String str) {
      copyOnWrite();
      if (str != null) {
        this.instance.zzh = str;
        return this;
      }
      throw new NullPointerException();
    }
  }

  static {
    // Freezes the shared default so builders and parsers that start from it cannot change it.
    DEFAULT_INSTANCE.makeImmutable();
  }

  public static zzb zzb() {
    return DEFAULT_INSTANCE;
  }

  public static zza zzc() {
    // Returns a fresh builder; the default itself stays unchanged.
    return DEFAULT_INSTANCE.toBuilder();
  }

  /**
   * Parser that reads bytes through the MERGE_FROM_STREAM branch.
   */
  public static Parser<zzb> zzd() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
