// A plain stand-in for the phone maker's full-screen canvas (Nokia UI API's com.nokia.mid.ui.FullCanvas), not the real one.
package com.nokia.mid.ui;

public abstract class FullCanvas extends javax.microedition.lcdui.Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
