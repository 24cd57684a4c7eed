package com.google.android.datatransport.cct.a;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * What the zzb message and its builder zzb.zza have in common.
 */
public interface zzc extends MessageLiteOrBuilder {
}
