/*
 * Static helpers that build a protobuf field descriptor with a given tag, join two strings, or
 * turn a lifecycle event number into its name.
 */
package com.zenvolix.xceed;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.proto.AtProtobuf;

public abstract class ExternalHelpers {

    public static FieldDescriptor withTagProperty(int tag, FieldDescriptor.Builder builder) {
        return builder.withProperty(AtProtobuf.builder().tag(tag).build()).build();
    }

    public static String concat(String s, String s1) {
        return s + s1;
    }

    public static void noOp() {
    }

    public static void checkNull(Object obj) {
        if (obj != null) {
            throw new ClassCastException();
        }
    }

    public static String stringValueOf(int i) {
        // Values 1 to 7 map in order to ON_CREATE through ON_ANY; any other value, such as 0 or 8,
        // returns the text "null", not a null reference.
        return i == 1 ? "ON_CREATE" : i == 2 ? "ON_START" : i == 3 ? "ON_RESUME" : i == 4 ? "ON_PAUSE" : i == 5 ? "ON_STOP" : i == 6 ? "ON_DESTROY" : i == 7 ? "ON_ANY" : "null";
    }
}
