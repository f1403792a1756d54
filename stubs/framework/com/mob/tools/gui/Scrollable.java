// Stand-in for the host framework's marker of scrolling bodies (com.mob.tools.gui.Scrollable).
package com.mob.tools.gui;

public interface Scrollable {
}
