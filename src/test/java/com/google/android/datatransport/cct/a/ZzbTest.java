/*
 * Checks the zzb protobuf message end to end: the builder from zzc() sets fields, toByteArray
 * writes them, and the parser from zzd() reads them back. Expected bytes are written independently
 * with CodedOutputStream, so each check compares exact wire bytes and thereby pins the field
 * number each setter writes. The tests cover that mapping, dropping of zero and empty values,
 * builds left unchanged by later setter calls, refusal of null, the repeated field, skipping of
 * unknown fields and refusal of truncated input.
 */
package com.google.android.datatransport.cct.a;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The zzb message is built with zzc(), written with toByteArray and parsed with zzd().
 * It has no getters, so fields are read back through the bytes the message writes.
 */
public class ZzbTest {

    /** Bytes in protobuf wire format, written with protobuf's own CodedOutputStream. */
    private interface Fields {
        void write(CodedOutputStream out) throws IOException;
    }

    /**
     * CodedOutputStream buffers internally, so flush must run before the array is taken; without
     * it the bytes could come back short or empty.
     */
    private static byte[] wire(Fields fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        fields.write(out);
        out.flush();
        return bytes.toByteArray();
    }

    @Test
    public void builtMessageWritesEachSetterToItsFieldAndParsesBackToTheSameValues() throws Exception {
        // Setters are called in an order unlike the field numbers while the expected bytes list
        // fields in ascending order, so a match also shows the message writes in field-number
        // order; the é in field 17 takes two UTF-8 bytes, so its length prefix counts bytes, not
        // characters.
        zzb message = zzb.zzc()
                .zza(42)
                .zze("four")
                .zzg("five")
                .zzf("six")
                .zzc("eight")
                .zza("nine")
                .zzd("thirteen")
                .zzb("seventeen \u00e9")
                .build();

        byte[] expected = wire(out -> {
            out.writeInt32(3, 42);
            out.writeString(4, "four");
            out.writeString(5, "five");
            out.writeString(6, "six");
            out.writeString(8, "eight");
            out.writeString(9, "nine");
            out.writeString(13, "thirteen");
            out.writeString(17, "seventeen \u00e9");
        });
        assertArrayEquals(expected, message.toByteArray());
        assertEquals(expected.length, message.getSerializedSize());

        // Parsing the written bytes and writing them again must give the same bytes, which shows
        // every field survives the parser.
        zzb parsed = zzb.zzd().parseFrom(message.toByteArray());
        assertArrayEquals(expected, parsed.toByteArray());
    }

    @Test
    public void unsetFieldsAreNotWrittenAndABuiltMessageStaysAsBuilt() throws Exception {
        // With nothing set, both the instance zzb.zzb() returns and an empty build write zero
        // bytes.
        assertEquals(0, zzb.zzb().toByteArray().length);
        assertEquals(0, zzb.zzc().build().toByteArray().length);
        // zero and empty count as unset
        assertEquals(0, zzb.zzc().zza(0).zze("").build().toByteArray().length);

        zzb.zza builder = zzb.zzc().zzb("x");
        zzb one = builder.build();
        // Worked bytes for field 17 = "x": the tag is 17 << 3 | 2 = 138, written as the two-byte
        // varint 0x8a 0x01, then length 1, then the single byte 'x'.
        assertArrayEquals(new byte[] {(byte) 0x8a, 0x01, 0x01, 'x'}, one.toByteArray());
        // Unlike zero, -1 is written; as an int32 a negative value takes a ten-byte sign-extended
        // varint, which the expected bytes reproduce.
        assertArrayEquals(wire(out -> out.writeInt32(3, -1)), zzb.zzc().zza(-1).build().toByteArray());

        // setting a field after build leaves the built message as it was
        builder.zze("later");
        assertArrayEquals(new byte[] {(byte) 0x8a, 0x01, 0x01, 'x'}, one.toByteArray());
        // A new build holds both the earlier field 17 and the later field 4, written in field
        // order rather than call order.
        assertArrayEquals(wire(out -> {
            out.writeString(4, "later");
            out.writeString(17, "x");
        }), builder.build().toByteArray());

        try {
            zzb.zzc().zzc(null);
            fail("a null string was accepted");
        } catch (NullPointerException expectedFailure) {
            // null strings are refused
        }
    }

    @Test
    public void parsingKeepsTheRepeatedFieldAndSkipsUnknownFields() throws Exception {
        // Field 31 repeats: its three values, the empty one included, stay in order through
        // parsing, whereas an empty value in a single field such as 4 would be dropped as unset.
        byte[] known = wire(out -> {
            out.writeInt32(3, 7);
            out.writeString(4, "four");
            out.writeString(27, "twenty-seven");
            out.writeString(31, "ab");
            out.writeString(31, "");
            out.writeString(31, "c");
        });
        zzb parsed = zzb.zzd().parseFrom(known);
        assertArrayEquals(known, parsed.toByteArray());
        assertEquals(known.length, parsed.getSerializedSize());

        // The same known fields with unknown numbers of every wire type (varint, fixed32, fixed64,
        // length-delimited) mixed in, one even between the repeated values; the parsed message
        // writes none of them back, so its bytes equal known.
        byte[] withUnknown = wire(out -> {
            out.writeInt64(2, 99L);
            out.writeInt32(3, 7);
            out.writeString(4, "four");
            out.writeFixed32(20, 5);
            out.writeString(27, "twenty-seven");
            out.writeString(30, "not a field of zzb");
            out.writeString(31, "ab");
            out.writeFixed64(25, 6L);
            out.writeString(31, "");
            out.writeString(31, "c");
        });
        assertArrayEquals(known, zzb.zzd().parseFrom(withUnknown).toByteArray());

        // known ends with field 31 = "c" (tag bytes 0xfa 0x01, length 1, then 'c'); dropping the
        // last byte leaves a length that runs past the end of the input, which the parser must
        // refuse.
        byte[] truncated = java.util.Arrays.copyOf(known, known.length - 1);
        try {
            zzb.zzd().parseFrom(truncated);
            fail("truncated input was parsed");
        } catch (InvalidProtocolBufferException expectedFailure) {
            // a cut-off message is refused
        }
    }
}
