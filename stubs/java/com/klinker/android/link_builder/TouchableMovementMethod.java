// Stand-in for klinker's link_builder (see LinkBuilder): the movement method that makes the built
// links clickable, which is Android's own LinkMovementMethod.
package com.klinker.android.link_builder;

import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

public class TouchableMovementMethod extends LinkMovementMethod {
    private static TouchableMovementMethod instance;

    public static MovementMethod getInstance() {
        if (instance == null) instance = new TouchableMovementMethod();
        return instance;
    }
}
