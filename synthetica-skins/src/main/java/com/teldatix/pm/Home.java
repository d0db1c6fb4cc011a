/*
 * Shows the signed-in user's list of record titles in a table, and drives viewing, adding,
 * editing, deleting, filtering, theme switching and logout from that window. loadRecords posts to
 * the server's listRecords.php through a SwingWorker, decrypts each title and item with
 * ContentManager.key, and stores the result in the shared ContentManager.records before rebuilding
 * jTable_records. editRecord, viewRecord and filterRecords read that shared list, so they only see
 * records after a load has finished. Delete and logout follow the same pattern: confirm, POST,
 * then react in a property listener once the worker reaches DONE. changeTheme swaps the Swing
 * look-and-feel, saves it in settings, and usually replaces this frame with a fresh Home.
 */
package com.teldatix.pm;

import com.teldatix.pm.bean.Item;
import com.teldatix.pm.bean.Record;
import com.teldatix.pm.bean.Settings;
import com.teldatix.pm.ui.ButtonDeleteRecord;
import com.teldatix.pm.ui.ButtonEditRecord;
import com.teldatix.pm.ui.ButtonViewRecordDetails;
import com.teldatix.pm.utils.ContentManager;
import com.teldatix.pm.utils.EncryptionUtils;
import com.teldatix.pm.utils.HttpUtils;
import com.teldatix.pm.utils.Utils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Home interface
 */
public class Home extends JFrame {

    /**
     * Creates new form Home
     */
    public Home() {
        // Any exception while building the frame is only logged, so a failure here can leave a
        // partly set up window rather than stopping the caller.
        try {
            initComponents();
            // The BlackEye theme item stays in the menu but is hidden whenever Utils.isMac()
            // returns true.
            jMenuItem_be.setVisible(!Utils.isMac());
            setIconImage(new ImageIcon(getClass().getResource("/images/help.png")).getImage());
            setLocationRelativeTo(this);
            // Must run after initComponents, because loadRecords clears jTextField_filter and
            // rebuilds jTable_records, and both fields are null until the generated code creates
            // them.
            loadRecords(new JSONObject());
            // This replaces the EXIT_ON_CLOSE that initComponents sets, so the close box no longer
            // ends the program and instead goes through the confirmation and server call in
            // logout.
            setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
            addWindowListener(new WindowAdapter() {

                @Override
                public void windowClosing(WindowEvent e) {
                    // If the user cancels the logout prompt or the server reports failure, nothing
                    // disposes the frame, so it stays open.
                    logout();
                }
            });
        } catch (Exception ex) {
            // Only logged; no dialog is shown for a construction failure.
            Utils.log.error(ex);
        }
    }

    public void editRecord(Long id) {
        
        // Linear search of the shared list filled by loadRecords; the first record whose id
        // matches wins, so duplicate ids resolve to the earliest one.
        List<Record> records = ContentManager.records;
        Record recordSel = null;
        for (Record record : records) {
            // Objects.equals compares the boxed Long values by value and also copes with a null
            // id, which == on two Long objects would not do for ids outside the small cached
            // range.
            if (Objects.equals(record.getRecordId(), id)) {
                recordSel = record;
                break;
            }
        }
        
        // The dialog is modal with this frame as owner, and its record id is set to 0 before
        // loadRecord runs, the same starting value the New Record menu item uses.
        AddRecord addRecord = new AddRecord(this, true);
        addRecord.setRecordId(0L);

        // The dialog is shown only when an id matched; otherwise it is created but never made
        // visible.
        if (recordSel != null) {
            addRecord.loadRecord(recordSel);
            addRecord.setVisible(true);
        }
    }

    public void viewRecord(Long id) {
        
        // Same id lookup as editRecord, over the list kept in ContentManager.records.
        List<Record> records = ContentManager.records;
        Record recordSel = null;
        for (Record record : records) {
            if (Objects.equals(record.getRecordId(), id)) {
                recordSel = record;
                break;
            }
        }

        // ViewDetails is modal, so setVisible blocks here until the user closes it.
        if (recordSel != null) {
            new ViewDetails(this, true, recordSel).setVisible(true);
        }
    }

    public void deleteRecord(Long id) {

        int dialogButton = JOptionPane.OK_CANCEL_OPTION;
        // OK_CANCEL_OPTION gives two buttons; only the OK result leads to the server call below.
        int dialogResult = JOptionPane.showConfirmDialog(Home.this, "Are you sure to delete selected record?", "!Locker", dialogButton);
        // Cancel or closing the dialog returns a different value, so nothing is sent.
        if (dialogResult == JOptionPane.OK_OPTION) {

            Window window = Home.this;
            JSONObject record = new JSONObject();
            // The id is sent as a string, matching how loadRecords reads ids back from the server
            // as strings.
            record.put("id", String.valueOf(id));

            try {

                // ContentManager.server is used as a prefix, so it has to end with the path
                // separator for the PHP script name to form a valid URL.
                String url = ContentManager.server + "deleteRecord.php";
                // The request runs in the worker returned by HttpUtils.POSTRequest; this method
                // returns at once and the result is handled only in the listener below.
                SwingWorker<JSONObject, Integer> worker = HttpUtils.POSTRequest(url, record, window);

                // SwingWorker notifies property listeners on the event dispatch thread, so the
                // dialogs and table rebuild inside this listener run on the Swing thread.
                worker.addPropertyChangeListener(event -> {

                    // SwingWorker also fires "progress" and the STARTED state; only the transition
                    // to DONE is acted on, so the body runs once per request.
                    if (event.getPropertyName().equals("state") && (SwingWorker.StateValue.DONE == event.getNewValue())) {
                        try {

                            // get() does not block here because the state is already DONE; an
                            // exception from the background work surfaces here wrapped in an
                            // ExecutionException and lands in the catch below.
                            JSONObject res = worker.get();
                            // A response without a "success" key makes this unboxing cast throw,
                            // which the catch turns into the generic error dialog.
                            boolean status = (boolean) res.get("success");
                            if (!status) {
                                String message = "An error occured while processing your request";
                                JOptionPane.showMessageDialog(Home.this, message, "Error", JOptionPane.ERROR_MESSAGE);
                            } else {

                                // The list is reloaded from the server rather than by removing the
                                // row locally, so the table and ContentManager.records both come
                                // from one fresh response.
                                loadRecords(new JSONObject());
                                JOptionPane.showMessageDialog(Home.this, "Record deleted successfully", "Success", JOptionPane.INFORMATION_MESSAGE);
                            }

                        } catch (Exception e) {
                            // Covers a failed request, a missing or non-boolean "success", and any
                            // other error, all shown with the same generic message.
                            Utils.log.error(e);
                            JOptionPane.showMessageDialog(Home.this, "An error occured while processing your request", "Error", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                });
            } catch (Exception ex) {
                Utils.log.error(ex);
            }
        }
    }

    public void filterRecords(final String text) {

        // Filters a copy, because CollectionUtils.filter removes non-matching elements in place;
        // ContentManager.records stays whole so clearing the text can show every record again.
        List<Record> records = new ArrayList<>(ContentManager.records);
        // Rebuilds the table from the filtered copy only; no server call is made, so filtering
        // works on whatever the last load stored.
        CollectionUtils.filter(records, new Predicate() {

            @Override
            public boolean evaluate(Object o) {
                // Case-insensitive substring match: text "mail" keeps a record titled "Gmail
                // Account", and an empty text keeps every record because every string contains the
                // empty string.
                return ((Record) o).getTitle().toLowerCase().contains(text.toLowerCase());
            }
        });

        //Let's first get the headers.
        Vector<String> tableHeaders = new Vector<>();
        // Raw Vector of row Vectors, the shape DefaultTableModel.setDataVector expects.
        Vector tableData = new Vector<>();
        // Five columns: record id, title, and three unnamed columns that hold the view, edit and
        // delete buttons at indexes 2, 3 and 4.
        tableHeaders.add("ID");
        tableHeaders.add("Title");
        tableHeaders.add("");
        tableHeaders.add("");
        tableHeaders.add("");

        //Loop through the records
        for (Object o : records) {
            Record rec = (Record) o;
            Vector<Object> oneRow = new Vector<>();
            // Each row carries only two values; setDataVector pads every row with nulls up to the
            // five header columns, so the button cells start empty.
            oneRow.add(rec.getRecordId());
            oneRow.add(rec.getTitle());

            //Add one data row per record
            tableData.add(oneRow);
        }

        //Let's build the table model
        DefaultTableModel dtm = new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int col) {
                // JTable only starts a cell editor on editable cells, so the three button columns
                // return true while the id and title stay read-only.
                if (col != 2 && col != 3 && col != 4) {
                    return false;
                } else {
                    return true;
                }
            }
        };

        //Format the text
        DefaultTableCellRenderer r = new DefaultTableCellRenderer() {
            // Empty border of 5 pixels on the left and 10 on the right, created once per renderer
            // and reused for every cell.
            Border padding = BorderFactory.createEmptyBorder(0, 5, 0, 10);

            @Override
            public Component getTableCellRendererComponent(JTable table,
                    Object value, boolean isSelected, boolean hasFocus,
                    int row, int column) {
                // The base call sets the text, colours and the focus or no-focus border for this
                // cell, which the next line then wraps.
                super.getTableCellRendererComponent(table, value, isSelected,
                        hasFocus, row, column);
                // The current border is combined with the padding instead of replaced, so the
                // focus outline of the selected cell still shows.
                setBorder(BorderFactory.createCompoundBorder(getBorder(),
                        padding));
                return this;
            }
        };

        // AbstractTableModel reports Object.class for every column, so this renderer applies to
        // each column that has no renderer set on its own.
        jTable_records.setDefaultRenderer(Object.class, r);

        //Fill the model with the rows and headers
        dtm.setDataVector(tableData, tableHeaders);

        // A 30 pixel header height matches the 30 pixel row height set in initComponents.
        JTableHeader header = jTable_records.getTableHeader();
        header.setPreferredSize(new Dimension(100, 30));
        header.setFont(new Font("Tahoma", Font.BOLD, 14));

        //Bind the model to the JTable object.
        jTable_records.setModel(dtm);
        // A new model replaces the table's columns, so column widths must be set after setModel,
        // as the steps below do.
        jTable_records.setFont(new Font("Tahoma", Font.PLAIN, 14));

        //Narrow the button columns and hide the ID column, which is only used to look up records
        int width = 30;
        // Maximum width of 30 pixels keeps the icon columns narrow; without setMaxWidth the
        // table's resize mode would stretch them along with the title.
        TableColumn col1 = jTable_records.getColumnModel().getColumn(2);
        col1.setPreferredWidth(width);
        col1.setMaxWidth(width);

        col1 = jTable_records.getColumnModel().getColumn(3);
        col1.setPreferredWidth(width);
        col1.setMaxWidth(width);

        col1 = jTable_records.getColumnModel().getColumn(4);
        col1.setPreferredWidth(width);
        col1.setMaxWidth(width);

        // The id column stays in the model, so a row's id can still be read from column 0, while
        // its zero width keeps it from being seen.
        jTable_records.getColumnModel().getColumn(0).setMinWidth(0);
        jTable_records.getColumnModel().getColumn(0).setMaxWidth(0);
        jTable_records.getColumnModel().getColumn(0).setWidth(0);

        //Apply the buttons on corresponding columns
        for (int i = 0; i < records.size(); i++) {
            // One set of button helpers is built per record row, each given the table, its column
            // index and this frame; the button column indexes must match the ones made editable
            // above.
            ButtonViewRecordDetails buttonViewDetails = new ButtonViewRecordDetails(jTable_records, 2, this);
            ButtonEditRecord buttonEditRecord = new ButtonEditRecord(jTable_records, 3, this);
            ButtonDeleteRecord buttonDeleteRecord = new ButtonDeleteRecord(jTable_records, 4, this);
        }
    }

    public void loadRecords(final JSONObject params) {

        try {
            // Captured as the owner window passed to HttpUtils.POSTRequest.
            final Window window = Home.this;
            // Clears the search text so the freshly loaded, unfiltered table is not shown next to
            // a stale filter string.
            jTextField_filter.setText("");

            String url = ContentManager.server + "listRecords.php";
            // The params object is sent as the request body; every caller in this class passes an
            // empty JSONObject.
            SwingWorker<JSONObject, Integer> worker = HttpUtils.POSTRequest(url, params, window);
            // The shared list is emptied before the reply arrives, so until the listener finishes,
            // editRecord, viewRecord and filterRecords find no records; on any failure it stays
            // empty.
            ContentManager.records = new ArrayList<>();

            worker.addPropertyChangeListener(event -> {

                // Acts only on the DONE state change, so the table is rebuilt once per request.
                if (event.getPropertyName().equals("state") && (SwingWorker.StateValue.DONE == event.getNewValue())) {

                    try {

                        JSONObject res = worker.get();
                        // As in deleteRecord, a missing "success" key makes this cast throw and
                        // ends in the generic error dialog.
                        boolean status = (boolean) res.get("success");
                        if (!status) {

                            // On a failed load the server's own "error" text is shown, and the
                            // table keeps the rows it had before.
                            String message = (String) res.get("error");
                            JOptionPane.showMessageDialog(Home.this, message, "Error", JOptionPane.ERROR_MESSAGE);

                        } else {
                            // Expected shape: an array of objects, each with a string "id", an
                            // encrypted "title" and an "items" array of encrypted "property" and
                            // "value" pairs.
                            JSONArray data = (JSONArray) res.get("records");

                            List<Record> records = new ArrayList<>();
                            for (int i = 0; i < data.size(); i++) {
                                JSONObject object = (JSONObject) data.get(i);
                                String title = (String) object.get("title");

                                // Titles are stored encrypted on the server and decrypted here
                                // with ContentManager.key; a wrong key is handled by the
                                // BadPaddingException catch below.
                                title = EncryptionUtils.decrypt(title, ContentManager.key);

                                // The id arrives as a JSON string and is parsed to a Long; a
                                // non-numeric id throws NumberFormatException and the generic
                                // catch reports it.
                                Record record = new Record(
                                        Long.valueOf(Long.parseLong((String) object.get("id"))),
                                        title);

                                // A record object without "items" makes itemsArray null, and the
                                // size call below throws into the generic catch.
                                JSONArray itemsArray = (JSONArray) object.get("items");
                                List<Item> items = new ArrayList<>();

                                for (int j = 0; j < itemsArray.size(); j++) {

                                    JSONObject itemsObj = (JSONObject) itemsArray.get(j);
                                    String property = (String) itemsObj.get("property");
                                    String value = (String) itemsObj.get("value");

                                    // Property names and values use the same key as the title, so
                                    // one wrong key fails the whole load.
                                    property = EncryptionUtils.decrypt(property, ContentManager.key);
                                    value = EncryptionUtils.decrypt(value, ContentManager.key);

                                    // The first argument passed to each Item is the id of the
                                    // record that holds it.
                                    Item item = new Item(Long.parseLong((String) object.get("id")), property, value);

                                    items.add(item);
                                }

                                record.setItems(items);
                                records.add(record);
                            }

                            // Published only after every record decoded, so a decrypt or parse
                            // error midway leaves the shared list as the empty list set before the
                            // request.
                            ContentManager.records = records;

                            // TRUE after a complete load; the BadPaddingException path sets FALSE,
                            // and other failures leave the flag as it was.
                            ContentManager.addRecordStatus = Boolean.TRUE;
                            //Let's first get the headers.
                            Vector<String> tableHeaders = new Vector<>();
                            // The steps from here on match filterRecords step for step, so a
                            // change to columns, renderer, widths or buttons has to be made in
                            // both places to keep filtered and unfiltered views alike.
                            Vector tableData = new Vector<>();
                            tableHeaders.add("ID");
                            tableHeaders.add("Title");
                            tableHeaders.add("");
                            tableHeaders.add("");
                            tableHeaders.add("");

                            //Loop through the records
                            for (Object o : records) {
                                Record rec = (Record) o;
                                Vector<Object> oneRow = new Vector<>();
                                oneRow.add(rec.getRecordId());
                                oneRow.add(rec.getTitle());

                                //Add one data row per record
                                tableData.add(oneRow);
                            }

                            //Let's build the table model
                            DefaultTableModel dtm = new DefaultTableModel() {
                                @Override
                                public boolean isCellEditable(int row, int col) {
                                    // Keeps only the three button columns editable so their cell
                                    // editors can receive clicks.
                                    if (col != 2 && col != 3 && col != 4) {
                                        return false;
                                    } else {
                                        return true;
                                    }
                                }
                            };

                            //Format the text
                            DefaultTableCellRenderer r = new DefaultTableCellRenderer() {
                                Border padding = BorderFactory.createEmptyBorder(0, 5, 0, 10);

                                @Override
                                public Component getTableCellRendererComponent(JTable table,
                                        Object value, boolean isSelected, boolean hasFocus,
                                        int row, int column) {
                                    super.getTableCellRendererComponent(table, value, isSelected,
                                            hasFocus, row, column);
                                    setBorder(BorderFactory.createCompoundBorder(getBorder(),
                                            padding));
                                    return this;
                                }
                            };

                            // Applies to every column that reports Object.class and has no
                            // renderer of its own.
                            jTable_records.setDefaultRenderer(Object.class, r);

                            //Fill the model with the rows and headers
                            dtm.setDataVector(tableData, tableHeaders);

                            JTableHeader header = jTable_records.getTableHeader();
                            header.setPreferredSize(new Dimension(100, 30));
                            header.setFont(new Font("Tahoma", Font.BOLD, 14));

                            //Bind the model to the JTable object.
                            jTable_records.setModel(dtm);
                            // Widths are set after setModel because a new model brings a new set
                            // of columns.
                            jTable_records.setFont(new Font("Tahoma", Font.PLAIN, 14));

                            //Narrow the button columns and hide the ID column, which is only used to look up records
                            int width = 30;
                            // Caps each of the three button columns at 30 pixels.
                            TableColumn col1 = jTable_records.getColumnModel().getColumn(2);
                            col1.setPreferredWidth(width);
                            col1.setMaxWidth(width);

                            col1 = jTable_records.getColumnModel().getColumn(3);
                            col1.setPreferredWidth(width);
                            col1.setMaxWidth(width);

                            col1 = jTable_records.getColumnModel().getColumn(4);
                            col1.setPreferredWidth(width);
                            col1.setMaxWidth(width);

                            // Hides column 0 by zero width while keeping the id in the model.
                            jTable_records.getColumnModel().getColumn(0).setMinWidth(0);
                            jTable_records.getColumnModel().getColumn(0).setMaxWidth(0);
                            jTable_records.getColumnModel().getColumn(0).setWidth(0);

                            //Apply the buttons on corresponding columns
                            for (int i = 0; i < records.size(); i++) {
                                // Inside a lambda "this" still refers to the enclosing Home, so
                                // the buttons get the frame, the same as in filterRecords.
                                ButtonViewRecordDetails buttonViewDetails = new ButtonViewRecordDetails(jTable_records, 2, this);
                                ButtonEditRecord buttonEditRecord = new ButtonEditRecord(jTable_records, 3, this);
                                ButtonDeleteRecord buttonDeleteRecord = new ButtonDeleteRecord(jTable_records, 4, this);
                            }
                        }

                    } catch (BadPaddingException bpe) {
                        // A BadPaddingException is treated as a wrong key: the status flag goes
                        // FALSE and the user is told to update the key in settings.
                        Utils.log.error(bpe);
                        ContentManager.addRecordStatus = Boolean.FALSE;

                        JOptionPane.showMessageDialog(Home.this, "Invalid encryption key. Please update your key in settings", "Error", JOptionPane.ERROR_MESSAGE);
                    } catch (Exception e) {
                        // Any other failure, including a missing field, a bad cast or a wrapped
                        // worker exception, gets the generic message.
                        Utils.log.error(e);
                        JOptionPane.showMessageDialog(Home.this, "An error occured while processing your request", "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
        } catch (Exception ex) {
            // Only covers errors raised while starting the request; errors in the reply are
            // handled inside the listener.
            Utils.log.error(ex);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Every component field is created first and configured afterwards, so the later steps can
        // add items to menus that already exist.
        jPanel_search = new javax.swing.JPanel();
        jTextField_filter = new javax.swing.JTextField();
        jLabel1 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTable_records = new javax.swing.JTable();
        jMenuBar1 = new javax.swing.JMenuBar();
        jMenu1 = new javax.swing.JMenu();
        jMenuItem1 = new javax.swing.JMenuItem();
        jMenuItem6 = new javax.swing.JMenuItem();
        jMenuItem4 = new javax.swing.JMenuItem();
        jMenu2 = new javax.swing.JMenu();
        jMenuItem2 = new javax.swing.JMenuItem();
        jMenuItem3 = new javax.swing.JMenuItem();
        jMenuItem_profile = new javax.swing.JMenuItem();
        jMenu_options = new javax.swing.JMenu();
        jMenu4 = new javax.swing.JMenu();
        jMenuItem_bluemoon = new javax.swing.JMenuItem();
        jMenuItem_blackmoon = new javax.swing.JMenuItem();
        jMenuItem_orange = new javax.swing.JMenuItem();
        jMenuItem_greendream = new javax.swing.JMenuItem();
        jMenuItem_blackstar = new javax.swing.JMenuItem();
        jMenuItem_simple2D = new javax.swing.JMenuItem();
        jMenuItem_bi = new javax.swing.JMenuItem();
        jMenuItem_metta = new javax.swing.JMenuItem();
        jMenuItem_be = new javax.swing.JMenuItem();
        jMenuItem7 = new javax.swing.JMenuItem();
        jMenu3 = new javax.swing.JMenu();
        jMenuItem5 = new javax.swing.JMenuItem();

        // Overwritten by the constructor with DO_NOTHING_ON_CLOSE right after this method returns.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Information Locker");

        jPanel_search.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Search"));

        // keyReleased fires after the typed character is in the field, so filterRecords sees the
        // updated text on each key press.
        jTextField_filter.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jTextField_filterKeyReleased(evt);
            }
        });

        jLabel1.setText("Title");

        javax.swing.GroupLayout jPanel_searchLayout = new javax.swing.GroupLayout(jPanel_search);
        jPanel_search.setLayout(jPanel_searchLayout);
        // The filter field has a fixed width of 362 pixels, with the remaining space left as a gap
        // on the right.
        jPanel_searchLayout.setHorizontalGroup(
            jPanel_searchLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel_searchLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jTextField_filter, javax.swing.GroupLayout.PREFERRED_SIZE, 362, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel_searchLayout.setVerticalGroup(
            jPanel_searchLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel_searchLayout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(jPanel_searchLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextField_filter, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel1))
                .addContainerGap())
        );

        // A one-column placeholder model; loadRecords and filterRecords replace it with the
        // five-column model once data is available.
        jTable_records.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Title"
            }
        ));
        // Rows 30 pixels high, matching the header height set when the table is rebuilt.
        jTable_records.setRowHeight(30);
        // When a keystroke starts editing a cell, focus moves to the editor component instead of
        // staying on the table.
        jTable_records.setSurrendersFocusOnKeystroke(true);
        jScrollPane1.setViewportView(jTable_records);

        jMenu1.setText("File");
        jMenu1.setMargin(new java.awt.Insets(0, 10, 0, 10));

        // Ctrl+N opens a new record; the other File and Tools items use Ctrl with R, L, S, P and
        // U.
        jMenuItem1.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_N, java.awt.event.InputEvent.CTRL_MASK));
        jMenuItem1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/new.png"))); // NOI18N
        jMenuItem1.setText("New Record");
        jMenuItem1.setIconTextGap(15);
        jMenuItem1.setMargin(new java.awt.Insets(0, 10, 0, 10));
        jMenuItem1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem1ActionPerformed(evt);
            }
        });
        jMenu1.add(jMenuItem1);

        jMenuItem6.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_R, java.awt.event.InputEvent.CTRL_MASK));
        jMenuItem6.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/refresh.png"))); // NOI18N
        jMenuItem6.setText("Refresh");
        jMenuItem6.setIconTextGap(15);
        jMenuItem6.setMargin(new java.awt.Insets(0, 10, 0, 10));
        jMenuItem6.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem6ActionPerformed(evt);
            }
        });
        jMenu1.add(jMenuItem6);

        jMenuItem4.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_L, java.awt.event.InputEvent.CTRL_MASK));
        jMenuItem4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/signoff.png"))); // NOI18N
        jMenuItem4.setText("Logout");
        jMenuItem4.setIconTextGap(15);
        jMenuItem4.setMargin(new java.awt.Insets(0, 10, 0, 10));
        jMenuItem4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem4ActionPerformed(evt);
            }
        });
        jMenu1.add(jMenuItem4);

        jMenuBar1.add(jMenu1);

        jMenu2.setText("Tools");
        jMenu2.setMargin(new java.awt.Insets(0, 10, 0, 10));

        jMenuItem2.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_S, java.awt.event.InputEvent.CTRL_MASK));
        jMenuItem2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/settings.png"))); // NOI18N
        jMenuItem2.setText("Settings");
        jMenuItem2.setIconTextGap(15);
        jMenuItem2.setMargin(new java.awt.Insets(0, 10, 0, 10));
        jMenuItem2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem2ActionPerformed(evt);
            }
        });
        jMenu2.add(jMenuItem2);

        jMenuItem3.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_P, java.awt.event.InputEvent.CTRL_MASK));
        jMenuItem3.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/authenticate.png"))); // NOI18N
        jMenuItem3.setText("Change Password");
        jMenuItem3.setIconTextGap(15);
        jMenuItem3.setMargin(new java.awt.Insets(0, 10, 0, 10));
        jMenuItem3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem3ActionPerformed(evt);
            }
        });
        jMenu2.add(jMenuItem3);

        jMenuItem_profile.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_U, java.awt.event.InputEvent.CTRL_MASK));
        jMenuItem_profile.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/pro.png"))); // NOI18N
        jMenuItem_profile.setText("Profile");
        jMenuItem_profile.setIconTextGap(15);
        jMenuItem_profile.setMargin(new java.awt.Insets(0, 10, 0, 10));
        jMenuItem_profile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem_profileActionPerformed(evt);
            }
        });
        jMenu2.add(jMenuItem_profile);

        jMenuBar1.add(jMenu2);

        jMenu_options.setText("Options");
        jMenu_options.setMargin(new java.awt.Insets(0, 10, 0, 10));

        // Each item in this submenu calls changeTheme with its own theme name and type 1, which
        // rebuilds the frame.
        jMenu4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/appearance-16.png"))); // NOI18N
        jMenu4.setText("Themes");
        jMenu4.setIconTextGap(15);
        jMenu4.setMargin(new java.awt.Insets(0, 10, 0, 10));

        jMenuItem_bluemoon.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/moon.png"))); // NOI18N
        jMenuItem_bluemoon.setText("BlueMoon");
        jMenuItem_bluemoon.setIconTextGap(15);
        jMenuItem_bluemoon.setMargin(new java.awt.Insets(0, 10, 0, 10));
        jMenuItem_bluemoon.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem_bluemoonActionPerformed(evt);
            }
        });
        jMenu4.add(jMenuItem_bluemoon);

        jMenuItem_blackmoon.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/blk_moon.png"))); // NOI18N
        jMenuItem_blackmoon.setText("BlackMoon");
        jMenuItem_blackmoon.setIconTextGap(15);
        jMenuItem_blackmoon.setMargin(new java.awt.Insets(0, 10, 0, 10));
        jMenuItem_blackmoon.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem_blackmoonActionPerformed(evt);
            }
        });
        jMenu4.add(jMenuItem_blackmoon);

        jMenuItem_orange.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/Orange_48.png"))); // NOI18N
        jMenuItem_orange.setText("OrangeMetallic");
        jMenuItem_orange.setIconTextGap(15);
        jMenuItem_orange.setMargin(new java.awt.Insets(0, 10, 0, 10));
        jMenuItem_orange.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem_orangeActionPerformed(evt);
            }
        });
        jMenu4.add(jMenuItem_orange);

        jMenuItem_greendream.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/pear.png"))); // NOI18N
        jMenuItem_greendream.setText("GreenDream");
        jMenuItem_greendream.setIconTextGap(15);
        jMenuItem_greendream.setMargin(new java.awt.Insets(0, 10, 0, 10));
        jMenuItem_greendream.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem_greendreamActionPerformed(evt);
            }
        });
        jMenu4.add(jMenuItem_greendream);

        jMenuItem_blackstar.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/bs.png"))); // NOI18N
        jMenuItem_blackstar.setText("BlackStar");
        jMenuItem_blackstar.setIconTextGap(15);
        jMenuItem_blackstar.setMargin(new java.awt.Insets(0, 10, 0, 10));
        jMenuItem_blackstar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem_blackstarActionPerformed(evt);
            }
        });
        jMenu4.add(jMenuItem_blackstar);

        jMenuItem_simple2D.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/2793-94284.png"))); // NOI18N
        jMenuItem_simple2D.setText("Simple");
        jMenuItem_simple2D.setIconTextGap(15);
        jMenuItem_simple2D.setMargin(new java.awt.Insets(0, 10, 0, 10));
        jMenuItem_simple2D.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem_simple2DActionPerformed(evt);
            }
        });
        jMenu4.add(jMenuItem_simple2D);

        jMenuItem_bi.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/blieice.png"))); // NOI18N
        jMenuItem_bi.setText("BlueIce");
        jMenuItem_bi.setIconTextGap(15);
        jMenuItem_bi.setMargin(new java.awt.Insets(0, 10, 0, 10));
        jMenuItem_bi.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem_biActionPerformed(evt);
            }
        });
        jMenu4.add(jMenuItem_bi);

        jMenuItem_metta.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/metal.png"))); // NOI18N
        jMenuItem_metta.setText("Metallic");
        jMenuItem_metta.setIconTextGap(15);
        jMenuItem_metta.setMargin(new java.awt.Insets(0, 10, 0, 10));
        jMenuItem_metta.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem_mettaActionPerformed(evt);
            }
        });
        jMenu4.add(jMenuItem_metta);

        // Hidden on Mac by the constructor after this method has run.
        jMenuItem_be.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/blk.png"))); // NOI18N
        jMenuItem_be.setText("BlackEye");
        jMenuItem_be.setIconTextGap(15);
        jMenuItem_be.setMargin(new java.awt.Insets(0, 10, 0, 10));
        jMenuItem_be.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem_beActionPerformed(evt);
            }
        });
        jMenu4.add(jMenuItem_be);

        jMenuItem7.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/silver.png"))); // NOI18N
        jMenuItem7.setText("Classic");
        jMenuItem7.setIconTextGap(15);
        jMenuItem7.setMargin(new java.awt.Insets(0, 10, 0, 10));
        jMenuItem7.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem7ActionPerformed(evt);
            }
        });
        jMenu4.add(jMenuItem7);

        jMenu_options.add(jMenu4);

        jMenuBar1.add(jMenu_options);

        jMenu3.setText("Help");
        jMenu3.setMargin(new java.awt.Insets(0, 10, 0, 10));

        jMenuItem5.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/Help-48.png"))); // NOI18N
        jMenuItem5.setText("About");
        jMenuItem5.setIconTextGap(15);
        jMenuItem5.setMargin(new java.awt.Insets(0, 10, 0, 10));
        jMenuItem5.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem5ActionPerformed(evt);
            }
        });
        jMenu3.add(jMenuItem5);

        jMenuBar1.add(jMenu3);

        setJMenuBar(jMenuBar1);

        // The scroll pane takes all extra height and width, while the search panel keeps its
        // preferred height at the top.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 915, Short.MAX_VALUE)
            .addComponent(jPanel_search, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel_search, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 349, Short.MAX_VALUE))
        );

        // Sizes the frame from the preferred sizes above, which the constructor then positions.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jMenuItem2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItem2ActionPerformed
        // Modal, so this handler returns only after the settings dialog closes; the record list is
        // not reloaded afterwards.
        new SettingsUI(this, true).setVisible(true);
    }//GEN-LAST:event_jMenuItem2ActionPerformed

    private void jMenuItem1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItem1ActionPerformed
        // Record id 0 with no record loaded opens the dialog empty.
        AddRecord addRecord = new AddRecord(Home.this, true);
        addRecord.setRecordId(0L);
        addRecord.setVisible(true);
    }//GEN-LAST:event_jMenuItem1ActionPerformed

    private void jTextField_filterKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTextField_filterKeyReleased
        // Called on every key release, so each keystroke rebuilds the table from the shared list.
        final String text = jTextField_filter.getText();
        filterRecords(text);
    }//GEN-LAST:event_jTextField_filterKeyReleased

    private void jMenuItem3ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItem3ActionPerformed
        // Modal dialog owned by this frame.
        PasswordUI passwordUI = new PasswordUI(this, true);
        passwordUI.setVisible(true);
    }//GEN-LAST:event_jMenuItem3ActionPerformed

    private void jMenuItem4ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItem4ActionPerformed
        // Same confirmation and server call as the window close box.
        logout();
    }//GEN-LAST:event_jMenuItem4ActionPerformed

    private void jMenuItem5ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItem5ActionPerformed
        // Modal About dialog.
        new About(Home.this, true).setVisible(true);
    }//GEN-LAST:event_jMenuItem5ActionPerformed

    private void jMenuItem_bluemoonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItem_bluemoonActionPerformed
        // Every theme handler passes type 1, so each one disposes this frame and opens a new Home.
        changeTheme("bluemoon", 1);
    }//GEN-LAST:event_jMenuItem_bluemoonActionPerformed

    private void jMenuItem_blackmoonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItem_blackmoonActionPerformed
        changeTheme("blackmoon", 1);
    }//GEN-LAST:event_jMenuItem_blackmoonActionPerformed

    private void jMenuItem_orangeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItem_orangeActionPerformed
        changeTheme("orangemetallic", 1);
    }//GEN-LAST:event_jMenuItem_orangeActionPerformed

    private void jMenuItem_greendreamActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItem_greendreamActionPerformed
        changeTheme("greendream", 1);
    }//GEN-LAST:event_jMenuItem_greendreamActionPerformed

    private void jMenuItem_blackstarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItem_blackstarActionPerformed
        changeTheme("blackstar", 1);
    }//GEN-LAST:event_jMenuItem_blackstarActionPerformed

    private void jMenuItem_simple2DActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItem_simple2DActionPerformed
        changeTheme("simple", 1);
    }//GEN-LAST:event_jMenuItem_simple2DActionPerformed

    private void jMenuItem_biActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItem_biActionPerformed
        changeTheme("blueice", 1);
    }//GEN-LAST:event_jMenuItem_biActionPerformed

    private void jMenuItem_mettaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItem_mettaActionPerformed
        changeTheme("metallic", 1);
    }//GEN-LAST:event_jMenuItem_mettaActionPerformed

    private void jMenuItem_beActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItem_beActionPerformed
        changeTheme("blackeye", 1);
    }//GEN-LAST:event_jMenuItem_beActionPerformed

    private void jMenuItem6ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItem6ActionPerformed
        // Refresh reloads the whole list from the server, also clearing any filter text.
        loadRecords(new JSONObject());
    }//GEN-LAST:event_jMenuItem6ActionPerformed

    private void jMenuItem7ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItem7ActionPerformed
        // The name "classic" is what gets saved to settings, whatever look-and-feel the chain in
        // changeTheme picks for it.
        changeTheme("classic", 1);
    }//GEN-LAST:event_jMenuItem7ActionPerformed

    private void jMenuItem_profileActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItem_profileActionPerformed
        // Modal profile dialog; the frame does not reload after it closes.
        UpdateProfile updateProfile = new UpdateProfile(Home.this, true);
        updateProfile.setVisible(true);
    }//GEN-LAST:event_jMenuItem_profileActionPerformed

    public void changeTheme(String name, int type) {

        // Each name is trimmed before comparing; a name that matches no branch leaves the current
        // look-and-feel in place but is still saved below.
        if (name.trim().equals("bluemoon")) {
            try {
                javax.swing.UIManager.setLookAndFeel(new de.javasoft.plaf.synthetica.SyntheticaBlueMoonLookAndFeel());
            } catch (Exception ex) {
                Utils.log.error(ex);
            }
        } else if (name.trim().equals("blackmoon")) {
            try {
                javax.swing.UIManager.setLookAndFeel(new de.javasoft.plaf.synthetica.SyntheticaBlackMoonLookAndFeel());
            } catch (Exception ex) {
                Utils.log.error(ex);
            }
        } else if (name.trim().equals("blackstar")) {
            try {
                javax.swing.UIManager.setLookAndFeel(new de.javasoft.plaf.synthetica.SyntheticaBlackStarLookAndFeel());
            } catch (Exception ex) {
                Utils.log.error(ex);
            }
        } else if (name.trim().equals("greendream")) {
            try {
                javax.swing.UIManager.setLookAndFeel(new de.javasoft.plaf.synthetica.SyntheticaGreenDreamLookAndFeel());
            } catch (Exception ex) {
                Utils.log.error(ex);
            }
        } else if (name.trim().equals("orangemetallic")) {
            try {
                javax.swing.UIManager.setLookAndFeel(new de.javasoft.plaf.synthetica.SyntheticaOrangeMetallicLookAndFeel());
            } catch (Exception ex) {
                Utils.log.error(ex);
            }
        } else if (name.trim().equals("simple")) {
            try {
                javax.swing.UIManager.setLookAndFeel(new de.javasoft.plaf.synthetica.SyntheticaStandardLookAndFeel());
            } catch (Exception ex) {
                Utils.log.error(ex);
            }
        } else if (name.trim().equals("blueice")) {
            try {
                javax.swing.UIManager.setLookAndFeel(new de.javasoft.plaf.synthetica.SyntheticaStandardLookAndFeel());
            } catch (Exception ex) {
                Utils.log.error(ex);
            }
        } else if (name.trim().equals("metallic")) {
            try {
                javax.swing.UIManager.setLookAndFeel(new de.javasoft.plaf.synthetica.SyntheticaSkyMetallicLookAndFeel());
            } catch (Exception ex) {
                Utils.log.error(ex);
            }
        } else if (name.trim().equals("blackeye")) {
            try {
                javax.swing.UIManager.setLookAndFeel(new de.javasoft.plaf.synthetica.SyntheticaBlackEyeLookAndFeel());
            } catch (Exception ex) {
                Utils.log.error(ex);
            }
        } else if (name.trim().equals("classic")) {
            try {
                javax.swing.UIManager.setLookAndFeel(new de.javasoft.plaf.synthetica.SyntheticaSimple2DLookAndFeel());
            } catch (Exception ex) {
                Utils.log.error(ex);
            }
        }

        // When no settings can be fetched a new Settings object is used, so the theme is saved
        // even on first use.
        Settings settings = Utils.fetchSettings();
        if(settings == null){
            settings = new Settings();
        }
        // The untrimmed name is stored, exactly as passed in.
        settings.setTheme(name);
        // The settings are handed to both Utils update methods in this order.
        Utils.updateSettings(settings);
        Utils.updateSettingsTheme(settings);
        // Repaint alone does not switch the UI delegates of components already built, which is why
        // type 1 recreates the frame.
        repaint();
        
        // Only type 1 rebuilds the window; any other type keeps this frame and its current
        // component UIs.
        if (type == 1) {
            dispose();
            // The new frame builds its components under the new look-and-feel and reloads records
            // from the server; dispose does not fire windowClosing, so logout is not triggered.
            new Home().setVisible(true);
        }
    }

    private void logout() {

        int dialogButton = JOptionPane.OK_CANCEL_OPTION;
        // Only OK continues; cancelling or closing the prompt leaves the user signed in and the
        // frame open.
        int dialogResult = JOptionPane.showConfirmDialog(Home.this, "Are you sure to logout?", "!Locker", dialogButton);
        if (dialogResult == JOptionPane.OK_OPTION) {

            Window window = Home.this;
            try {
                JSONObject params = new JSONObject();
                // The user id is sent as a string; if ContentManager.user is null the call throws
                // and the outer catch only logs it.
                params.put("id", String.valueOf(ContentManager.user.getUserId()));

                // Same URL prefix rule as the other requests: ContentManager.server must end with
                // a separator.
                String url = ContentManager.server + "logout.php";
                SwingWorker<JSONObject, Integer> worker = HttpUtils.POSTRequest(url, params, window);

                worker.addPropertyChangeListener(event -> {

                    if (event.getPropertyName().equals("state") && (SwingWorker.StateValue.DONE == event.getNewValue())) {

                        try {

                            JSONObject res = worker.get();
                            // A missing "success" key throws here and ends in the generic error
                            // dialog.
                            boolean status = (boolean) res.get("success");

                            if (!status) {

                                // The server's "error" text is shown and the frame stays open.
                                String message = (String) res.get("error");
                                JOptionPane.showMessageDialog(Home.this, message, "Error", JOptionPane.ERROR_MESSAGE);
                                // Returns from the listener only; the worker and frame are
                                // unaffected.
                                return;
                            } else {

                                // Login is shown before this frame is disposed, so a window stays
                                // on screen throughout the switch.
                                new Login().setVisible(true);
                                dispose();
                            }

                        } catch (Exception e) {
                            // Covers request failures and malformed replies with one generic
                            // message; the user stays on this frame.
                            Utils.log.error(e);
                            JOptionPane.showMessageDialog(Home.this, "An error occured while processing your request", "Error", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                });
            } catch (Exception ex) {
                // Only logs; no dialog is shown when the request cannot be started.
                Utils.log.error(ex);
            }
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel jLabel1;
    private javax.swing.JMenu jMenu1;
    private javax.swing.JMenu jMenu2;
    private javax.swing.JMenu jMenu3;
    private javax.swing.JMenu jMenu4;
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JMenuItem jMenuItem1;
    private javax.swing.JMenuItem jMenuItem2;
    private javax.swing.JMenuItem jMenuItem3;
    private javax.swing.JMenuItem jMenuItem4;
    private javax.swing.JMenuItem jMenuItem5;
    private javax.swing.JMenuItem jMenuItem6;
    private javax.swing.JMenuItem jMenuItem7;
    private javax.swing.JMenuItem jMenuItem_be;
    private javax.swing.JMenuItem jMenuItem_bi;
    private javax.swing.JMenuItem jMenuItem_blackmoon;
    private javax.swing.JMenuItem jMenuItem_blackstar;
    private javax.swing.JMenuItem jMenuItem_bluemoon;
    private javax.swing.JMenuItem jMenuItem_greendream;
    private javax.swing.JMenuItem jMenuItem_metta;
    private javax.swing.JMenuItem jMenuItem_orange;
    private javax.swing.JMenuItem jMenuItem_profile;
    private javax.swing.JMenuItem jMenuItem_simple2D;
    private javax.swing.JMenu jMenu_options;
    private javax.swing.JPanel jPanel_search;
    private javax.swing.JScrollPane jScrollPane1;
    /**
     * Static, so this single field holds the table of whichever Home ran initComponents last,
     * including the new frame created by changeTheme, and other classes can reach it as
     * Home.jTable_records.
     */
    public static javax.swing.JTable jTable_records;
    private javax.swing.JTextField jTextField_filter;
    // End of variables declaration//GEN-END:variables
}
