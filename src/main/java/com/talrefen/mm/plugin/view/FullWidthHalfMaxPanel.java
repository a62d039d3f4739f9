package com.talrefen.mm.plugin.view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.net.URL;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Implements the display of full width half max functionality on a panel
 *
 */
public class FullWidthHalfMaxPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	
	/**
	 * Buttons used for user interaction regarding ROI, add / delete
     */
	private JButton	mAddRoi;
	private JButton	mDelRoi;
	
	/**
	 * JTable variables
	 */
	private JScrollPane mTableScrollPane;
	private JTable mFWHMTable;
	
	/**
	 * Labels used on JTable
	 */
	private String mMax = "Maximum";
	private String mFWHMPix = "FWHM(Pixels)";
	private String mFWHMCal = "FWHM(Calibrated)";
	private String mFWHMArea = "Area";
	private String mFWHMCorrectArea = "Corrected Area";
	private String mFWHMSigNoise = "Signal to Noise";
	
	/**
	 * ROI Start / End pixel positions
	 * To aid in ROI panning
	 */
	private int mStartPixel, mEndPixel;
	
	//Loading application resources
	private ClassLoader mClassLoad;
	
	//Decimal formatters to be used for some of the FWHM values.
	private DecimalFormat mNormalDecFormat;
	private DecimalFormat mScientificDecFormat;
	
	/**
	 * Flag for ROI display status, active / passive
	 */
	private boolean mROIActive;
	
	/**
	 * Getter to the ROI Start pixel position
	 * @return
	 */
	public int getStartPixel()
	{
		return mStartPixel;
	}
	
	/**
	 * Set the Start Pixel position
	 * @param mStartPixel
	 * 			- Start position (zero based)
	 */
	public void setStartPixel(int mStartPixel)
	{
		// Stored as given; nothing here checks the value against the end pixel.
		this.mStartPixel = mStartPixel;
	}
	
	/**
	 * Getter to the end pixel position
	 * @return
	 */
	public int getEndPixel()
	{
		return mEndPixel;
	}
	
	/**
	 * Setter for end pixel position
	 * @param mEndPixel
	 * 			- End position (zero based)
	 */
	public void setEndPixel(int mEndPixel)
	{
		this.mEndPixel = mEndPixel;
	}

	/**
	 * Button naming constants
	 */
	public static String ADD_BUTTON = "AddROI";
	public static String DELETE_BUTTON = "DeleteROI";
	
	/**
	 * Default Constructor
	 */
	public FullWidthHalfMaxPanel()
	{
		// Creates no buttons or table, so every other method here throws NullPointerException on a
		// panel built this way.
		super();
	}
	
	/**
	 * Implements full width half maximum layout
	 * Consists of a table displaying various fwhm properties.
	 * Accompanied with two buttons to facilite add / delete ROI functionality
	 */
	public FullWidthHalfMaxPanel(int pWidth, int pHeight)
	{
		//Use default layout (FlowLayout)
		setPreferredSize(new Dimension(pWidth, pHeight - 20));
				
        //Add scroll pane to enable table scrolling
        mTableScrollPane = new JScrollPane();
        // Example: 300 x 200 gives a 300 x 180 panel holding a 280 x 180 scroll pane.
        mTableScrollPane.setPreferredSize(new Dimension(pWidth - 20, pHeight - 20));
        
        InitialiseComponents();
	}

	/**
	 * Initialise all panel components.
	 */
	private void InitialiseComponents()
	{
		mClassLoad = getClass().getClassLoader();
		
		// Both icons are looked up at the class path root; getResource returns null if one is
		// missing.
		URL addIconUrl = mClassLoad.getResource("ADDRECTROI.png");
		URL delIconUrl = mClassLoad.getResource("DELROI.png");
		
        mAddRoi	= new JButton(new ImageIcon(addIconUrl));
        mDelRoi = new JButton(new ImageIcon(delIconUrl));
        
        //Buttons start disabled until enabled externally
        mAddRoi.setEnabled(false);
        mDelRoi.setEnabled(false);
        
        mAddRoi.setToolTipText("Click to add an ROI to dataset");
        mDelRoi.setToolTipText("Click to remove an exisitng ROI from dataset");
        
        //Titled border around the panel with a white background
        setBackground(Color.white);
        setBorder(BorderFactory.createTitledBorder("Region of Interest / FWHM"));

        //Set up table model
        String[]   columnNames = {"Feature", "Value"};
        // The row order is fixed: the setters below write column 1 of rows 0 to 5 in this order.
        // Each value starts as "0.0" in blue HTML.
        Object[][] tableModel  = {{mMax, new StringBuilder("<html><font color=blue>").append(0.0).append("</font>").append("</html>").toString()},
        						  {mFWHMPix, new StringBuilder("<html><font color=blue>").append(0.0).append("</font>").append("</html>").toString()},
        						  {mFWHMCal, new StringBuilder("<html><font color=blue>").append(0.0).append("</font>").append("</html>").toString()},
        						  {mFWHMArea, new StringBuilder("<html><font color=blue>").append(0.0).append("</font>").append("</html>").toString()},
        						  {mFWHMCorrectArea, new StringBuilder("<html><font color=blue>").append(0.0).append("</font>").append("</html>").toString()},
        						  {mFWHMSigNoise, new StringBuilder("<html><font color=blue>").append(0.0).append("</font>").append("</html>").toString()}};

        
        /**
         * Table definition
         */
        mFWHMTable = new JTable(tableModel, columnNames);
        
        //Restrict user from interacting with the table
        mFWHMTable.setEnabled(false);
        mTableScrollPane.getViewport().add(mFWHMTable);
        mTableScrollPane.setBackground(Color.WHITE);
        
        //Initialise the decformats
        mNormalDecFormat = new DecimalFormat("#.####");
        // Areas use exponent notation; the other values use up to four decimals.
        mScientificDecFormat = new DecimalFormat("#.#####E0");
        
        //Add the components to the panel
        add(mAddRoi);
        add(mDelRoi);
        add(mTableScrollPane);
	}
	
	/**
	 * Add action listeners to the ROI buttons
	 * @param al
	 */
	public void addROIButtonsActionsListener(ActionListener al)
	{
		mAddRoi.addActionListener(al);
		mDelRoi.addActionListener(al);
	}
	
	/**
	 * Populates FWHM Maximum
	 */
	public void setFWHMMaxProperty(double max)
	{
		// Row 0, column 1. The value is wrapped in the same blue HTML as the initial cells.
		mFWHMTable.setValueAt(
				new StringBuilder("<html><font color=blue>")
				.append(mNormalDecFormat.format(max)).append("</font>").append("</html>")
				.toString(), 0, 1);
	}
	
	/**
	 * Populates FWHM pixels value
	 */
	public void setFWHMPixelProperty(double pixel)
	{
		mFWHMTable.setValueAt(
				new StringBuilder("<html><font color=blue>")
				.append(mNormalDecFormat.format(pixel)).append("</font>").append("</html>")
				.toString(), 1, 1);
	}
	
	/**
	 * Populates FWHM calibrated value
	 */
	public void setFWHMCalibProperty(double calib)
	{
		mFWHMTable.setValueAt(
				new StringBuilder("<html><font color=blue>")
				.append(mNormalDecFormat.format(calib)).append("</font>").append("</html>")
				.toString(), 2, 1);
	}
	
	/**
	 * Populates FWHM area value
	 */
	public void setFWHMAreaProperty(double area)
	{
		mFWHMTable.setValueAt(
				new StringBuilder("<html><font color=blue>")
				.append(mScientificDecFormat.format(area)).append("</font>").append("</html>")
				.toString(), 3, 1);
	}
	
	/**
	 * Populates FWHM Corrected area property
	 */
	public void setFWHMCorrectAreaProperty(double correctArea)
	{
		mFWHMTable.setValueAt(
			new StringBuilder("<html><font color=blue>")
	    	.append(mScientificDecFormat.format(correctArea)).append("</font>").append("</html>")
	    	.toString(), 4, 1);
	}
	
	/**
	 * Populates FWHM signal to noise property
	 */
	public void setFWHMSignalToNoiseProperty(double sigNoise)
	{
		mFWHMTable.setValueAt(
			new StringBuilder("<html><font color=blue>")
	    	.append(mNormalDecFormat.format(sigNoise)).append("</font>").append("</html>")
	    	.toString(), 5, 1);
	}
	
	/**
	 * Expose a method to allow updating of all FWHM properties at once
	 */
	public void setAllFWHMProperties(double fwhmMax, double fwhmPix, double fwhmCalib, double fwhmArea, double fwhmCorrectArea, double sigNoise)
	{
		setFWHMMaxProperty(fwhmMax);
		setFWHMPixelProperty(fwhmPix);
		setFWHMCalibProperty(fwhmCalib);
		setFWHMAreaProperty(fwhmArea);
		setFWHMCorrectAreaProperty(fwhmCorrectArea);
		setFWHMSignalToNoiseProperty(sigNoise);
	}

	/**
	 * Returns the Button handle to interact externally with the ROI functionality buttons
	 * @return
	 */
	public JButton getButton(String button)
	{
		JButton temp;
		
		// Case-sensitive match; any name other than ADD_BUTTON returns the delete button.
		if(button.equals(ADD_BUTTON))
		{
			temp = mAddRoi;
		}
		else
		{
			temp = mDelRoi;
		}
		
		return temp;
	}
	
	/**
	 * Sets the buttons to enable / disabled status
	 */
	public void setButtonEnabled(String button, boolean enabled)
	{
		// Any name other than ADD_BUTTON targets the delete button.
		if(button.equals(ADD_BUTTON))
		{
			mAddRoi.setEnabled(enabled);
		}
		else
		{
			mDelRoi.setEnabled(enabled);
		}
	}
	
	/**
	 * Is there an active ROI?
	 */
	public boolean isROIActive()
	{
		return mROIActive;
	}

	/**
	 * Setter for ROI active property
	 * @param active
	 */
	public void setROIActive(boolean active)
	{
		// Only stored. Nothing in this class acts on the flag besides isROIActive.
		this.mROIActive = active;
	}
}
