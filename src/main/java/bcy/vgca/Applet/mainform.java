/*
 * Builds the signing applet's window: a table of PDF paths with add and remove buttons, two option
 * check boxes, and the leader, organization and redo buttons. It also holds the state the listener
 * classes share. init takes the page's JavaScript window and builds the components on the event
 * thread; applyParameters, reached through formComponentShown, reads the on/off applet parameters
 * to decide which signing buttons show. Files enter the table through a file chooser. The signing
 * listeners read the table, record paths in signedFiles and originalFiles, and deliver results to
 * the page through window.
 */
package bcy.vgca.Applet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import netscape.javascript.JSObject;

public class mainform extends javax.swing.JApplet {
     /**
      * Static, so it is shared by every instance; it is set in init and used by the signing
      * listeners to call a page function.
      */
     static JSObject window=null; 
    
    /**
     * Parallel lists filled by the signing listeners: entry i of signedFiles is the file to sign,
     * or already signed, for entry i of originalFiles.
     */
    List signedFiles = new ArrayList(), originalFiles= new ArrayList();
    /**
     * Cleared at the start of each organization signing run.
     */
    List processed = new ArrayList();  
    JCheckBox checkStatusBox, timestampBox;
    JButton addButton, removeButton, leaderButton, organizationButton,redoButton;
    JScrollPane scrollPane;
    JSeparator separator;
    JTable table;
    /**
     * These start as "null" so the listeners' contains checks work even before applyParameters
     * runs; that value matches neither "on" nor "off".
     */
    String organizationParam = "null",leaderParam = "null";
    /** Initializes the applet */
    @Override
   public void init() {
        // The page's JavaScript window, kept for the listeners' calls back into the page.
        window = JSObject.getWindow(this);
        try {
            // If setting the look and feel throws, the two background colour calls are skipped as
            // well and the error is only logged.
            javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
            setBackground( java.awt.Color.white );
            this.getContentPane().setBackground(  java.awt.Color.white );
        } catch (Exception e) {
             java.util.logging.Logger.getLogger(mainform.class.getName()).log(java.util.logging.Level.SEVERE, null, e);
        }
        /* Create and display the applet */
        try {
            // invokeAndWait runs LoadDataTask on the event dispatch thread and blocks until it
            // finishes, so that work is done before init returns; any exception is only printed.
            java.awt.EventQueue.invokeAndWait(new LoadDataTask(this));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
  

    /**
     * Creates every component and its listener; this must happen before anything touches table or
     * the buttons.
     */
    void loadData() {
        initComponents(this);
    }

    /**
     * Event hook that applies the applet parameters; the buttons must already exist, because
     * applyParameters changes their visibility.
     */
    void formComponentShown(java.awt.event.ComponentEvent evt) {
        applyParameters(this, evt);
    }

    /**
     * Event hook that opens the file chooser through addFiles.
     */
    void tableMouseClicked(java.awt.event.MouseEvent evt) {
        addFiles(this, evt);
    }

    /**
     * Linear scan of column 0 using exact string equality, so paths that differ only in case or
     * separators count as different; null cells never match.
     */
    final boolean containsFile(String path) {
		DefaultTableModel model = (DefaultTableModel) table.getModel();
		int rows = table.getRowCount();
		for (int i = 0; i < rows; i++) {
			String listedPath = (String) model.getValueAt(i, 0);
			if (listedPath != null && listedPath.equals(path)) {
				return true;
			}
		}
		return false;
	}
   /**
    * Creates each component, wires each button to its listener class and lays them out with
    * GroupLayout; ds is the applet being built.
    */
   static void initComponents(final mainform ds) {

        ds.scrollPane = new javax.swing.JScrollPane();
        ds.table = new javax.swing.JTable();
        ds.addButton = new javax.swing.JButton();
        ds.removeButton = new javax.swing.JButton();
        ds.leaderButton = new javax.swing.JButton();
        ds.organizationButton = new javax.swing.JButton();
        ds.checkStatusBox = new javax.swing.JCheckBox();
        ds.timestampBox = new javax.swing.JCheckBox();
        ds.separator = new javax.swing.JSeparator();
        ds.redoButton = new javax.swing.JButton();

        ds.setForeground(new java.awt.Color(255, 255, 255));
        ds.addComponentListener(new FormShownListener(ds));

        ds.table.setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N
        ds.table.setForeground(new java.awt.Color(0, 51, 255));
        // Single-column model whose cells hold absolute path strings; every listener reads column
        // 0 and casts it to String.
        ds.table.setModel(new FileTableModel(
            new Object [][] {

            },
            new String [] {
                "\u0110\u01b0\u1eddng d\u1eabn t\u1ec7p v\u0103n b\u1ea3n"
            }
        ));
        ds.table.setGridColor(new java.awt.Color(255, 255, 255));
        ds.table.setSelectionBackground(new java.awt.Color(102, 255, 102));
        ds.scrollPane.setViewportView(ds.table);

        ds.addButton.setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N
        ds.addButton.setForeground(new java.awt.Color(0, 51, 255));
        // These icon images must exist on the class path at these paths, because the URL from
        // getResource is passed straight into ImageIcon.
        ds.addButton.setIcon(new javax.swing.ImageIcon(ds.getClass().getResource("/bcy/vgca/Applet/add.png"))); // NOI18N
        ds.addButton.setText("Th\u00eam t\u1ec7p");
        ds.addButton.addMouseListener(new AddFilesMouseListener(ds));

        ds.removeButton.setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N
        ds.removeButton.setForeground(new java.awt.Color(0, 51, 255));
        ds.removeButton.setIcon(new javax.swing.ImageIcon(ds.getClass().getResource("/bcy/vgca/Applet/del.png"))); // NOI18N
        ds.removeButton.setText("  Lo\u1ea1i b\u1ecf");
        // Delete is wired as a mouse listener rather than an action listener, so it reacts to
        // mouse clicks but not to keyboard activation.
        ds.removeButton.addMouseListener(new DeleteMouseListener(ds));

        ds.leaderButton.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        ds.leaderButton.setForeground(new java.awt.Color(0, 51, 255));
        ds.leaderButton.setIcon(new javax.swing.ImageIcon(ds.getClass().getResource("/bcy/vgca/Applet/edit.png"))); // NOI18N
        ds.leaderButton.setText("L\u00e3nh \u0111\u1ea1o k\u00fd s\u1ed1");
        // The two signing buttons use action listeners, and both share this form's signedFiles and
        // originalFiles.
        ds.leaderButton.addActionListener(new LeaderSignListener(ds));

        ds.organizationButton.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        ds.organizationButton.setForeground(new java.awt.Color(0, 51, 255));
        ds.organizationButton.setIcon(new javax.swing.ImageIcon(ds.getClass().getResource("/bcy/vgca/Applet/stamp.png"))); // NOI18N
        ds.organizationButton.setText("T\u1ed5 ch\u1ee9c k\u00fd s\u1ed1");
        ds.organizationButton.addActionListener(new OrganizationSignListener(ds));

        ds.checkStatusBox.setBackground(new java.awt.Color(255, 255, 255));
        ds.checkStatusBox.setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N
        ds.checkStatusBox.setForeground(new java.awt.Color(0, 51, 255));
        ds.checkStatusBox.setText("T\u1ef1 \u0111\u1ed9ng ki\u1ec3m tra t\u00ecnh tr\u1ea1ng ch\u1ee9ng th\u01b0 s\u1ed1 tr\u1ef1c tuy\u1ebfn.");

        ds.timestampBox.setBackground(new java.awt.Color(255, 255, 255));
        ds.timestampBox.setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N
        ds.timestampBox.setForeground(new java.awt.Color(0, 51, 255));
        ds.timestampBox.setText("T\u1ef1 \u0111\u1ed9ng l\u1ea5y d\u1ea5u th\u1eddi gian tr\u1ef1c tuy\u1ebfn.");

        ds.redoButton.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        ds.redoButton.setForeground(new java.awt.Color(0, 51, 255));
        ds.redoButton.setIcon(new javax.swing.ImageIcon(ds.getClass().getResource("/bcy/vgca/Applet/Play-Mode-Repeat-All-Normal-icon.png"))); // NOI18N
        ds.redoButton.setText("L\u00e0m L\u1ea1i");
        ds.redoButton.setMaximumSize(new java.awt.Dimension(147, 25));
        ds.redoButton.setMinimumSize(new java.awt.Dimension(147, 25));
        ds.redoButton.addActionListener(new RedoListener(ds));

        // Horizontally, the table grows to fill the width beside the add and remove buttons. Below
        // it, the options and signing buttons sit on the left, and redo is pushed to the right
        // edge.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(ds.getContentPane());
        ds.getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(ds.scrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 487, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(ds.addButton, javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(ds.removeButton, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 111, javax.swing.GroupLayout.PREFERRED_SIZE)))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(ds.separator)
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(ds.leaderButton)
                                        .addGap(18, 18, 18)
                                        .addComponent(ds.organizationButton, javax.swing.GroupLayout.PREFERRED_SIZE, 148, javax.swing.GroupLayout.PREFERRED_SIZE))
                                    .addComponent(ds.checkStatusBox, javax.swing.GroupLayout.PREFERRED_SIZE, 371, javax.swing.GroupLayout.PREFERRED_SIZE)
                                    .addComponent(ds.timestampBox))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(ds.redoButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                        .addContainerGap())))
        );
        // Vertically, the table takes all spare height, and the check boxes, separator and button
        // row follow in that order.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(ds.addButton)
                        .addGap(18, 18, 18)
                        .addComponent(ds.removeButton)
                        .addGap(0, 71, Short.MAX_VALUE))
                    .addComponent(ds.scrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(ds.checkStatusBox)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(ds.timestampBox)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(ds.separator, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(ds.redoButton, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 38, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(ds.leaderButton, javax.swing.GroupLayout.PREFERRED_SIZE, 38, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(ds.organizationButton, javax.swing.GroupLayout.PREFERRED_SIZE, 36, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
    }

  /**
   * Reads the two on/off applet parameters as lowercase substrings, so "OFF" or "turn_off" both
   * count as off. "off" hides a button, and the both-"on" check runs last so it overrides. A value
   * containing neither, or a missing parameter (kept as "null"), leaves the buttons as built.
   * RedoListener repeats this logic, so keep the two in step.
   */
  static void applyParameters(final mainform ds, final java.awt.event.ComponentEvent evt) {

        ds.organizationParam = ds.getParameter("func_ToChuc_On_Off");
        ds.organizationParam = String.valueOf(ds.organizationParam).toLowerCase();        
        ds.leaderParam = ds.getParameter("func_LanhDao_On_Off");
        ds.leaderParam = String.valueOf(ds.leaderParam).toLowerCase(); 
        
        if (ds.leaderParam.contains("off")) {
            
            ds.leaderButton.setVisible(false);
            // With leader signing off, the organization button has to be enabled here, since it is
            // then the only signing path and works from the table directly.
            ds.organizationButton.setEnabled(true);

        }

        if (ds.organizationParam.contains("off")) {
            
            ds.organizationButton.setVisible(false);
        }
             if(ds.leaderParam.contains("on")&& ds.organizationParam.contains("on")){
                 ds.leaderButton.setVisible(true);
            ds.organizationButton.setVisible(true);
            // With both steps on, organization stays disabled until a successful leader run
            // enables it.
            ds.organizationButton.setEnabled(false);
             }
       
        }
  

    /**
     * Adds the chosen files to the table, which is the input both signing listeners read when a
     * run starts.
     */
    static void addFiles(final mainform ds, final java.awt.event.MouseEvent evt) {

        JFileChooser fc = new JFileChooser();
        // Removing the chooser's current default filter leaves the PDF filter as the only choice
        // offered.
        fc.removeChoosableFileFilter(fc.getFileFilter());
        fc.setFileFilter(new ExtensionFileFilter("Tệp văn bản *.pdf", new String[]{"pdf"}));
        fc.setMultiSelectionEnabled(true);

        int openCheck = fc.showDialog(null, "Chọn tệp");
        // Cancelling or closing the chooser adds nothing.
        if (openCheck == JFileChooser.APPROVE_OPTION) { 
            File[] chosenFiles = fc.getSelectedFiles();
            for (File file : chosenFiles) {
                String filePath = file.getAbsolutePath().trim();
                // File.length also returns 0 for a path that does not exist, so such a file gets
                // the same warning.
                boolean empty = file.length() == 0;

                if (filePath.equals("")) {
                    continue;
                }
                // The warning does not stop the file from being added.
                if (empty) {
                    MESSAGE_BOX.warning("Nội dung tệp " +  file.getName()+" rỗng");
                }
                // Duplicates are skipped without any message, using containsFile's exact match.
                if (!ds.containsFile(filePath)) {
                    DefaultTableModel model = (DefaultTableModel) ds.table.getModel();
                    // Inserting at row 0 puts each file on top: if the chooser returns a.pdf then
                    // b.pdf, the table shows b.pdf first, then a.pdf, above any earlier rows.
                    model.insertRow(0, new Object[]{filePath});

                    ds.table.setModel(model);

                }
            }
        }

    }
}
