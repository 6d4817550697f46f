/*
 * Stand-in for Android's native key code table, which Robolectric lacks: without it
 * KeyEvent.keyCodeToString gives bare numbers instead of names such as "KEYCODE_BACK".
 */
package com.epson.moverio.standin;

import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

@Implements(KeyEvent.class)
public class ShadowNamedKeyEvent extends ShadowKeyEvent {

    /** The name after "KEYCODE_", or null for an unknown code. */
    @Implementation
    protected static String nativeKeyCodeToString(int keyCode) {
        for (Field field : KeyEvent.class.getFields()) {
            try {
                if (field.getName().startsWith("KEYCODE_") && Modifier.isStatic(field.getModifiers())
                        && field.getType() == int.class && field.getInt(null) == keyCode) {
                    return field.getName().substring("KEYCODE_".length());
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }
}
