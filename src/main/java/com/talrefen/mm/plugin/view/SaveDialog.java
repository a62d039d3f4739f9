/*
 * Holds a single save-file chooser that, once a name is approved, opens a modal dialog of options
 * for writing data as delimited text. Save records the save type and shows the chooser.
 * approveSelection appends that type's extension when the name has none and asks before
 * overwriting. Only on approval does Save hand the data and resolved path to the inner dialog.
 * That dialog captures the tab, separator and separate-file choices when OK is pressed, and
 * callers read them, along with getCloseResult, after showDialog returns. Data slot 0 holds the
 * signal and slot 1 the background.
 */
package com.talrefen.mm.plugin.view;

import com.talrefen.mm.plugin.core.AcquisitionStruct;
import com.talrefen.mm.plugin.core.DataUtility;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

@SuppressWarnings("serial")
public class SaveDialog extends CustomFileChooser
{
	private static final long serialVersionUID = 1L;
	private static final String TITLE = "Save As";

	private DataUtility mUtil;
	private String mDir, mFileName, mFullFilePath;
	private int mSaveType;
	private AcquisitionStruct[] mData;
	private JFrame mParent;
	private File mSelectedFile, mCurrentDir;
	private ASCIISaveOptionsDialog mSaveOptsDiag;

	private static SaveDialog inst;	

	private SaveDialog(JFrame parent, String currentDir)
	{
		super(parent);
		mDir = currentDir;
		mParent = parent;		
		mSaveOptsDiag = new ASCIISaveOptionsDialog(mParent);
		
	}

	/**
	 * As with OpenDialog, the first call fixes the parent and the directory; later arguments are
	 * ignored.
	 */
	public static SaveDialog getInstance(JFrame parent, String currentDir)
	{
		if (inst == null)
		{
			inst = new SaveDialog(parent, currentDir);
		}
		return inst;
	}

	public static SaveDialog getInstance()
	{
		return inst;
	}

	/**
	 * Returns the chooser's result. mData is replaced only on approval, so after a cancel
	 * getDataToSave still returns the previous data. Because the options dialog is modal, this
	 * returns only after that dialog closes.
	 */
	public int Save(int saveType, AcquisitionStruct[] data)
	{
		int ret = 0;
		
		mSaveType = saveType;
		ret = showSaveDialog(mParent);
		if (ret == APPROVE_OPTION)
		{
			mData = data;
			mSaveOptsDiag.showDialog(mData, mFileName, mFullFilePath);
		}
			
		return ret; 
	}

	/**
	 * Choosing No, or closing the prompt, keeps the chooser open for another name. Cancel closes it
	 * with CANCEL_OPTION, so Save skips the options dialog.
	 */
	@Override
	public void approveSelection()
	{
		// Extend file name as appropriate
		mFileName = addExtensionIfNeeded(this.getSelectedFile().getName(), getExtensionByIndex(mSaveType) );
		// Joins the parent directory with the extended name, e.g. "run1" in /data with extension
		// ext gives /data/run1.ext.
		mFullFilePath = new File(getSelectedFile().getParent(), mFileName).getPath();
		
		// Force re-evaluation of selected file variable
		this.setSelectedFile(new File(mFullFilePath));
		
		// Ask user to confirm to overwrite existing file
		if (FileExists(this.getSelectedFile()))
		{
			int response = JOptionPane.showConfirmDialog(this, "Are you sure you want to overwrite exiting file?", "Existing file", JOptionPane.YES_NO_CANCEL_OPTION);
			if (response == JOptionPane.NO_OPTION || response == JOptionPane.CLOSED_OPTION)
			{
				return;
			}
			else if (response == JOptionPane.CANCEL_OPTION)
			{
				this.cancelSelection();
				return;
			}
		}
		// Only this path closes the chooser with APPROVE_OPTION.
		super.approveSelection();
	}

	private boolean FileExists(File file)
	{
		return file.exists();
	}
	
	private String addExtensionIfNeeded(String fileName, String extension)
	{
		String newFileName = fileName;
		// Any dot counts as an extension, so "run.1" or ".data" are kept unchanged.
		int index = fileName.lastIndexOf(".");
		if (index == -1)
		{
			newFileName = newFileName + "." + extension;
		}
		
		return newFileName;
	}

	public ASCIISaveOptionsDialog getASCIISaveOptionsDialog()
	{
		return mSaveOptsDiag;
	}
	
	public AcquisitionStruct getDataToSave(int index)
	{
		return mData[index];
	}

	/**
	 * Modal options dialog; its result fields change only when OK is pressed.
	 */
	public class ASCIISaveOptionsDialog extends JDialog implements ActionListener
	{
		private static final long serialVersionUID = 1L;
		public static final int OK_OPTION = 1;
		public static final int CANCEL_OPTION = 2;
		
		/**
		 * These counts must equal the lengths of mTabStrings and mSepStrings, which the loops
		 * index.
		 */
		private static final int NUM_TAB_OPTIONS = 2, NUM_SEP_OPTIONS = 4;
		private final String[] mTabStrings = {"Signal", "Background"};
		private final String[] mSepStrings = {"Comma", "Tab", "Semicolon", "Space"};
	
		private JPanel mGroups, mButtons, mTabGroup, mSeparatorGroup;
		private ButtonGroup mTabButtonGroup, mSeparatorButtonGroup;
		private JRadioButton[] mTabRdos, mSepRdos;
		private JButton mOk, mCancel;
		private JPanel mCheckBoxPanel;
		private JCheckBox mSeparateFiles;
		private int mSelectedTab, mSelectedSeparator, mCloseResult;
		private boolean mSeparateFilesSelected;
		private String mFullFilePath;
		private AcquisitionStruct[] mData;
		
		private ASCIISaveOptionsDialog(JFrame parent)
		{
			setLocationRelativeTo(parent);
			this.init();
		}
		
		private void init()
		{
			this.setResizable(false);
			// initMainPanels must run before initGroupsPanel, which lays out mGroups;
			// initButtonsPanel then replaces the mButtons panel made earlier.
			this.getContentPane().setLayout(new BoxLayout(this.getContentPane(), BoxLayout.Y_AXIS));
			this.initMainPanels();
			this.initTabGroup();
			this.initSeparatorGroup();
			this.initGroupsPanel();
			this.initCheckBoxes();
			this.initButtonsPanel();
			this.add(mGroups);
			this.add(mCheckBoxPanel);
			this.add(mButtons);
			this.pack();
		}

		private void initTabGroup()
		{
			mTabGroup = new JPanel();
			mTabGroup.setBorder(BorderFactory.createTitledBorder("Tab"));
			mTabGroup.setLayout(new BoxLayout(mTabGroup, BoxLayout.Y_AXIS));
			mTabButtonGroup = new ButtonGroup();
			mTabRdos = new JRadioButton[NUM_TAB_OPTIONS]; 
			for (int i = 0; i < NUM_TAB_OPTIONS; i++)
			{
				mTabRdos[i] = new JRadioButton(mTabStrings[i]);
				mTabButtonGroup.add(mTabRdos[i]);
				mTabGroup.add(mTabRdos[i]);
			}
		}

		private void initSeparatorGroup()
		{
			mSeparatorGroup = new JPanel();
			mSeparatorGroup.setBorder(BorderFactory.createTitledBorder("Separator"));
			mSeparatorGroup.setLayout(new BoxLayout(mSeparatorGroup, BoxLayout.Y_AXIS));
			mSeparatorButtonGroup = new ButtonGroup();
			mSepRdos = new JRadioButton[NUM_SEP_OPTIONS];
			for (int i = 0; i < NUM_SEP_OPTIONS; i++)
			{
				mSepRdos[i] = new JRadioButton(mSepStrings[i]);
				mSeparatorButtonGroup.add(mSepRdos[i]);
				mSeparatorGroup.add(mSepRdos[i]);
			}
			// Comma is the default separator; the selection persists between showings.
			mSepRdos[0].setSelected(true);
		}
		
		private void initCheckBoxes()
		{
			mCheckBoxPanel = new JPanel();
			mSeparateFiles = new JCheckBox("Write each image to a separate file");
			mCheckBoxPanel.add(mSeparateFiles);
		}
	
		private void initGroupsPanel()
		{
			mGroups.setLayout(new BoxLayout(mGroups, BoxLayout.X_AXIS));
			mGroups.add(mTabGroup);
			mGroups.add(mSeparatorGroup);
		}
	
		private void initButtonsPanel()
		{
			mButtons = new JPanel();
			mButtons.setLayout(new BoxLayout(mButtons, BoxLayout.X_AXIS));
			
			mOk = new JButton("OK");
			mCancel = new JButton("Cancel");
			
			mOk.addActionListener(this);
			mCancel.addActionListener(this);
			
			mButtons.add(mOk);
			mButtons.add(mCancel);
		}
	
		private void initMainPanels()
		{
			mGroups = new JPanel();
			mButtons = new JPanel();
		}
		
		public void showDialog(AcquisitionStruct[] data, String fileName, String fullPath)
		{
			mData = data;
			mFullFilePath = fullPath;
			// Reads slots 0 and 1 of data, so the array needs at least two entries.
			mTabRdos[0].setEnabled(hasSignal());
			mTabRdos[1].setEnabled(hasBackground());
			this.selectEnabledRadioButton();
			// Closing the dialog with its window button leaves this result, so nothing is saved
			this.setCloseResult(CANCEL_OPTION);
			this.setTitle("Saving data as " + fileName);
			this.setModal(true);
			setVisible(true);
		}
		
		/**
		 * Selects each enabled option in turn; the shared ButtonGroup keeps only the last, so
		 * Background wins when both exist. If neither is enabled, the previous selection stays.
		 */
		private void selectEnabledRadioButton()
		{
			for (int i = 0; i < NUM_TAB_OPTIONS; i++)
			{
				if (mTabRdos[i].isEnabled())
				{
					mTabRdos[i].setSelected(true);
				}
			}
		}

		private void setCloseResult(int close)
		{
			mCloseResult = close;
		}
		
		private void setTabSelection(int selection)
		{
			mSelectedTab = selection;
		}

		private void setSepSelection(int selection)
		{
			mSelectedSeparator = selection;
		}
		
		private void setSeparateFiles(boolean selected)
		{
			mSeparateFilesSelected = selected;
		}
		
		/**
		 * Returns the first selected index, or buttons.length when none is selected, e.g. 2 for
		 * the tab group.
		 */
		private int getSelectionIndex(JRadioButton[] buttons)
		{
			int selection = 0;
			for (selection = 0; selection < buttons.length; selection++)
			{
				if (buttons[selection].isSelected())
				{
					break;
				}
			}
			return selection;
		}
		
		@Override
		public void actionPerformed(ActionEvent event)
		{
			// OK copies the widget state into fields; the getters report the choices from the last
			// OK press.
			if (event.getSource() == mOk)
			{
				this.setTabSelection(getSelectionIndex(mTabRdos));
				this.setSepSelection(getSelectionIndex(mSepRdos));
				this.setSeparateFiles(mSeparateFiles.isSelected());
				this.setCloseResult(OK_OPTION);
				this.setVisible(false);
			}
			
			if (event.getSource() == mCancel)
			{
				this.setCloseResult(CANCEL_OPTION);
				this.setVisible(false);
			}
		}

		public void addItemListener(ItemListener il)
		{
			// Only the Background option notifies the listener, which fires when it is selected or
			// deselected.
			mTabRdos[1].addItemListener(il);
		}
		
		public int getTabSelection()
		{
			return mSelectedTab;
		}
		
		public int getSepSelection()
		{
			return mSelectedSeparator;
		}
		
		public int getCloseResult()
		{
			return mCloseResult;
		}
		
		public boolean hasBackground()
		{
			return mData[1] != null;
		}
		
		public boolean hasSignal()
		{
			return mData[0] != null;
		}
		
		/**
		 * Sets the checkbox directly, while isSeparateFilesSelected reports the value captured at
		 * the last OK.
		 */
		public void setSeparateFilesSelected(boolean selected)
		{
			mSeparateFiles.setSelected(selected);
		}
		
		public boolean isSeparateFilesSelected()
		{
			return mSeparateFilesSelected;
		}
		
		public String getFilePath()
		{
			return mFullFilePath;
		}
		
		public void setSeparateFilesEnabled(boolean enabled)
		{
			mSeparateFiles.setEnabled(enabled);
		}
		
		public boolean isSeparateFilesEnabled()
		{
			return mSeparateFiles.isEnabled();
		}
	}
}
