/*
 * Shows every channel of a power supply system as a Swing table and lets the user set channel
 * parameters from it. connect2system connects, then RecreateTable builds one row per board channel
 * and one column per parameter name, and a SentinelThread starts polling. Each poll reads the
 * visible rows, padded by up to two, board by board into updatedTable and hands them to
 * doUpdateTable on the event thread through invokeAndWait. Scrolling rewrites From and To and
 * notifies SleepingMutex so the poller wakes early; a live insertion makes the poller rebuild the
 * table on the event thread and then wait on the LivIns semaphore. Key, mouse and focus handlers
 * steer the selection past read-only columns and send edits, on/off toggles or one value for a
 * multi-row selection to the device.
 */
package it.caen.hv;

import com.jtattoo.plaf.aero.AeroLookAndFeel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractListModel;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * The frame holds all shared state in the fields near the end. From and To are written on the
 * event thread and read by the polling thread. The poller's results (updatedFrom, updatedTable)
 * are read on the event thread only inside invokeAndWait, while the poller is blocked.
 */
public class ChannelsController extends	javax.swing.JFrame {

    /**
     * Connection defaults. setArgs replaces all three only when it receives exactly three
     * arguments, and only before connect2system uses them.
     */
    private String ip = "10.0.7.55";
    private String username = "admin";
    private String password = "admin";

    /**
     * Creates new form ChannelsController
     */
    public ChannelsController() {
        // initComponents builds only the menus and the bottom status strip. The table and its
        // scroll pane are added later by RecreateTable, once a connection exists.
        initComponents();
    }

    /**
     * Runs on the event thread just before connect2system, so the new values are in place when the
     * connection opens. A null array or any other count, for example two arguments, keeps all
     * three defaults; there is no partial override.
     */
    private void setArgs(String[] args) {
        if (args == null) {
            return;
        }
        if (args.length != 3) {
            return;
        }
        ip = args[0];
        username = args[1];
        password = args[2];
    }

    /**
     * Gives a combo box editor its own type. It adds nothing to DefaultCellEditor.
     */
    public class MyComboBoxEditor extends DefaultCellEditor {

        public MyComboBoxEditor(JComboBox cb) {
            super(cb);
        }
    }

    /**
     * A cell editor over a JTextField that keeps a handle to the field, so the Space handlers can
     * write the new on/off label straight into the editor component.
     */
    public class MyLabelEditor extends DefaultCellEditor {

        JTextField text;

        public MyLabelEditor(JTextField jl) {
            super(jl);
            text = jl;
        }

        public JTextField getJT() {
            return text;
        }
    }

    /**
     * One row a channel, one column a parameter name. A cell is editable only where that row's
     * channel has that column's parameter in read/write mode.
     */
    private class myDefaultTableModel extends DefaultTableModel {

        private static final long serialVersionUID = 1L;
        /**
         * Parameter names indexed by model column. isCellEditable receives model indexes, and each
         * name is checked against that row's channel.
         */
        private String[] names;

        public myDefaultTableModel(int rows, int cols, HVChannel[] ch, String[] columns) {
            super(rows, cols);
            names = columns;
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            return isRWItem(names[col], row);
        }
    }

    /**
     * Renders cells on a JLabel in the same way as Swing's default table renderer, with two
     * differences: an unselected cell in a row whose alarm flag is set is painted red, and the
     * text alignment depends on the column header.
     */
    private class myDefaultTableCellRenderer extends JLabel implements TableCellRenderer, Serializable {

        static final long serialVersionUID = 7878911414715528324L;
        protected Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

        public class UIResource extends DefaultTableCellRenderer implements javax.swing.plaf.UIResource {
        }

        public myDefaultTableCellRenderer() {
        }

        /**
         * setForeground and setBackground remember the caller's colors in fields. The rendering
         * method calls the super setters directly, so per-cell selection or alarm colors never
         * overwrite the remembered ones.
         */
        @Override
        public void setForeground(Color c) {
            super.setForeground(c);
            foreground = c;
        }

        Color foreground;
        Color background;

        @Override
        public void setBackground(Color c) {
            super.setBackground(c);
            background = c;
        }

        @Override
        public void updateUI() {
            // Forgetting the remembered colors on a look-and-feel change makes unselected cells
            // fall back to the table's current colors.
            super.updateUI();
            background = null;
            foreground = null;
        }

        /**
         * Reconfigures the one shared label for each cell it paints. For an unselected cell, the
         * background is alarm red first, then a remembered background, then the table's own.
         * Selection colors take precedence over the alarm, so an alarmed row shows red only when
         * it is not selected.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {



            setValue(value);
            setOpaque(true);

            if (table == null) {
                return this;
            }


            if (isSelected) {
                super.setBackground(table.getSelectionBackground());
                super.setForeground(table.getSelectionForeground());
            } else {
                if (alarm[row]) {
                    super.setBackground(Color.RED);
                } else {
                    if (background != null) {
                        super.setBackground(background);
                    } else {
                        super.setBackground(table.getBackground());
                    }
                }

                if (foreground != null) {
                    super.setForeground(foreground);
                } else {
                    super.setForeground(table.getForeground());
                }
            }


            // A focused cell first tries the look and feel's border for a selected focused cell
            // and falls back to the plain focus border when there is none. An unfocused cell gets
            // the empty one-pixel border.
            Border b = null;
            if (hasFocus) {
                if (isSelected) {
                    b = UIManager.getBorder("Table.focusSelectedCellHighlightBorder");
                }
                if (b == null) {
                    b = UIManager.getBorder("Table.focusCellHighlightBorder");
                }
            } else {
                b = noFocusBorder;
            }

            setBorder(b);

            setFont(table.getFont());

            // Opacity is computed here from whether the background equals the table's. isOpaque
            // below returns true regardless, so the background is always filled.
            Color back = getBackground();
            boolean colorMatch = (back != null) && back.equals(table.getBackground());
            setOpaque(colorMatch);


            if (value != null) {
                setText(value.toString());
            }
            // Values are right-aligned by default, the Name column is left-aligned and the Status
            // column is centered. The header is looked up in mainTable's column model by the view
            // column index.
            setHorizontalAlignment(SwingConstants.RIGHT);
            if (mainTable.getColumnModel().getColumn(column).getHeaderValue().equals("Name")) {
                setHorizontalAlignment(SwingConstants.LEFT);
            }
            if (mainTable.getColumnModel().getColumn(column).getHeaderValue().equals("Status")) {
                setHorizontalAlignment(SwingConstants.CENTER);
            }
            // The cast expects String cell values, which is what doUpdateTable stores. A null
            // value, such as a cell the poller has not filled yet, clears the tooltip.
            setToolTipText((String) value);



            return this;
        }

        /**
         * Always reports itself opaque, so the background set above is painted whatever setOpaque
         * received.
         */
        @Override
        public boolean isOpaque() {
            return true;
        }

        /**
         * Layout, repaint and property-change calls are no-ops because the label serves only as a
         * stamp to paint table cells. It is never a live child in the component hierarchy, so
         * these calls would be wasted work for every cell rendered.
         */
        @Override
        public void validate() {
        }

        @Override
        public void revalidate() {
        }

        @Override
        public void repaint(long tm, int x, int y, int width, int height) {
        }

        @Override
        public void repaint(Rectangle r) {
        }

        @Override
        protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        }

        public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
        }

        /**
         * A null value, such as a cell not yet filled by the poller, shows " -- ". The later
         * setText in the rendering method only runs for non-null values, so this text stays.
         */
        protected void setValue(Object value) {
            if (value != null) {
                setText(value.toString());
            } else {
                setText(" -- ");
            }
        }
    }

    /**
     * Returns true only when the row's first cell, spacing included, lies entirely inside the
     * viewport. The cell rectangle is shifted by the vertical scroll position into viewport
     * coordinates and then tested with contains, so a half-visible row counts as hidden. A table
     * outside a viewport has no visible rows.
     */
    private boolean isCellVisible(JTable table, int rowIndex) {
        if (!(table.getParent() instanceof JViewport)) {
            return false;
        }

        JViewport viewport = (JViewport) table.getParent();
        Rectangle rect = table.getCellRect(rowIndex, 0, true);

        Point pt = viewport.getViewPosition();
        rect.setLocation(rect.x, rect.y - pt.y);

        return new Rectangle(viewport.getExtentSize()).contains(rect);
    }

    /**
     * Returns the first and last fully visible rows, packed into a Dimension as width and height.
     * The scan stops at the first hidden row after a visible run. Example with 40 rows: if rows 10
     * to 29 are visible, row 30 ends the scan and the result is (10, 29). If no row is visible,
     * the result is (0, 0).
     */
    private Dimension getVisibleRows(JTable table) {
        int first = 0;
        int last = 0;
        boolean found = false;
        boolean visible = false;
        for (int i = 0; i < table.getRowCount(); i++) {
            visible = isCellVisible(table, i);
            if (visible) {
                if (!found) {
                    first = i;
                    found = true;
                }
            } else {
                if (found) {
                    last = i - 1;
                    break;
                }
            }
        }
        // last is still 0 here with visible true only when no hidden row followed the run. The run
        // then reaches the end of the table, for example rows 10 to 39 give (10, 39).
        if (visible && found && last == 0) {
            last = table.getRowCount() - 1;
        }
        return new Dimension(first, last);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        FanSpeedGroup = new javax.swing.ButtonGroup();
        jLabel1 = new javax.swing.JLabel();
        mainMenu = new javax.swing.JMenuBar();
        menuFile = new javax.swing.JMenu();
        jMenu1 = new javax.swing.JMenu();
        jRadioButtonMenuItem1 = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItem2 = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItem3 = new javax.swing.JRadioButtonMenuItem();
        jSeparator2 = new javax.swing.JPopupMenu.Separator();
        ClearAlarmItem = new javax.swing.JMenuItem();
        jMenuItem2 = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JPopupMenu.Separator();
        exitItem = new javax.swing.JMenuItem();
        menuHelp = new javax.swing.JMenu();
        jMenuItem1 = new javax.swing.JMenuItem();

        // The window listener below runs the same shutdown as the Exit item. That path ends the
        // process itself after disconnecting.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("CAEN Universal Power Supply System Controller");
        setMinimumSize(new java.awt.Dimension(800, 600));
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {

            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jLabel1.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        jLabel1.setOpaque(true);
        // A zero preferred width with a height of 20 makes the label a fixed-height strip.
        // BorderLayout stretches it across the bottom of the frame.
        jLabel1.setPreferredSize(new java.awt.Dimension(0, 20));
        getContentPane().add(jLabel1, java.awt.BorderLayout.PAGE_END);

        menuFile.setText("Control");

        jMenu1.setText("Fan Speed");
        // Opening the Fan Speed menu first reads the current speed from the device, so the radio
        // buttons show the device's state and not just the last click.
        jMenu1.addMenuListener(new javax.swing.event.MenuListener() {
            @Override
            public void menuCanceled(javax.swing.event.MenuEvent evt) {
            }

            @Override
            public void menuDeselected(javax.swing.event.MenuEvent evt) {
            }

            @Override
            public void menuSelected(javax.swing.event.MenuEvent evt) {
                jMenu1MenuSelected(evt);
            }
        });

        // Low, Medium and High share one button group, so at most one is selected. Their handlers
        // send speed codes 0, 1 and 2. Medium appears selected until the menu is first opened and
        // the device is read.
        FanSpeedGroup.add(jRadioButtonMenuItem1);
        jRadioButtonMenuItem1.setText("Low");
        jRadioButtonMenuItem1.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItem1ActionPerformed(evt);
            }
        });
        jMenu1.add(jRadioButtonMenuItem1);

        FanSpeedGroup.add(jRadioButtonMenuItem2);
        jRadioButtonMenuItem2.setSelected(true);
        jRadioButtonMenuItem2.setText("Medium");
        jRadioButtonMenuItem2.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItem2ActionPerformed(evt);
            }
        });
        jMenu1.add(jRadioButtonMenuItem2);

        FanSpeedGroup.add(jRadioButtonMenuItem3);
        jRadioButtonMenuItem3.setText("High");
        jRadioButtonMenuItem3.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItem3ActionPerformed(evt);
            }
        });
        jMenu1.add(jRadioButtonMenuItem3);

        menuFile.add(jMenu1);
        menuFile.add(jSeparator2);

        ClearAlarmItem.setText("Clear Alarm");
        ClearAlarmItem.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ClearAlarmItemActionPerformed(evt);
            }
        });
        menuFile.add(ClearAlarmItem);

        jMenuItem2.setText("Kill");
        jMenuItem2.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem2ActionPerformed(evt);
            }
        });
        menuFile.add(jMenuItem2);
        menuFile.add(jSeparator1);

        exitItem.setText("Exit");
        exitItem.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exitItemActionPerformed(evt);
            }
        });
        menuFile.add(exitItem);

        mainMenu.add(menuFile);

        menuHelp.setText("Help");

        jMenuItem1.setText("About ");
        jMenuItem1.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem1ActionPerformed(evt);
            }
        });
        menuHelp.add(jMenuItem1);

        mainMenu.add(menuHelp);

        setJMenuBar(mainMenu);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Orders the parameter names for the columns. The ten known names come first in a fixed order,
     * then any other names in the list's own order. Example: [VMon, Foo, Name, Pw] gives [Name,
     * VMon, Pw, Foo]. The list passed in loses the known names it held, and headerItems is
     * replaced with a copy of the result, so the poller's column order starts equal to the
     * table's.
     */
    private String[] SortHeaders(List<String> l) {
        int index = 0;
        String[] names = new String[l.size()];
        // One fixed slot per known name. Empty slots are skipped when compacting, so an absent
        // name leaves no gap.
        String[] tnames = new String[10];
        // remove drops only the first occurrence. A known name listed twice keeps its second copy
        // among the other names, so the output length still equals the input size.
        if (l.contains("Name")) {
            l.remove("Name");
            tnames[0] = "Name";
        }
        if (l.contains("I0Set")) {
            l.remove("I0Set");
            tnames[1] = "I0Set";
        }
        if (l.contains("V0Set")) {
            l.remove("V0Set");
            tnames[2] = "V0Set";
        }
        if (l.contains("IMon")) {
            l.remove("IMon");
            tnames[3] = "IMon";
        }
        if (l.contains("VMon")) {
            l.remove("VMon");
            tnames[4] = "VMon";
        }
        if (l.contains("Pw")) {
            l.remove("Pw");
            tnames[5] = "Pw";
        }
        if (l.contains("Status")) {
            l.remove("Status");
            tnames[6] = "Status";
        }
        if (l.contains("RUp")) {
            l.remove("RUp");
            tnames[7] = "RUp";
        }
        if (l.contains("RDWn")) {
            l.remove("RDWn");
            tnames[8] = "RDWn";
        }
        if (l.contains("Trip")) {
            l.remove("Trip");
            tnames[9] = "Trip";
        }
        for (int i = 0; i < 10; i++) {
            if (tnames[i] != null) {
                names[index] = tnames[i];
                index++;
            }
        }
        // The remaining names start right after the known ones; index now equals the number of
        // known names found.
        for (int i = 0; i < l.size(); i++) {
            names[index + i] = l.get(i);
        }
        headerItems = new ArrayList<String>();
        for (int i = 0; i < names.length; i++) {
            headerItems.add(names[i]);
        }
        return names;
    }

    /**
     * Snapshot of one parameter: its channel number, access mode and type. Labels holds the on
     * label at index 0 and the off label at index 1, and both are filled only for on/off
     * parameters.
     */
    private class myTypeP {

        public myTypeP(int c, int m, int t, String on, String off) {
            type = t;
            mode = m;
            ch = c;
            Labels[0] = on;
            Labels[1] = off;
        }
        public int type;
        public int mode;
        public int ch;
        public String[] Labels = new String[2];
    }

    /**
     * Only RDWR mode counts as read/write. A missing parameter or a device error counts as not
     * read/write.
     */
    private boolean isRWItem(String name, int ch) {
        HVParameter par = null;
        try {
            par = channels[ch].getHVParameter(name);
            if (par == null) {
                return false;
            }
            if (par.getMode() != HVParameter.RDWR) {
                return false;
            } else {
                return true;
            }
        } catch (HVException ex) {
            return false;
        }
    }

    /**
     * With ch == -1, the first channel that has the parameter is used. Reaching channels.length
     * means none was found. On/off labels are filled only for ONOFF.
     */
    private myTypeP findType(String name, int ch) {
        HVParameter par = null;
        int i;
        if (ch == -1) {
            for (i = 0; i < channels.length; i++) {
                try {
                    par = channels[i].getHVParameter(name);
                    if (par != null) {
                        break;
                    }
                } catch (HVException ex) {
                    break;
                }

            }
        } else {
            try {
                par = channels[ch].getHVParameter(name);
                if (par == null) {
                    return null;
                }
            } catch (HVException ex) {
                return null;
            }
            i = ch;
        }
        if (i != channels.length) {
            try {
                if (par.getType() == HVParameter.ONOFF) {
                    // The channel number comes from the parameter's own channel, not from the row
                    // index passed in.
                    return new myTypeP(par.getChannel().getNumber(), par.getMode(), par.getType(), par.getOnLabel(), par.getOffLabel());
                }
                return new myTypeP(par.getChannel().getNumber(), par.getMode(), par.getType(), "", "");
            } catch (HVException ex) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Delegates every call to the header's default renderer as it was at construction. A later
     * change of that default renderer is not followed.
     */
    class HeaderRenderer implements TableCellRenderer {

        TableCellRenderer renderer;

        public HeaderRenderer(JTable table) {
            renderer = table.getTableHeader().getDefaultRenderer();
        }

        @Override
        public Component getTableCellRendererComponent(
                JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int col) {
            return renderer.getTableCellRendererComponent(
                    table, value, isSelected, hasFocus, row, col);
        }
    }

    /**
     * Sets the row's alarm flag from a formatted Status value. Only these four exact
     * nine-character strings, padding included, count as normal. Anything else, even the same word
     * with other padding, raises the alarm, and the cell renderer then paints the row red.
     */
    private void CheckAlert(String value, int row) {
        if (!value.equals("   Up    ") && !value.equals("  Down   ") && !value.equals(" Unplugg ") && !value.equals("         ")) {
            alarm[row] = true;
        } else {
            alarm[row] = false;
        }
    }

    /**
     * Rebuilds the whole table from the boards the system reports now. Channels are flattened in
     * board order and then channel order, so table row r is channels[r]; calculateBoards relies on
     * the same order. Returns false when no boards are reported and true after a rebuild. A device
     * error shows a dialog and ends the process.
     */
    private boolean RecreateTable() /*Cancella tutto e rigenera i boards*/ {
        int t = 0;
        int z = 0;

        try {
            boards = system.getBoards();
            if (boards == null) {
                // With no boards, a permit is released only when none are available, so repeated
                // empty rebuilds leave at most one permit.
                if (LivIns.availablePermits() == 0) {
                    LivIns.release();
                }
                return false;
            }
            // SortHeaders removes the known names from this list and also resets headerItems,
            // which the poller reads.
            List<String> columnsL = system.getParametersNameList();
            String[] columns = SortHeaders(columnsL);

            if (boards != null) {
                for (int i = 0; i < boards.length; i++) {
                    t += boards[i].getNumberOfChannels();
                }
                // headers, channels and alarm all have one entry per channel, t in total. Alarms
                // start cleared after every rebuild.
                String[] headers = new String[t];
                channels = new HVChannel[t];
                alarm = new boolean[t];
                for (int i = 0; i < t; i++) {
                    alarm[i] = false;
                }

                z = 0;
                for (int i = 0; i < boards.length; i++) {
                    for (int j = 0; j < boards[i].getNumberOfChannels(); j++) {
                        // The row label is the slot and the channel number, zero-padded: slot 3,
                        // channel 7 gives 03.007.
                        headers[z] = String.format("%02d.%03d", boards[i].getSlot(), j);
                        channels[z] = boards[i].getChannel(j);
                        z++;
                    }
                }
                lm = new MyListMode(headers);
                dm = new myDefaultTableModel(lm.getSize(), columns.length, channels, columns);
                // The old scroll pane is taken out before the new table is built, so the content
                // pane never shows two tables.
                if (mainScrollPanel != null) {
                    getContentPane().remove(mainScrollPanel);
                }
                mainTable = new javax.swing.JTable(dm);
                // Keeps headerItems in the same order as the view columns, because the poller and
                // doUpdateTable pair headerItems entry c with view column c.
                mainTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {

                    @Override
                    public void columnAdded(TableColumnModelEvent e) {
                    }

                    @Override
                    public void columnRemoved(TableColumnModelEvent e) {
                    }

                    @Override
                    public void columnMoved(TableColumnModelEvent e) {
                        // The moved name is taken out at the source index and put back at the
                        // target index. Example: [A, B, C, D] moved from 1 to 3 gives [A, C, D,
                        // B], and moved from 3 to 1 gives [A, D, B, C]. Equal indices leave the
                        // list unchanged.
                        List<String> c = new ArrayList<String>();
                        int i;
                        if (e.getFromIndex() < e.getToIndex()) {
                            for (i = 0; i < e.getToIndex() + 1; i++) {
                                if (i != e.getFromIndex()) {
                                    c.add(headerItems.get(i));
                                }
                            }
                            c.add(headerItems.get(e.getFromIndex()));
                            for (i = e.getToIndex() + 1; i < headerItems.size(); i++) {
                                c.add(headerItems.get(i));
                            }
                            headerItems = c;
                        }
                        if (e.getFromIndex() > e.getToIndex()) {
                            for (i = 0; i < e.getToIndex(); i++) {
                                c.add(headerItems.get(i));
                            }
                            c.add(headerItems.get(e.getFromIndex()));
                            for (i = e.getToIndex(); i < headerItems.size(); i++) {
                                if (i != e.getFromIndex()) {
                                    c.add(headerItems.get(i));
                                }
                            }
                            headerItems = c;
                        }

                    }

                    @Override
                    public void columnMarginChanged(ChangeEvent e) {
                    }

                    @Override
                    public void columnSelectionChanged(ListSelectionEvent e) {
                    }
                });
                // With auto-resize off, columns keep their widths and the table scrolls
                // horizontally. Header reordering is disabled, so the columns keep the SortHeaders
                // order.
                mainTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
                mainTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_INTERVAL_SELECTION);
                mainTable.getTableHeader().setReorderingAllowed(false);

                // keyReleased reuses the mouse-release logic to narrow a selection that spans
                // columns. That method never reads its argument, so null is passed.
                mainTable.addKeyListener(new KeyAdapter() {

                    @Override
                    public void keyTyped(KeyEvent evt) {
                        mainTableKeyTyped(evt);
                    }

                    @Override
                    public void keyReleased(KeyEvent evt) {
                        mainTableMouseReleased(null);
                    }

                    @Override
                    public void keyPressed(KeyEvent evt) {
                        mainTableKeyPressed(evt);
                    }
                });

                // Press and release are separate listeners. A press on a read-only column moves
                // the selection to a writable one, and the release then narrows the selection.
                mainTable.addMouseListener(new java.awt.event.MouseAdapter() {

                    @Override
                    public void mousePressed(java.awt.event.MouseEvent evt) {
                        mainTableMousePressed(evt);
                    }
                });
                mainTable.addMouseListener(new java.awt.event.MouseAdapter() {

                    @Override
                    public void mouseReleased(java.awt.event.MouseEvent evt) {
                        mainTableMouseReleased(evt);
                    }
                });

                // Each column gets its own renderer and its own text-field editor. The editor's
                // focus and key listeners send toggles and typed values to the device, so device
                // writes go through those listeners and not through the model.
                for (int i = 0; i < columns.length; i++) {
                    mainTable.getColumnModel().getColumn(i).setHeaderValue(columns[i]);

                    TableColumn col = mainTable.getColumnModel().getColumn(i);

                    col.setCellRenderer(new myDefaultTableCellRenderer());
                    JTextField label = new JTextField();
                    label.setBorder(null);
                    label.addFocusListener(new FocusAdapter() {

                        @Override
                        public void focusGained(FocusEvent evt) {
                            textCellFocusGained(evt);
                        }
                    });
                    label.addKeyListener(new KeyAdapter() {

                        @Override
                        public void keyPressed(KeyEvent evt) {
                            textCellKeyPressed(evt);
                        }
                    });
                    col.setCellEditor(new MyLabelEditor(label));


                }
                // Cell selection lets the user pick one cell, or one column over several rows. The
                // mouse-release handler then narrows anything wider.
                mainTable.setCellSelectionEnabled(true);
                mainScrollPanel = new javax.swing.JScrollPane(mainTable);
                // Model for the row-header table: one read-only String column. Its row count is
                // read from mainTable, so the two tables stay the same height.
                model = new DefaultTableModel() {

                    private static final long serialVersionUID = 1L;

                    @Override
                    public int getColumnCount() {
                        return 1;
                    }

                    @Override
                    public boolean isCellEditable(int row, int col) {
                        return false;
                    }

                    @Override
                    public int getRowCount() {
                        return mainTable.getRowCount();
                    }

                    @Override
                    public Class<?> getColumnClass(int colNum) {
                        switch (colNum) {
                            case 0:
                                return String.class;
                            default:
                                return super.getColumnClass(colNum);
                        }

                    }
                };
                JTable headerTable = new JTable(model);


                // The row header repeats the slot.channel labels in the same flattened order as
                // the rows of mainTable.
                z = 0;
                for (int i = 0; i < boards.length; i++) {
                    for (int j = 0; j < boards[i].getNumberOfChannels(); j++) {
                        headerTable.setValueAt(String.format("%02d.%03d", boards[i].getSlot(), j), z, 0);
                        z++;
                    }
                }
                headerTable.setShowGrid(false);

                headerTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
                headerTable.setPreferredScrollableViewportSize(new Dimension(50, 0));
                headerTable.getColumnModel().getColumn(0).setPreferredWidth(50);
                // Row labels are drawn with mainTable's header renderer, so they look like column
                // headers. The row and column indexes passed to it lie outside the table.
                headerTable.getColumnModel().getColumn(0).setCellRenderer(new TableCellRenderer() {

                    @Override
                    public Component getTableCellRendererComponent(JTable x, Object value,
                            boolean isSelected, boolean hasFocus, int row, int column) {
                        Component component = mainTable.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(
                                mainTable, value, false, false, -1, -2);
                        ((JLabel) component).setHorizontalAlignment(JLabel.CENTER);
                        return component;
                    }
                });


                mainScrollPanel.setRowHeaderView(headerTable);
                getContentPane().add(mainScrollPanel, java.awt.BorderLayout.CENTER);
                // The frame is shown before the first visible-row computation, because
                // getVisibleRows measures rows against the viewport's current size.
                setVisible(true);
                // Only a finished TRACK adjustment refreshes the poll window; events that are
                // still adjusting are ignored. After From and To change, the poller is notified so
                // it reads the new rows without waiting out its 250 ms pause.
                mainScrollPanel.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {

                    @Override
                    public void adjustmentValueChanged(AdjustmentEvent e) {
                        if (e.getValueIsAdjusting()) {
                            return;
                        }
                        if (e.getAdjustmentType() == AdjustmentEvent.TRACK) {
                            // Pads the fully visible rows by up to two on each side, limited by
                            // the table's ends. Example with 40 rows: visible rows 5 to 20 give
                            // From 3 and To 22. Visible rows 1 to 38 give From 0 and To 39.
                            Dimension dim = getVisibleRows(mainTable);
                            From = dim.width;
                            if (dim.width - 1 == 0) {
                                From = dim.width - 1;
                            } else if (dim.width - 2 > -1) {
                                From = dim.width - 2;
                            }
                            To = dim.height;
                            if (dim.height + 2 < mainTable.getRowCount()) {
                                To = dim.height + 2;
                            } else if (dim.height + 1 < mainTable.getRowCount()) {
                                To = dim.height + 1;
                            }

                            synchronized (SleepingMutex) {
                                SleepingMutex.notify();
                            }
                        }


                    }
                });
                // Same window as in the scroll listener, computed once here so that the first poll
                // covers what is already on screen.
                Dimension dim = getVisibleRows(mainTable);
                From = dim.width;
                if (dim.width - 1 == 0) {
                    From = dim.width - 1;
                } else if (dim.width - 2 > -1) {
                    From = dim.width - 2;
                }
                To = dim.height;
                if (dim.height + 2 < mainTable.getRowCount()) {
                    To = dim.height + 2;
                } else if (dim.height + 1 < mainTable.getRowCount()) {
                    To = dim.height + 1;
                }

            }


        } catch (HVException ex) {
            JOptionPane.showMessageDialog(this, "The application raised an error\n Please contact Acme (support@acme.example and reporting the following error code\n ErroCode 21:", "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
        // Releases one permit; the poller's tryAcquire after a live insertion depends on it. The
        // semaphore starts at -1, so the release from the first successful rebuild at connect time
        // only brings it to 0.
        LivIns.release();
        return true;


    }

    /**
     * Handles Space, Enter and the left and right arrows on the table. A multi-row selection sends
     * one value to every selected channel through calculateBoards and setMultipleChannels, while a
     * single row acts on its own channel. The arrow keys skip columns the row's channel can only
     * read.
     */
    private void mainTableKeyPressed(KeyEvent evt) {//GEN-FIRST:event_mainTableKeyPressed
        int e = evt.getKeyCode();
        int c;
        switch (e) {
            case KeyEvent.VK_SPACE:
                // The range runs from the first selected row to the highest selected index. The
                // mouse-release handler keeps multi-row selections only inside one column.
                int rowIndexStart = mainTable.getSelectedRow();
                int rowIndexEnd = mainTable.getSelectionModel().getMaxSelectionIndex();
                // With several rows selected, one value is sent to all of them through
                // calculateBoards. For ONOFF parameters, the new state is the opposite
                // of the first selected cell: "0" if it shows the on label, otherwise "1".
                if (rowIndexStart != rowIndexEnd) {

                    MyLabelEditor ml = (MyLabelEditor) this.mainTable.getCellEditor(mainTable.getSelectedRow(), mainTable.getSelectedColumn());
                    JTextField jt = ml.getJT();

                    try {
                        String nam = (String) mainTable.getColumnModel().getColumn(mainTable.getSelectedColumn()).getHeaderValue();
                        // The parameter and its type come from the first selected row's channel
                        // and are applied to the whole range.
                        HVParameter par = channels[mainTable.getSelectedRow()].getHVParameter(nam);
                        if (par == null) {
                            return;
                        }
                        if (par.getType() == HVParameter.ONOFF) {
                            short[][] _board2query = Sentinel.calculateBoards(rowIndexStart, rowIndexEnd);
                            String v;

                            if (par.getOnLabel().equals(this.mainTable.getModel().getValueAt(mainTable.getSelectedRow(), mainTable.getSelectedColumn()))) {
                                v = "0";
                            } else {
                                v = "1";
                            }
                            setMultipleChannels(_board2query, nam, v);
                        } else {
                            // A cancelled dialog returns null, and the break then leaves without
                            // sending anything. Text that does not parse as a float is dropped
                            // inside setMultipleChannels.
                            String res = JOptionPane.showInputDialog(this, nam, "Multiple channel settings", JOptionPane.QUESTION_MESSAGE);
                            if (res == null) {
                                break;
                            }
                            short[][] _board2query = Sentinel.calculateBoards(rowIndexStart, rowIndexEnd);
                            setMultipleChannels(_board2query, nam, res);
                        }
                    } catch (HVException ex) {
                        JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                } else {
                    try {
                        // On a single row, a parameter missing from the channel is looked up on
                        // its board. Only ONOFF parameters toggle on Space.
                        HVParameter par = channels[mainTable.getSelectedRow()].getHVParameter((String) mainTable.getColumnModel().getColumn(mainTable.getSelectedColumn()).getHeaderValue());
                        if (par == null) {
                            par = channels[mainTable.getSelectedRow()].getBoard().getHVParameter((String) mainTable.getColumnModel().getColumn(mainTable.getSelectedColumn()).getHeaderValue());
                            if (par == null) {
                                return;
                            }
                        }
                        if (par.getType() == HVParameter.ONOFF) {
                            MyLabelEditor ml = (MyLabelEditor) this.mainTable.getCellEditor(mainTable.getSelectedRow(), mainTable.getSelectedColumn());
                            JTextField jt = ml.getJT();

                            if (par.getOnLabel().equals(this.mainTable.getModel().getValueAt(mainTable.getSelectedRow(), mainTable.getSelectedColumn()))) {
                                par.setValue(0);
                                jt.setText(par.getOffLabel());
                                mainTable.changeSelection(mainTable.getSelectedRow(), mainTable.getSelectedColumn(), true, false);

                            } else {
                                par.setValue(1);
                                jt.setText(par.getOnLabel());
                                mainTable.changeSelection(mainTable.getSelectedRow(), mainTable.getSelectedColumn(), true, false);
                            }
                        }
                    } catch (HVException ex) {
                        JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    } catch (ClassCastException e1) {
                        return;
                    }
                } break;
            // Enter on several rows behaves like Space. On one row it opens the cell editor and
            // moves focus into it.
            case KeyEvent.VK_ENTER:
                int rowIndexStart1 = mainTable.getSelectedRow();
                int rowIndexEnd1 = mainTable.getSelectionModel().getMaxSelectionIndex();
                if (rowIndexStart1 != rowIndexEnd1) {

                    MyLabelEditor ml = (MyLabelEditor) this.mainTable.getCellEditor(mainTable.getSelectedRow(), mainTable.getSelectedColumn());
                    JTextField jt = ml.getJT();

                    try {
                        String nam = (String) mainTable.getColumnModel().getColumn(mainTable.getSelectedColumn()).getHeaderValue();
                        HVParameter par = channels[mainTable.getSelectedRow()].getHVParameter(nam);
                        if (par == null) {
                            return;
                        }
                        if (par.getType() == HVParameter.ONOFF) {
                            short[][] _board2query = Sentinel.calculateBoards(rowIndexStart1, rowIndexEnd1);
                            String v;

                            if (par.getOnLabel().equals(this.mainTable.getModel().getValueAt(mainTable.getSelectedRow(), mainTable.getSelectedColumn()))) {
                                v = "0";
                            } else {
                                v = "1";
                            }
                            setMultipleChannels(_board2query, nam, v);
                        } else {
                            String res = JOptionPane.showInputDialog(this, nam, "Multiple channel settings", JOptionPane.QUESTION_MESSAGE);
                            if (res == null) {
                                break;
                            }
                            short[][] _board2query = Sentinel.calculateBoards(rowIndexStart1, rowIndexEnd1);
                            setMultipleChannels(_board2query, nam, res);
                        }
                    } catch (HVException ex) {
                        JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                } else {
                    int r = mainTable.getSelectedRow();
                    c = mainTable.getSelectedColumn();
                    // editCellAt refuses a cell that is not editable, so no editor component
                    // exists. The null dereference that follows is caught, and the unconsumed key
                    // is left to the table's own Enter action. For an editable cell the key is
                    // consumed, so the table does not also move down.
                    mainTable.editCellAt(r, c);
                    try {
                        mainTable.getEditorComponent().requestFocus();
                        mainTable.getEditorComponent().requestFocusInWindow();
                        evt.consume();
                    } catch (NullPointerException er) {
                        return;
                    }
                }
                break;

            // c is the column one step left or right of the current one. A target off either edge
            // of the table leaves the key to the table.
            case KeyEvent.VK_LEFT:
            case KeyEvent.VK_RIGHT:
                if (e == KeyEvent.VK_RIGHT) {
                    c = mainTable.getSelectedColumn() + 1;
                } else {
                    c = mainTable.getSelectedColumn() - 1;
                }
                if (c >= mainTable.getColumnCount() || c < 0) {
                    return;
                }
                // findType checks the target column's parameter on the current row's channel. null
                // means that channel has no such parameter.
                myTypeP mt = findType((String) mainTable.getColumnModel().getColumn(c).getHeaderValue(), mainTable.getSelectedRow());
                if (mt != null) {
                    // Moving onto a read-only (RDONLY) column skips ahead to the next read/write
                    // column. The event is not consumed, so the table's own arrow action still
                    // moves one more column. That is why i - 1 or i + 1 is selected here: the
                    // final cell is column i.
                    if (mt.mode == HVParameter.RDONLY) {
                        if (e == KeyEvent.VK_RIGHT) {
                            int i;
                            for (i = c + 1; i < mainTable.getColumnCount(); i++) {
                                if (isRWItem((String) mainTable.getColumnModel().getColumn(i).getHeaderValue(), mainTable.getSelectedRow())) {
                                    break;
                                }
                            }
                            // With nothing writable to the right, the selection steps back one
                            // column. The table's own move then lands on the current column again,
                            // so the cursor does not move.
                            if (i == mainTable.getColumnCount()) {
                                mainTable.changeSelection(mainTable.getSelectedRow(), mainTable.getSelectedColumn() - 1, false, false);
                            } else {
                                mainTable.changeSelection(mainTable.getSelectedRow(), i - 1, false, false);
                            }
                        } else {
                            int i;
                            for (i = c; i > -1; i--) {
                                if (isRWItem((String) mainTable.getColumnModel().getColumn(i).getHeaderValue(), mainTable.getSelectedRow())) {
                                    break;
                                }
                            }
                            // If no writable column is found, i ends at -1 and column 0 is
                            // selected before the table's own move is applied.
                            mainTable.changeSelection(mainTable.getSelectedRow(), i + 1, false, false);
                        }
                    } /*RO*/
                    break;
                } else /*Cambio di Colonna*/ {
                    // The target column's parameter is missing on this channel. The search moves
                    // to the nearest column in the arrow's direction whose model cell holds a
                    // value, and the event is consumed so the table does not move a second time.
                    // Moving right with no such column keeps the current cell; moving left stops
                    // at column 0 at the latest.
                    if (e == KeyEvent.VK_RIGHT) {
                        int i;
                        for (i = c; i < mainTable.getColumnCount(); i++) {
                            if (this.mainTable.getModel().getValueAt(mainTable.getSelectedRow(), i) != null) {
                                break;
                            }
                        }
                        if (i != mainTable.getColumnCount()) {
                            mainTable.changeSelection(mainTable.getSelectedRow(), i, false, false);
                        } else {
                            mainTable.changeSelection(mainTable.getSelectedRow(), mainTable.getSelectedColumn(), false, false);
                        }

                    }
                    if (e == KeyEvent.VK_LEFT) {
                        int i;
                        for (i = c; i > 0; i--) {
                            if (this.mainTable.getModel().getValueAt(mainTable.getSelectedRow(), i) != null) {
                                break;
                            }
                        }
                        mainTable.changeSelection(mainTable.getSelectedRow(), i, false, false);
                    }
                    evt.consume();
                }
                break;
        }

    }//GEN-LAST:event_mainTableKeyPressed

    /**
     * Typed keys from a source that fails the check below are consumed. Consumed events do not
     * reach the table's key bindings, so typing cannot start an edit and cells are opened with
     * Enter instead. The branch for a text field repeats the Space toggle and the read-only column
     * skipping of mainTableKeyPressed.
     */
    private void mainTableKeyTyped(KeyEvent evt) {//GEN-FIRST:event_mainTableKeyTyped
        int e = evt.getKeyCode();
        int c;
        if (evt.getSource().equals(JTextField.class)) {
            JTextField jt = (JTextField) evt.getSource();
            switch (e) {
                case KeyEvent.VK_SPACE:
                    try {
                        HVParameter par = channels[mainTable.getSelectedRow()].getHVParameter((String) mainTable.getColumnModel().getColumn(mainTable.getSelectedColumn()).getHeaderValue());
                        if (par.getType() == HVParameter.ONOFF) {
                            if (par.getOnLabel().equals(this.mainTable.getModel().getValueAt(mainTable.getSelectedRow(), mainTable.getSelectedColumn()))) {
                                par.setValue(0);
                                jt.setText(par.getOffLabel());
                                mainTable.changeSelection(mainTable.getSelectedRow(), mainTable.getSelectedColumn(), true, false);

                            } else {
                                par.setValue(1);
                                jt.setText(par.getOnLabel());
                                mainTable.changeSelection(mainTable.getSelectedRow(), mainTable.getSelectedColumn(), true, false);
                            }
                        }
                    } catch (HVException ex) {
                        return;
                    }
                    break;
                case KeyEvent.VK_LEFT:
                case KeyEvent.VK_RIGHT:
                    if (e == KeyEvent.VK_RIGHT) {
                        c = mainTable.getSelectedColumn() + 1;
                    } else {
                        c = mainTable.getSelectedColumn() - 1;
                    }
                    if (c >= mainTable.getColumnCount() || c < 0) {
                        return;
                    }
                    myTypeP mt = findType((String) mainTable.getColumnModel().getColumn(c).getHeaderValue(), mainTable.getSelectedRow());
                    if (mt != null) {
                        if (mt.mode == HVParameter.RDONLY) {
                            if (e == KeyEvent.VK_RIGHT) {
                                int i;
                                for (i = c + 1; i < mainTable.getColumnCount(); i++) {
                                    if (isRWItem((String) mainTable.getColumnModel().getColumn(i).getHeaderValue(), mainTable.getSelectedRow())) {
                                        break;
                                    }
                                }

                                mainTable.changeSelection(mainTable.getSelectedRow(), i - 1, false, false);
                            } else {
                                int i;
                                for (i = c - 1; i > -1; i--) {
                                    if (isRWItem((String) mainTable.getColumnModel().getColumn(i).getHeaderValue(), mainTable.getSelectedRow())) {
                                        break;
                                    }
                                }
                                mainTable.changeSelection(mainTable.getSelectedRow(), i + 1, false, false);
                            }
                        } /*RO*/
                    }
                    break;
            }
        } else {
            evt.consume();
        }
    }//GEN-LAST:event_mainTableKeyTyped

    /**
     * Clicking a read-only column moves the selection to the next read/write column to the right.
     * If none exists, the clicked column stays selected.
     */
    private void mainTableMousePressed(MouseEvent e) {//GEN-FIRST:event_mainTableMousePressed
        // Works from the clicked cell, since the selection may not be updated yet when the press
        // arrives.
        int c;
        int row = mainTable.rowAtPoint(e.getPoint());
        c = mainTable.columnAtPoint(e.getPoint());
        if (c >= mainTable.getColumnCount() || c < 0) {
            return;
        }
        myTypeP mt = findType((String) mainTable.getColumnModel().getColumn(c).getHeaderValue(), row);
        if (mt != null) {
            if (mt.mode == HVParameter.RDONLY) {
                int i;
                for (i = c + 1; i < mainTable.getColumnCount(); i++) {
                    if (isRWItem((String) mainTable.getColumnModel().getColumn(i).getHeaderValue(), row)) {
                        break;
                    }
                }
                if (i != mainTable.getColumnCount()) {
                    mainTable.changeSelection(row, i, false, false);
                }
            } /*RO*/
        }
    }//GEN-LAST:event_mainTableMousePressed

    /**
     * Narrows the selection to one cell, at the highest selected row and column, when it spans
     * several columns or starts in column 0. Example: dragging from row 2, column 1 to row 5,
     * column 3 leaves only row 5, column 3 selected. A drag down one column other than 0 is kept,
     * which is how a multi-row range reaches the Space and Enter handlers.
     */
    private void mainTableMouseReleased(MouseEvent evt) {//GEN-FIRST:event_mainTableMouseReleased
        int colIndexStart = mainTable.getSelectedColumn();
        int colIndexEnd = mainTable.getColumnModel().getSelectionModel().getMaxSelectionIndex();
        int rowIndexEnd = mainTable.getSelectionModel().getMaxSelectionIndex();
        if (colIndexStart != colIndexEnd || colIndexStart == 0) {
            mainTable.setColumnSelectionInterval(colIndexEnd, colIndexEnd);
            mainTable.setRowSelectionInterval(rowIndexEnd, rowIndexEnd);
        }
    }//GEN-LAST:event_mainTableMouseReleased

    /**
     * Sends the editor's text to the device when Enter is pressed in a cell editor. The row and
     * column come from the table's selection, not from the editor.
     */
    private void textCellKeyPressed(KeyEvent evt) {//GEN-FIRST:event_textCellKeyPressed
        int e = evt.getKeyCode();
        switch (e) {
            case KeyEvent.VK_ENTER:


                int r = this.mainTable.getSelectedRow();
                int c = this.mainTable.getSelectedColumn();
                try {
                    HVParameter par = channels[r].getHVParameter((String) mainTable.getColumnModel().getColumn(mainTable.getSelectedColumn()).getHeaderValue());
                    if (par == null) {
                        return;
                    }
                    JTextField text = (JTextField) evt.getSource();
                    // A STRING "Name" parameter sets the channel name, cut to 10 characters:
                    // "Detector-Front" becomes "Detector-F". Every other parameter must parse as a
                    // float. Text that does not parse is ignored.
                    if (par.getType() == HVParameter.STRING && par.getName().equals("Name")) {
                        channels[r].setName(text.getText().substring(0, text.getText().length() < 10 ? text.getText().length() : 10));
                        return;
                    } else {
                        // The value sent here reaches the table on a later poll, when
                        // doUpdateTable rewrites that cell while its row is in the poll window.
                        par.setValue(Float.valueOf(text.getText()).floatValue());
                    }

                } catch (HVException ex) {
                    JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                } catch (NumberFormatException e1) {
                    return;
                }
                break;
        }
    }//GEN-LAST:event_textCellKeyPressed

    /**
     * Runs when a cell editor gains focus. For an on/off parameter, gaining focus is the toggle
     * itself: the opposite state is sent, the editor shows the new label, the selection is pinned
     * to the cell and focus returns to the table, so no text is edited. For any other parameter
     * only the text before the first space is kept, for example "12.5 abc" becomes "12.5", so
     * textCellKeyPressed can parse it as a float.
     */
    private void textCellFocusGained(FocusEvent evt) {//GEN-FIRST:event_textCellFocusGained
        JTextField jt = (JTextField) evt.getSource();
        if (jt == null) {
            return;
        }
        jt.setHorizontalAlignment(SwingConstants.RIGHT);
        try {
            // With no selected row there is no channel to act on. The alignment above has already
            // been set.
            if (mainTable.getSelectedRow() < 0) {
                return;
            }
            HVParameter par = channels[mainTable.getSelectedRow()].getHVParameter((String) mainTable.getColumnModel().getColumn(mainTable.getSelectedColumn()).getHeaderValue());
            if (par != null && par.getType() == HVParameter.ONOFF) {
                if (par.getOnLabel().equals(this.mainTable.getModel().getValueAt(mainTable.getSelectedRow(), mainTable.getSelectedColumn()))) {
                    par.setValue(0);
                    jt.setText(par.getOffLabel());
                    mainTable.setColumnSelectionInterval(mainTable.getSelectedColumn(), mainTable.getSelectedColumn());
                    mainTable.setRowSelectionInterval(mainTable.getSelectedRow(), mainTable.getSelectedRow());
                    mainTable.requestFocusInWindow();
                } else {
                    par.setValue(1);
                    jt.setText(par.getOnLabel());
                    mainTable.setColumnSelectionInterval(mainTable.getSelectedColumn(), mainTable.getSelectedColumn());
                    mainTable.setRowSelectionInterval(mainTable.getSelectedRow(), mainTable.getSelectedRow());
                    mainTable.requestFocusInWindow();
                }
                return;
            }
        } catch (HVException ex) {
            return;
        }
        String[] str = jt.getText().split(" ");
        if (str.length > 1) {
            jt.setText(str[0]);
        }
    }//GEN-LAST:event_textCellFocusGained

    /**
     * b is indexed like boards: b[i] lists local channel numbers on board i, or null to skip that
     * board. The value is parsed once, and text that does not parse sends nothing. A device error
     * on one board is shown and the remaining boards are still set. On/off toggles arrive as "0"
     * or "1", which parse to 0.0 and 1.0.
     */
    private void setMultipleChannels(short[][] b, String name, String value) {
        try {

            Float f = Float.valueOf(value);
            for (int i = 0; i < b.length; i++) {
                if (b[i] == null) {
                    continue;
                }
                try {
                    boards[i].setChParams(b[i], name, f);
                } catch (HVException ex) {
                    JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        } catch (NumberFormatException e) {
            return;
        }

    }

    /**
     * Runs on the event thread through the poller's invokeAndWait after the system reports a live
     * insertion. A wait message replaces the table while RecreateTable rebuilds it. On success the
     * message is removed and the new table shows. Otherwise the message changes to "No channels
     * present!" and stays. Any earlier message label is removed first, so the frame shows at most
     * one.
     */
    private void fireLiveInsertion() {
        if (LiveInsertionLabel != null) {
            this.remove(LiveInsertionLabel);
        }



        LiveInsertionLabel = new JLabel();
        LiveInsertionLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 18));
        LiveInsertionLabel.setHorizontalAlignment(SwingConstants.CENTER);
        LiveInsertionLabel.setText("Live Insertion... Please Wait");



        if (mainScrollPanel != null) {
            this.remove(mainScrollPanel);
        }
        getContentPane().add(LiveInsertionLabel, java.awt.BorderLayout.CENTER);
        setVisible(true);
        if (RecreateTable()) {
            getContentPane().remove(LiveInsertionLabel);
            this.repaint();
        } else {
            getContentPane().remove(LiveInsertionLabel);
            LiveInsertionLabel.setText("No channels present!");
            getContentPane().add(LiveInsertionLabel, java.awt.BorderLayout.CENTER);
            setVisible(true);
            this.repaint();
        }

    }

    /**
     * Copies the poller's updatedTable into mainTable on the event thread. Row r of updatedTable
     * is table row updatedFrom + r, and column c pairs with headerItems entry c. Each raw value is
     * formatted by the channel's parameter, or by the board's parameter when the channel lacks it.
     * When neither has it, the raw string is stored as it is. Rows past the end of the table are
     * skipped.
     */
    private void doUpdateTable() {
        for (int c = 0; c < updatedTable[0].length; c++) {
            for (int r = 0; r < updatedTable.length; r++) {
                try {
                    String nome = headerItems.get(c);
                    if (r + updatedFrom < mainTable.getRowCount()) {

                        HVParameter param = channels[r + updatedFrom].getHVParameter(nome);
                        if (param == null) {
                            param = channels[r + updatedFrom].getBoard().getHVParameter(nome);
                            if (param == null) {
                                mainTable.setValueAt(updatedTable[r][c], r + updatedFrom, c);
                            } else {
                                String value = param.FormatValue(updatedTable[r][c]);
                                // A Status value sets or clears the row's alarm flag before the
                                // cell is written. The repaint caused by setValueAt therefore
                                // already uses the new flag.
                                if (nome.equals("Status")) {
                                    CheckAlert(value, r + updatedFrom);
                                }
                                mainTable.setValueAt(value, r + updatedFrom, c);
                            }
                        } else {
                            String value = param.FormatValue(updatedTable[r][c]);
                            if (nome.equals("Status")) {
                                CheckAlert(value, r + updatedFrom);
                            }
                            mainTable.setValueAt(value, r + updatedFrom, c);
                        }
                    }
                } catch (HVException ex) {
                    // A device error while formatting shows a dialog and ends the process.
                    JOptionPane.showMessageDialog(this, "The application raised an error\n Please contact Acme (support@acme.example and reporting the following error code\n ErroCode 22:", "Error", JOptionPane.ERROR_MESSAGE);
                    System.exit(1);
                }
            }
        }
    }

    /**
     * Background poller. Each cycle it handles a pending live insertion, copies the From and To
     * window and reads every column for those rows board by board. It then hands the result to
     * doUpdateTable on the event thread and waits up to 250 ms, or until notified. Stoppa sets a
     * flag checked at the top of each cycle.
     */
    class SentinelThread implements Runnable {

        private boolean stop = false;
        private ChannelsController father;

        /**
         * Also stores the system object in the outer frame's field, so the frame and the poller
         * work through the same connection.
         */
        public SentinelThread(ChannelsController padre, SY4527 obj) {
            system = obj;
            father = padre;
        }
        /**
         * Boards as last returned by the frame. Both the poller and the key handlers call
         * calculateBoards, and each call replaces this field. run indexes it with the board
         * positions of board2query.
         */
        private HVBoard[] lboards;
        private short[][] board2query;

        /**
         * Maps an inclusive range of table rows to per-board arrays of local channel indexes,
         * following RecreateTable's flattened order. Boards before the range and boards after it
         * stay null. Example with three 12-channel boards and rows 10 to 15: board 0 gets {10,
         * 11}, board 1 gets {0, 1, 2, 3} and board 2 stays null. to must not pass the last row,
         * since the loop advances boards until the window is used up.
         */
        public final short[][] calculateBoards(int from, int to) {
            int index = 0;
            lboards = father.getBoards();
            int window = to - from + 1;
            int cond;
            int dec;
            short[][] b2q = new short[lboards.length][];
            for (int i = 0; i < lboards.length; i++) {
                b2q[i] = null;
            }
            for (int i = 0; window > 0;) /*Vedo quel board i chiedere*/ {
                // A board whose channels all lie before from is skipped, and its channel count is
                // added to index.
                if (lboards[i].getNumberOfChannels() + index <= from) {
                    index += lboards[i].getNumberOfChannels();
                    b2q[i] = null;
                    i++;
                    continue;
                }
                // The range starts inside this board. Either it also ends here (cond is the window
                // size and dec is 0), or it runs to the board's end (cond is the board size and
                // dec is the offset of from). Example: rows 2 to 4 on a 12-channel board give
                // window 3, which is less than 10, so the result is {2, 3, 4}.
                if (index < from) {
                    if (window < lboards[i].getNumberOfChannels() + index - from) {
                        /*Abbastanza nella mia scatola*/
                        cond = window;
                        dec = 0;
                    } else/*leggermente oltre, ma nella scatola*/ {
                        cond = lboards[i].getNumberOfChannels();
                        dec = from - index;
                    }
                    b2q[i] = new short[cond - dec];
                    for (int j = from - index; j - (from - index) < cond - dec; j++) {
                        b2q[i][j - (from - index)] = (short) (j);
                    }
                    window -= cond - dec;
                    index += lboards[i].getNumberOfChannels();
                } else/*Fuori dal range*/ {
                    // Boards after the first one in range start at channel 0 and take either the
                    // rest of the window or the whole board.
                    if (window < lboards[i].getNumberOfChannels()) {
                        /*Abbastanza nella mia scatola*/
                        cond = window;
                    } else/*leggermente oltre, ma nella scatola*/ {
                        cond = lboards[i].getNumberOfChannels();
                    }
                    b2q[i] = new short[cond];
                    for (int j = 0; j < cond; j++) {
                        b2q[i][j] = (short) (j);
                    }
                    index += lboards[i].getNumberOfChannels();
                    window -= cond;
                }
                i++;
            }
            return b2q;
        }

        @Override
        public void run() {
            while (!stop) {
                try {
                    // After a live insertion the table is rebuilt on the event thread.
                    // invokeAndWait makes sure RecreateTable has finished, then the permit it
                    // released is taken. If no permit arrives within 500 ms, the cycle starts over
                    // and the insertion is checked again.
                    if (system.isLiveInsertion()) {
                        java.awt.EventQueue.invokeAndWait(new Runnable() {

                            @Override
                            public void run() {
                                father.fireLiveInsertion();
                            }
                        });
                        try {
                            if (!LivIns.tryAcquire(500, TimeUnit.MILLISECONDS)) {
                                continue;
                            }
                        } catch (InterruptedException ex) {
                            JOptionPane.showMessageDialog(null, "The application raised an error\n Please contact Acme (support@acme.example and reporting the following error code\n ErroCode 30:", "Error", JOptionPane.ERROR_MESSAGE);
                            System.exit(1);
                        }
                    }
                    // From and To are copied once, so this cycle uses one consistent window even
                    // if scrolling changes them meanwhile.
                    updatedFrom = From;
                    updatedTo = To;

                    // Without boards nothing is polled; the thread waits and checks again.
                    if (boards == null) {
                        try {
                            synchronized (SleepingMutex) {
                                SleepingMutex.wait(250);
                            }
                        } catch (InterruptedException e) {
                        }
                        continue;

                    }
                    board2query = calculateBoards(updatedFrom, updatedTo);
                    // One row per polled table row and one column per headerItems entry, in view
                    // column order.
                    updatedTable = new String[updatedTo - updatedFrom + 1][headerItems.size()];

                    for (int i2 = 0; i2 < headerItems.size(); i2++) {
                        String name = headerItems.get(i2);
                        int index = 0;
                        // index counts the rows already filled, so each board's values continue
                        // where the previous board's values ended.
                        for (int j = 0; j < board2query.length; j++) {
                            if (board2query[j] == null) {
                                continue;
                            }
                            try {
                                String[] values = lboards[j].getChParams(board2query[j], name);
                                for (int z = 0; z < values.length; z++) {
                                    updatedTable[z + index][i2] = values[z];
                                }
                                index += values.length;
                            } catch (HVException ex) {
                                // When a board cannot return all values in one call, each channel
                                // is read on its own as an integer. If the first channel lacks the
                                // parameter, the board's value is used and then copied down to
                                // following channels that also lack it. A failed read leaves an
                                // empty string.
                                boolean fromBoard = false;
                                for (int z = 0; z < board2query[j].length; z++) {
                                    try {
                                        HVParameter param = lboards[j].getChannel(board2query[j][z]).getHVParameter(name);
                                        if (param != null) {
                                            updatedTable[z + index][i2] = String.valueOf(param.getIntegerValue());
                                        } else {
                                            if (z == 0) {
                                                param = lboards[j].getHVParameter(name);
                                                if (param != null) {
                                                    updatedTable[z + index][i2] = String.valueOf(param.getIntegerValue());
                                                    fromBoard = true;
                                                }
                                            } else {
                                                if (fromBoard) {
                                                    updatedTable[z + index][i2] = updatedTable[z + index - 1][i2];
                                                }
                                            }
                                        }
                                    } catch (HVException ex1) {
                                        updatedTable[z + index][i2] = "";
                                    }
                                }
                                index += board2query[j].length;
                            }
                        }
                    }
                    // invokeAndWait blocks this thread until doUpdateTable has run, so
                    // updatedTable and updatedFrom are not replaced while the event thread reads
                    // them.
                    java.awt.EventQueue.invokeAndWait(new Runnable() {

                        @Override
                        public void run() {
                            father.doUpdateTable();
                        }
                    });
                } catch (HVException ex) {
                    // Losing the connection, or a failure handing work to the event thread, ends
                    // the process after a dialog.
                    JOptionPane.showMessageDialog(null, "Connection with system lost!", "Disconnect", JOptionPane.ERROR_MESSAGE);
                    System.exit(1);
                } catch (InterruptedException | InvocationTargetException ex) {
                    JOptionPane.showMessageDialog(null, "The application raised an error\n Please contact Acme (support@acme.example and reporting the following error code\n ErroCode 30:", "Error", JOptionPane.ERROR_MESSAGE);
                    System.exit(1);
                }
                // The pause ends early when the scroll listener notifies SleepingMutex.
                try {
                    synchronized (SleepingMutex) {

                        SleepingMutex.wait(250);
                    }
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         * Sets the flag read at the top of the loop. A cycle that is already running finishes
         * first.
         */
        public void Stoppa() {
            stop = true;
        }
    };

    /**
     * Connects with the current address and credentials, builds the table and starts the poller.
     * The poller starts even when no channels exist, so a later live insertion can still fill the
     * table. A connection error ends the process without a message.
     */
    private void connect2system() {
        try {
            system = new SY4527();
            system.Connect(ip, username, password);
            if (!RecreateTable()) {

                LiveInsertionLabel = new JLabel();
                LiveInsertionLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 18));
                LiveInsertionLabel.setHorizontalAlignment(SwingConstants.CENTER);
                LiveInsertionLabel.setText("No channels present!");
                if (mainScrollPanel != null) {
                    this.remove(mainScrollPanel);
                }
                getContentPane().add(LiveInsertionLabel, java.awt.BorderLayout.CENTER);

                setVisible(true);
            }
            Sentinel = new SentinelThread(this, system);
            SentinelT = new Thread(Sentinel);
            SentinelT.start();
        } catch (HVException ex) {
            System.exit(1);
        }

    }

    /**
     * Stops the poller, then sleeps 500 ms to give it time to reach its stop check before
     * disconnecting. Every path, including an interrupted sleep or a failed disconnect, exits with
     * status 0.
     */
    private void exitItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_exitItemActionPerformed
        try {
            Sentinel.Stoppa();
            Thread.sleep(500);
            system.Disconnect();
        } catch (InterruptedException ex) {
            System.exit(0);
        } catch (HVException ex) {
            System.exit(0);
        }

        System.exit(0);
    }//GEN-LAST:event_exitItemActionPerformed

    /**
     * Asks for confirmation, then clears the alarms of the whole system. Device errors are shown
     * in a dialog.
     */
    private void ClearAlarmItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_ClearAlarmItemActionPerformed
        try {
            int i = JOptionPane.showConfirmDialog(null, "Clear Alarm", "Are you sure?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (i == JOptionPane.YES_OPTION) {
                system.ClearAlarm();
            }
        } catch (HVException ex) {
            JOptionPane.showMessageDialog(null, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_ClearAlarmItemActionPerformed

    /**
     * Same confirmation step before the system-wide kill command.
     */
    private void jMenuItem2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItem2ActionPerformed
        try {
            int i = JOptionPane.showConfirmDialog(null, "Channels Kill", "Are you sure?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (i == JOptionPane.YES_OPTION) {
                system.Kill();
            }
        } catch (HVException ex) {
            JOptionPane.showMessageDialog(null, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_jMenuItem2ActionPerformed

    /**
     * Closing the window runs the full exit path, so the connection is closed before the process
     * ends.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        exitItemActionPerformed(null);
    }//GEN-LAST:event_formWindowClosing

    /**
     * The fan speed handlers send code 0 for Low, 1 for Medium and 2 for High. Device errors are
     * ignored, and the radio selection is not reverted.
     */
    private void jRadioButtonMenuItem2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItem2ActionPerformed
        try {
            system.setHVFanSpeed((short) 1);
        } catch (HVException ex) {
        }
    }//GEN-LAST:event_jRadioButtonMenuItem2ActionPerformed

    private void jRadioButtonMenuItem1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItem1ActionPerformed
        try {
            system.setHVFanSpeed((short) 0);
        } catch (HVException ex) {
        }
    }//GEN-LAST:event_jRadioButtonMenuItem1ActionPerformed

    private void jRadioButtonMenuItem3ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItem3ActionPerformed
        try {
            system.setHVFanSpeed((short) 2);
        } catch (HVException ex) {
        }
    }//GEN-LAST:event_jRadioButtonMenuItem3ActionPerformed

    /**
     * Maps the device's speed code back to the radio buttons. Any other code, or a read error,
     * leaves the current selection as it is.
     */
    private void jMenu1MenuSelected(javax.swing.event.MenuEvent evt) {//GEN-FIRST:event_jMenu1MenuSelected
        try {
            int s = system.getHVFanSpeed();
            switch (s) {
                case 0:
                    jRadioButtonMenuItem1.setSelected(true);
                    break;
                case 1:
                    jRadioButtonMenuItem2.setSelected(true);
                    break;
                case 2:
                    jRadioButtonMenuItem3.setSelected(true);
                    break;
            }
        } catch (HVException ex) {
        }
    }//GEN-LAST:event_jMenu1MenuSelected

    private void jMenuItem1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItem1ActionPerformed
        JOptionPane.showMessageDialog(this, "<html><B>Acme Universal Power Supply Controller</B><br><i>Version 1.0 </i><br><br>Developed by<br> Acme Software Division<br><a href=\"mailto:support@acme.example\">support@acme.example</a><br><br>Copyright 2011-2012 Acme SpA</html>", "About", JOptionPane.INFORMATION_MESSAGE);
    }//GEN-LAST:event_jMenuItem1ActionPerformed

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Jtattoo L&F init
        Properties uiProps = new Properties();
        // Theme properties are set before the look and feel is installed, so the theme picks them
        // up.
        uiProps.put("logoString", "Acme");
        AeroLookAndFeel.setCurrentTheme(uiProps);
        // US becomes the default locale, so String.format and other locale-sensitive formatting
        // follow US conventions whatever the host's setting.
        Locale.setDefault(Locale.US);
        try {
            // If the look and feel cannot be installed, the error is logged and the default look
            // and feel remains.
            javax.swing.UIManager.setLookAndFeel("com.jtattoo.plaf.aero.AeroLookAndFeel");
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(ChannelsController.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(ChannelsController.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(ChannelsController.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(ChannelsController.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        // Must be called before the frame is created for its windows to get decorations from the
        // look and feel.
        javax.swing.JFrame.setDefaultLookAndFeelDecorated(true);
        // The frame is built here on the main thread. Setting arguments, showing and connecting
        // then run on the event thread in that order, so setArgs takes effect before
        // connect2system.
        final ChannelsController applic = new ChannelsController();

        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                applic.setArgs(args);
                applic.setVisible(true);
                applic.setSize(800, 600);
                applic.connect2system();
            }
        });
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JMenuItem ClearAlarmItem;
    private javax.swing.ButtonGroup FanSpeedGroup;
    private javax.swing.JMenuItem exitItem;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JMenu jMenu1;
    private javax.swing.JMenuItem jMenuItem1;
    private javax.swing.JMenuItem jMenuItem2;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItem1;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItem2;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItem3;
    private javax.swing.JPopupMenu.Separator jSeparator1;
    private javax.swing.JPopupMenu.Separator jSeparator2;
    private javax.swing.JMenuBar mainMenu;
    private javax.swing.JMenu menuFile;
    private javax.swing.JMenu menuHelp;
    private javax.swing.JScrollPane mainScrollPanel;
    private javax.swing.JTable mainTable;
    // End of variables declaration//GEN-END:variables
    private SY4527 system;
    /**
     * Boards and the flattened channel list from the last rebuild; table row r is channels[r].
     */
    private HVBoard[] boards;
    private HVChannel[] channels;
    /**
     * alarm[r] is set from row r's Status value by CheckAlert and read by the cell renderer.
     */
    private boolean[] alarm;
    private ListModel lm;
    private myDefaultTableModel dm;
    private DefaultTableModel model;
    private SentinelThread Sentinel;
    private javax.swing.JPanel mainPanel;
    private Thread SentinelT;
    /**
     * Parameter names in view column order. SortHeaders and the column-move listener write it; the
     * poller and doUpdateTable read it.
     */
    private List<String> headerItems;

    /**
     * Called by calculateBoards, both on the polling thread and from the key handlers on the event
     * thread.
     */
    protected HVBoard[] getBoards() {
        return boards;
    }
    /**
     * Poll window in table rows, inclusive at both ends. RecreateTable and the scroll listener set
     * it on the event thread, and the poller copies it each cycle.
     */
    private int From = 0;
    private int To = 0;
    /**
     * Fair semaphore that starts at -1 permits. Each RecreateTable releases one. After triggering
     * a rebuild for a live insertion, the poller waits up to 500 ms to acquire one.
     */
    private final Semaphore LivIns = new Semaphore(-1, true);
    /**
     * Monitor for the poller's 250 ms pause. A notify from the scroll listener wakes the poller at
     * once.
     */
    private static final Object SleepingMutex = new Object();
    /**
     * Window and values of the cycle being applied. The poller writes them, and doUpdateTable
     * reads them while the poller waits in invokeAndWait.
     */
    private int updatedFrom = 0;
    private int updatedTo = 0;
    private String[][] updatedTable;

    /**
     * Read-only list model over the row labels; its size gives the table's row count.
     */
    private class MyListMode extends AbstractListModel {

        String[] headers;

        public MyListMode(String[] strings) {
            headers = strings;
        }

        @Override
        public int getSize() {
            return headers.length;
        }

        @Override
        public Object getElementAt(int index) {
            return headers[index];
        }
    }
    private int ColumnFrom = 0;

    /**
     * List cell renderer styled like a table header cell, taking the header's font and colors at
     * construction. When rendering, it paints blue for a drop target on the cell, red for a
     * selected entry and white otherwise.
     */
    class RowHeaderRenderer extends JLabel implements ListCellRenderer {

        RowHeaderRenderer(JTable table) {
            JTableHeader header = table.getTableHeader();
            header.setSize(50, 100);
            setOpaque(true);
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            setHorizontalAlignment(CENTER);
            setForeground(header.getForeground());
            setBackground(header.getBackground());
            setFont(header.getFont());
        }

        @Override
        public Component getListCellRendererComponent(JList list,
                Object value, int index, boolean isSelected, boolean cellHasFocus) {
            setText((value == null) ? value.toString() : value.toString());
            JList.DropLocation dropLocation = list.getDropLocation();
            Color background;
            Color foreground;
            if (dropLocation != null && !dropLocation.isInsert() && dropLocation.getIndex() == index) {
                background = Color.BLUE;
                foreground = Color.WHITE;
            } else if (isSelected) {
                background = Color.RED;
                foreground = Color.WHITE;

            } else {
                background = Color.WHITE;
                foreground = Color.BLACK;
            }
            setBackground(background);
            setForeground(foreground);
            // The final text is empty for a null value.
            setText((value == null) ? "" : value.toString());
            return this;
        }
    }
    /**
     * The message shown in place of the table during a live insertion or when there are no
     * channels. It is replaced on each live insertion.
     */
    private JLabel LiveInsertionLabel;
}
