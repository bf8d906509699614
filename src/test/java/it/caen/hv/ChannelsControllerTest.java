/*
 * Starts the CrateStandIn crate and the program's main once for the whole class. It then finds the
 * ChannelsController frame main opened and waits for its table to list all 10 channels. The tests
 * drive the window with java.awt.Robot clicks and keys, menu walks and dialog answers. A second
 * SY4527 connection, side, changes values behind the program's back. Since the program refreshes
 * on its own schedule, checks poll with until. Assertions compare table cells with the raw values
 * the crate stores. Nothing resets the crate between tests, so Pw, V0Set or names changed by one
 * test carry into later ones.
 */
package it.caen.hv;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import crate.CrateStandIn;

/**
 * The program's jobs, driven as a user would through the window that main opens, against the
 * crate stand-in in this JVM. Rows 0-3 are slot 0, rows 4-9 are slot 2.
 */
public class ChannelsControllerTest {

    /**
     * Read directly through channelValue, channelName and fanSpeed to see what the program really
     * sent.
     */
    private static CrateStandIn crate;
    /**
     * Found by scanning open frames, because main does not hand back its window.
     */
    private static ChannelsController frame;
    /**
     * Changes made through this connection reach the table only on the program's next refresh.
     */
    private static SY4527 side;
    private static Robot robot;

    /**
     * The crate must listen before main connects. The wait requires 10 rows, the 4 channels of
     * slot 0 plus the 6 of slot 2, so every test starts with both boards shown. The 40 ms auto
     * delay spaces out the robot's events.
     */
    @BeforeClass
    public static void startProgram() throws Exception {
        crate = new CrateStandIn("admin", "pass");
        crate.start();
        ChannelsController.main(new String[] {"127.0.0.1", "admin", "pass"});
        until(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof ChannelsController && f.isShowing()) {
                    frame = (ChannelsController) f;
                }
            }
            return frame != null && table() != null && table().getRowCount() == 10;
        });
        side = new SY4527();
        side.Connect("127.0.0.1", "admin", "pass");
        robot = new Robot();
        robot.setAutoDelay(40);
    }

    /**
     * Exists so lambdas can throw checked exceptions, since Callable.call declares Exception, for
     * example red's invokeAndWait.
     */
    private interface Check extends Callable<Boolean> {
    }

    /**
     * Checks first, so a condition that already holds returns at once. Otherwise it re-checks
     * every 100 ms and fails with "timed out" once 10 seconds have passed.
     */
    private static void until(Check check) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!check.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    /**
     * Depth-first search in child order that returns the first match. Text is compared only for
     * buttons and labels. With a non-null text, other component types compare against null and
     * never match, while null text accepts the first component of the type. A JMenu keeps its
     * items in its popup menu, which is why menu searches getPopupMenu.
     */
    private static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component x : c.getComponents()) {
            if (type.isInstance(x) && (text == null || text.equals(x instanceof AbstractButton
                    ? ((AbstractButton) x).getText() : x instanceof JLabel ? ((JLabel) x).getText() : null))) {
                return type.cast(x);
            }
            if (x instanceof Container) {
                T t = find((Container) x, type, text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Null while the scroll pane is missing or hidden, for example when the "No channels present!"
     * label has replaced it, so callers poll until it is back.
     */
    private static JTable table() {
        JScrollPane pane = find(frame.getContentPane(), JScrollPane.class, null);
        return pane == null || !pane.isShowing() ? null : (JTable) pane.getViewport().getView();
    }

    /**
     * Searches the column model, so the index is a view index usable with getCellRect and
     * getSelectedColumn. It gives -1 for an unknown header, and a later getValueAt would then
     * fail.
     */
    private static int col(String name) {
        JTable t = table();
        for (int c = 0; c < t.getColumnCount(); c++) {
            if (name.equals(t.getColumnModel().getColumn(c).getHeaderValue())) {
                return c;
            }
        }
        return -1;
    }

    /**
     * Gives the formatted text the table shows, such as "42.5 V", not the raw crate value.
     */
    private static Object cell(int row, String name) {
        return table().getValueAt(row, col(name));
    }

    /**
     * Aims at the centre of r measured from c's screen origin. A rectangle at x 100 with width 80
     * puts the pointer 140 pixels right of c's left edge. Shift is held only around the press,
     * which extends a table selection. waitForIdle lets the event thread handle the click before
     * the next step.
     */
    private static void click(Component c, Rectangle r, boolean shift) {
        Point p = c.getLocationOnScreen();
        robot.mouseMove(p.x + r.x + r.width / 2, p.y + r.y + r.height / 2);
        if (shift) {
            robot.keyPress(KeyEvent.VK_SHIFT);
        }
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        if (shift) {
            robot.keyRelease(KeyEvent.VK_SHIFT);
        }
        robot.waitForIdle();
    }

    private static void clickCell(int row, String name, boolean shift) {
        click(table(), table().getCellRect(row, col(name), false), shift);
    }

    /** Selects the cell, opens its editor with Enter, replaces its text and confirms with Enter. */
    private static void edit(int row, String name, String text) {
        clickCell(row, name, false);
        key(KeyEvent.VK_ENTER, false);
        // Ctrl+A selects the editor's existing text, so the typed text replaces it rather than
        // being added to it.
        key(KeyEvent.VK_A, true);
        type(text);
        key(KeyEvent.VK_ENTER, false);
    }

    /**
     * Control, when asked for, is held around the key so combinations such as Ctrl+A reach the
     * editor.
     */
    private static void key(int code, boolean control) {
        if (control) {
            robot.keyPress(KeyEvent.VK_CONTROL);
        }
        robot.keyPress(code);
        robot.keyRelease(code);
        if (control) {
            robot.keyRelease(KeyEvent.VK_CONTROL);
        }
        robot.waitForIdle();
    }

    /**
     * Only upper-case letters get Shift, so characters that need Shift for other reasons are not
     * typed correctly. The tests type only letters, digits and '.'.
     */
    private static void type(String s) {
        for (char ch : s.toCharArray()) {
            boolean upper = Character.isUpperCase(ch);
            if (upper) {
                robot.keyPress(KeyEvent.VK_SHIFT);
            }
            key(ch == '.' ? KeyEvent.VK_PERIOD : KeyEvent.getExtendedKeyCodeForChar(Character.toLowerCase(ch)), false);
            if (upper) {
                robot.keyRelease(KeyEvent.VK_SHIFT);
            }
        }
    }

    /** Clicks through the menu bar, e.g. "Control", "Fan Speed", "Low". */
    private static void menu(String... path) throws Exception {
        JMenu m = null;
        for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
            if (frame.getJMenuBar().getMenu(i).getText().equals(path[0])) {
                m = frame.getJMenuBar().getMenu(i);
            }
        }
        click(m, new Rectangle(m.getSize()), false);
        for (int i = 1; i < path.length; i++) {
            final JMenu parent = m;
            final String text = path[i];
            until(() -> parent.getPopupMenu().isShowing() && find(parent.getPopupMenu(), JMenuItem.class, text) != null);
            JMenuItem item = find(parent.getPopupMenu(), JMenuItem.class, text);
            click(item, new Rectangle(item.getSize()), false);
            if (item instanceof JMenu) {
                m = (JMenu) item;
            }
        }
    }

    /** Waits for the dialog with this title and presses one of its buttons. */
    private static void answer(String title, String button) throws Exception {
        // The button's doClick is queued on the event thread with invokeLater, so this thread
        // never blocks inside it. The method then waits until the dialog has closed.
        until(() -> dialog(title) != null);
        final AbstractButton b = find(dialog(title).getContentPane(), AbstractButton.class, button);
        SwingUtilities.invokeLater(() -> b.doClick());
        until(() -> dialog(title) == null);
    }

    /**
     * Matches any showing JDialog by exact title, and gives null while none is open.
     */
    private static JDialog dialog(String title) {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                return (JDialog) w;
            }
        }
        return null;
    }

    /**
     * Goes through side, not through the program, to set up crate state the program must then pick
     * up.
     */
    private static HVParameter param(int slot, int ch, String name) throws HVException {
        return side.getBoard(slot).getChannel(ch).getHVParameter(name);
    }

    /**
     * Asks the table's own renderer for column 0 on the event thread, so the colour is what would
     * be painted. The one-element array carries the result out of the lambda.
     */
    private static boolean red(int row) throws Exception {
        final Color[] c = new Color[1];
        SwingUtilities.invokeAndWait(() -> {
            JTable t = table();
            c[0] = t.prepareRenderer(t.getCellRenderer(row, 0), row, 0).getBackground();
        });
        return Color.RED.equals(c[0]);
    }

    /**
     * The row header labels read slot and channel as "SS.CCC", so row 4 is slot 2 channel 0. The
     * listener flags any model change fired off the event thread. "200.00 uA" is the crate's
     * default I0Set. The V0Set of 42.5 set through side must later show as "42.5 V", which proves
     * the program refreshes.
     */
    @Test
    public void showsEveryChannelFormattedAndRefreshed() throws Exception {
        JTable rowHeader = (JTable) find(frame.getContentPane(), JScrollPane.class, null).getRowHeader().getView();
        assertEquals("00.000", rowHeader.getValueAt(0, 0));
        assertEquals("00.003", rowHeader.getValueAt(3, 0));
        assertEquals("02.000", rowHeader.getValueAt(4, 0));
        assertEquals("02.005", rowHeader.getValueAt(9, 0));
        String[] order = {"Name", "I0Set", "V0Set", "IMon", "VMon", "Pw", "Status", "RUp", "RDWn", "Trip", "Temp"};
        for (int c = 0; c < order.length; c++) {
            assertEquals(order[c], table().getColumnModel().getColumn(c).getHeaderValue());
        }
        final boolean[] offEventThread = new boolean[1];
        table().getModel().addTableModelListener(e -> offEventThread[0] |= !SwingUtilities.isEventDispatchThread());
        until(() -> "200.00 uA".equals(cell(9, "I0Set")) && "32 °C".equals(cell(9, "Temp")) && "CH5".equals(cell(9, "Name")));
        param(2, 5, "V0Set").setValue(42.5f);
        until(() -> "42.5 V".equals(cell(9, "V0Set")));
        assertFalse("cells written off the event thread", offEventThread[0]);
    }

    /**
     * 150.5 is stored as raw 1505, one decimal. After "abc" the half-second pause gives a rejected
     * edit time to reach the crate, yet the raw value stays 1505. editCellAt reports whether an
     * editor opens, and removeEditor closes it again. Only I0Set and Name of the six columns are
     * editable.
     */
    @Test
    public void setsOneValueAndOnlyEditsReadWriteCells() throws Exception {
        edit(1, "V0Set", "150.5");
        until(() -> crate.channelValue(0, 1, "V0Set") == 1505 && "150.5 V".equals(cell(1, "V0Set")));
        edit(1, "V0Set", "abc");
        Thread.sleep(500);
        assertEquals(1505, crate.channelValue(0, 1, "V0Set"));
        final boolean[] editable = new boolean[6];
        SwingUtilities.invokeAndWait(() -> {
            String[] names = {"VMon", "IMon", "Status", "Temp", "I0Set", "Name"};
            for (int i = 0; i < names.length; i++) {
                editable[i] = table().editCellAt(1, col(names[i]));
                table().removeEditor();
            }
        });
        assertArrayEquals(new boolean[] {false, false, false, false, true, true}, editable);
    }

    /**
     * Works from either starting state: 1 - before flips 0 and 1. Row 8 is slot 2 channel 4, and
     * the second Space restores the first value.
     */
    @Test
    public void switchesOneChannelWithSpace() throws Exception {
        int before = crate.channelValue(2, 4, "Pw");
        clickCell(8, "Pw", false);
        key(KeyEvent.VK_SPACE, false);
        until(() -> crate.channelValue(2, 4, "Pw") == 1 - before && (before == 0 ? "On" : "Off").equals(cell(8, "Pw")));
        key(KeyEvent.VK_SPACE, false);
        until(() -> crate.channelValue(2, 4, "Pw") == before);
    }

    /**
     * The 13-character "DetectorFront" must reach the crate, and show in row 3 (slot 0 channel 3),
     * as its first 10 characters.
     */
    @Test
    public void renamesChannelCutToTenCharacters() throws Exception {
        edit(3, "Name", "DetectorFront");
        until(() -> "DetectorFr".equals(crate.channelName(0, 3)) && "DetectorFr".equals(cell(3, "Name")));
    }

    /**
     * Shift-clicking from row 2 to row 6 selects channels 0.2, 0.3, 2.0, 2.1 and 2.2 across both
     * boards. With 0.2 switched off first, one Space must leave all five on, a sum of 5. In the
     * dialog, typing 75 must give raw 750 to the first, middle and last selected channels, while
     * 2.3, outside the range, keeps its value. The later Cancel with 99 typed must leave 750 in
     * place.
     */
    @Test
    public void setsSeveralChannelsAcrossBoards() throws Exception {
        int untouched = crate.channelValue(2, 3, "V0Set");
        param(0, 2, "Pw").setValue(0);
        clickCell(2, "Pw", false);
        clickCell(6, "Pw", true);
        key(KeyEvent.VK_SPACE, false);
        until(() -> crate.channelValue(0, 2, "Pw") + crate.channelValue(0, 3, "Pw") + crate.channelValue(2, 0, "Pw")
                + crate.channelValue(2, 1, "Pw") + crate.channelValue(2, 2, "Pw") == 5);
        key(KeyEvent.VK_ESCAPE, false);
        clickCell(2, "V0Set", false);
        clickCell(6, "V0Set", true);
        key(KeyEvent.VK_ENTER, false);
        until(() -> dialog("Multiple channel settings") != null);
        type("75");
        key(KeyEvent.VK_ENTER, false);
        until(() -> crate.channelValue(0, 2, "V0Set") == 750 && crate.channelValue(2, 2, "V0Set") == 750);
        assertEquals(750, crate.channelValue(2, 0, "V0Set"));
        assertEquals(untouched, crate.channelValue(2, 3, "V0Set"));
        clickCell(2, "V0Set", false);
        clickCell(6, "V0Set", true);
        key(KeyEvent.VK_ENTER, false);
        until(() -> dialog("Multiple channel settings") != null);
        type("99");
        answer("Multiple channel settings", "Cancel");
        Thread.sleep(500);
        assertEquals(750, crate.channelValue(2, 1, "V0Set"));
    }

    /**
     * A 3000 V setting makes the crate's current exceed the 200 uA I0Set, so channel 2.3 (row 7)
     * trips. Only that row turns red, and row 6 is checked as a neighbour. After the confirmed
     * Clear Alarm the status text is nine blanks and the raw status is 0.
     */
    @Test
    public void paintsTrippedRowRedUntilClearAlarm() throws Exception {
        param(2, 3, "V0Set").setValue(3000.0f);
        param(2, 3, "Pw").setValue(1);
        until(() -> "I-Tripped".equals(cell(7, "Status")) && red(7));
        assertFalse(red(6));
        menu("Control", "Clear Alarm");
        answer("Are you sure?", "Yes");
        until(() -> "         ".equals(cell(7, "Status")) && !red(7));
        assertEquals(0, crate.channelValue(2, 3, "Status"));
    }

    /**
     * Answering No must leave the channels on. Only Yes switches both channels off, slot 0 channel
     * 0 and slot 2 channel 5, and the table's first and last rows then show Off.
     */
    @Test
    public void killTurnsEveryChannelOff() throws Exception {
        param(0, 0, "Pw").setValue(1);
        param(2, 5, "Pw").setValue(1);
        menu("Control", "Kill");
        answer("Are you sure?", "No");
        assertEquals(1, crate.channelValue(2, 5, "Pw"));
        menu("Control", "Kill");
        answer("Are you sure?", "Yes");
        until(() -> crate.channelValue(0, 0, "Pw") + crate.channelValue(2, 5, "Pw") == 0);
        until(() -> "Off".equals(cell(0, "Pw")) && "Off".equals(cell(9, "Pw")));
    }

    /**
     * Item 0 of Control is the Fan Speed submenu. Its radio item 2 must reflect the speed of 2 set
     * through side, and its item 0, Low, sets speed 0.
     */
    @Test
    public void fanSpeedMenuShowsAndSetsSpeed() throws Exception {
        side.setHVFanSpeed((short) 2);
        menu("Control", "Fan Speed");
        JMenu fan = (JMenu) find(frame.getJMenuBar(), JMenu.class, "Control").getItem(0);
        until(() -> ((JRadioButtonMenuItem) fan.getItem(2)).isSelected());
        JMenuItem low = fan.getItem(0);
        until(() -> low.isShowing());
        click(low, new Rectangle(low.getSize()), false);
        until(() -> crate.fanSpeed() == 0);
    }

    @Test
    public void aboutShowsTheAboutBox() throws Exception {
        menu("Help", "About ");
        until(() -> dialog("About") != null);
        assertNotNull(find(dialog("About").getContentPane(), JLabel.class, null));
        answer("About", "OK");
    }

    /**
     * The container listener flags any component added off the event thread. Unplugging slot 2
     * leaves 4 rows, plugging it back gives 10 again, and unplugging both swaps the table for a
     * label. The finally block replugs both slots so later tests see both boards even after a
     * failure.
     */
    @Test
    public void rebuildsTableOnLiveInsertion() throws Exception {
        final boolean[] offEventThread = new boolean[1];
        frame.getContentPane().addContainerListener(new ContainerAdapter() {
            @Override
            public void componentAdded(ContainerEvent e) {
                offEventThread[0] |= !SwingUtilities.isEventDispatchThread();
            }
        });
        try {
            crate.unplug(2);
            until(() -> table() != null && table().getRowCount() == 4);
            crate.plug(2);
            until(() -> table() != null && table().getRowCount() == 10 && "CH5".equals(cell(9, "Name")));
            crate.unplug(0);
            crate.unplug(2);
            until(() -> find(frame.getContentPane(), JLabel.class, "No channels present!") != null);
        } finally {
            crate.plug(0);
            crate.plug(2);
        }
        until(() -> table() != null && table().getRowCount() == 10);
        assertFalse("table rebuilt off the event thread", offEventThread[0]);
    }

    /**
     * Columns run Name, I0Set, V0Set, IMon, VMon, Pw, Status, RUp. A click on the read-only IMon
     * lands on Pw. Left from Pw skips VMon and IMon to reach V0Set, and Right skips Status to
     * reach RUp.
     */
    @Test
    public void arrowsAndClicksSkipReadOnlyColumns() throws Exception {
        clickCell(0, "IMon", false);
        until(() -> table().getSelectedColumn() == col("Pw"));
        key(KeyEvent.VK_LEFT, false);
        assertEquals(col("V0Set"), table().getSelectedColumn());
        key(KeyEvent.VK_RIGHT, false);
        assertEquals(col("Pw"), table().getSelectedColumn());
        key(KeyEvent.VK_RIGHT, false);
        assertEquals(col("RUp"), table().getSelectedColumn());
    }
}
