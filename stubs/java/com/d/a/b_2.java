// Stand-in for an obfuscated analytics SDK's event call (com.d.a.b_2.a): reporting events to an
// analytics service is off here, so an event is dropped.
package com.d.a;

import android.content.Context;

import java.util.HashMap;

public class b_2 {
    public static void a(Context context, String eventId, HashMap<String, String> attributes) {
    }
}
