/*
 * Callback that activities pass a back-key press to before doing their own back handling.
 */
package com.epson.moverio.updatetool.activity;

public interface BackKeyPressedListener {
    public void onBackPressed();
}
