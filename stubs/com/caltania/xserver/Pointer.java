/* Stand-in for the X server's pointer (not part of the app): the buttons the app presses. */
package com.caltania.xserver;

public class Pointer {
    public enum Button { BUTTON_LEFT, BUTTON_RIGHT }
}
