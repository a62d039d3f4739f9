package com.talrefen.mm.plugin.view;

import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.text.DecimalFormat;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Creates a Dialog to obtain user input for FWHM operations.
 *
 */
public class FWHMInputDialog extends JDialog
{
	public static String START_FIELD_ID = "start_field";
	public static String END_FIELD_ID = "end_field";
	
	public static String OK = "OK";
	public static String CANCEL = "Cancel";

	private static final long serialVersionUID = 1L;

	/**
	 * Minimum and Maximum sensor / lens tube / calibration limits as un-calibrated values (pixels)
	 */
	private double mSensorMin, mSensorMax;
	
	//Labels (static text)
	private JLabel mStartLbl;
	private JLabel mEndLbl;

	//Textboxes - for user input
	private JTextField mStartValueField;
	private JTextField mEndValueField;
	
	//Panel to contain the various components
	private JPanel mTextFieldPnl; //To press text field Labels and Textfields
	private JPanel mButtonPnl; //To house Ok Cancel
	
	private JButton mOk;
	private JButton mCancel;
	
	private DecimalFormat mDecFormat;
	
	//Values captured when the input is checked
	private double mReturnedStartValue;
	private double mReturnedEndValue;
	
	/**
	 * Constructor, sets dialog properties and initialises the GUI components.
	 * Dialog placed in the centre relative to parent
	 * 
	 * @param parent
	 *            - The parent window to place the dialog in the centre
	 * @param title
	 *            - The title, if any, to be used for the dialog
	 */
	public FWHMInputDialog(JFrame parent, String title)
	{
		super(parent, title);
		setLocationRelativeTo(parent);
		
		initComponents();
		setModal(true);
		
		//Layout the dialog box vertically
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		
		pack();
	}
	
	/**
	 * Base method to create all the required GUI components
	 */
	private void initComponents()
	{
		mTextFieldPnl = new JPanel();
		mButtonPnl = new JPanel();
		
		mStartLbl = new JLabel("Start:");
		mEndLbl   = new JLabel("End:");
		mStartValueField = new JTextField(10);
		mEndValueField   = new JTextField(10);
		
		mOk = new JButton(OK);
		mCancel = new JButton(CANCEL);
		
		//Add components to appropriate panels
		mTextFieldPnl.add(mStartLbl);
		mTextFieldPnl.add(mStartValueField);
		mTextFieldPnl.add(mEndLbl);
		mTextFieldPnl.add(mEndValueField);
		
		mButtonPnl.add(mOk);
		mButtonPnl.add(mCancel);
		
		// Up to four fraction digits and no trailing zeros: 2.5 gives "2.5" and 0.123456 gives
		// "0.1235".
		mDecFormat = new DecimalFormat("#.####");
		
		//Add the panels to the contentpane
		add(mTextFieldPnl);
		add(mButtonPnl);
	}
	
	/**
	 * Brings up the dialog to obtain the user input
	 */
	public void showDialog()
	{
		// The dialog is modal, so this call blocks until close() hides it.
		setVisible(true);
	}
	
	/**
	 * Link the listener to the various JComponents
	 */
	public void addActionListener(ActionListener ae)
	{
		// One listener serves both buttons. It can tell them apart by the action command, which is
		// the button text "OK" or "Cancel" by default.
		mOk.addActionListener(ae);
		mCancel.addActionListener(ae);
	}
	/**
	 * Link the focus listener to the textboxes / text fields.
	 */
	@Override
	public void addFocusListener(FocusListener fl)
	{
		// Focus listeners go to the two text fields only, not to the dialog.
		mStartValueField.addFocusListener(fl);
		mEndValueField.addFocusListener(fl);
	}
	
	/**
	 * Determine if the input value is a real number
	 * @return
	 */
	public boolean isNumeric()
	{
		boolean retVal = false;
		
		try
		{
			// If the end value fails to parse, the start value already written is reset to 0.0 in
			// the catch, so both are always cleared together. Empty fields fail here.
			mReturnedStartValue = Double.parseDouble(mStartValueField.getText());
			mReturnedEndValue   = Double.parseDouble(mEndValueField.getText());
			
			retVal = true;
		}
		catch(NumberFormatException ne)
		{
			mReturnedStartValue = 0.0;
			mReturnedEndValue = 0.0;
			
			retVal = false;
		}
		
		return retVal;
	}
	
	/**
	 * Convenience method for setting both sensor Minimum and Maximum limits
	 */
	public void setSensorLimits(double sensorMin, double sensorMax)
	{
		setSensorMinimumLimit(sensorMin);
		setSensorMaximumLimit(sensorMax);
	}
	
	/**
	 * Set the minimum sensor limit as supported by the sensor type
	 */
	public void setSensorMinimumLimit(double sensorMin)
	{
		this.mSensorMin = sensorMin;
	}
	
	/**
	 * Set the maximum sensor limit as supported by the sensor type
	 */
	public void setSensorMaximumLimit(double sensorMax)
	{
		this.mSensorMax = sensorMax;
	}
	
	/**
	 * Determine where both input values are within the sensor limit range.
	 * Consider number of pixels.
	 */
	public boolean isWithinSensorLimits()
	{
		// Uses the values captured by the last isNumeric call. The start must not be below the
		// minimum, the end must lie below the maximum and the start below the end, so both values
		// are in range. Example: limits 0 and 512 accept start 0 with end 511, but not end 512 nor
		// start 300 with end 200.
		return (mReturnedStartValue >= mSensorMin && mReturnedStartValue < mReturnedEndValue && mReturnedEndValue < mSensorMax);
	}
	
	/**
	 * Pop up an error message with the Non Numeric column value error message
	 */
	public void NonNumericError()
	{
		JOptionPane.showMessageDialog(this,
				"Values entered must be numeric and fields must not be empty",
				"Error", JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Pop up an error message with the range values error message
	 */
	public void LimitBreachError(double min, double max)
	{
		// Limits are shown with the same four-decimal format.
		JOptionPane.showMessageDialog(this,
				new StringBuilder("Values must be within sensor / calibration limits (")
				.append(mDecFormat.format(min)).append(", ")
				.append(mDecFormat.format(max)).append(")").toString(),
				"Error", JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Close dialog
	 */
	public void close()
	{
		setVisible(false);
	}
	
	/**
	 * Returns the captured start value
	 * @return
	 */
	public double getStartValue()
	{
		return mReturnedStartValue;
	}
	
	/**
	 * Returns the captured end value
	 * @return
	 */
	public double getEndValue()
	{
		return mReturnedEndValue;
	}
	
	/**
	 * Return handle to textfield for external decoration
	 * @return
	 */
	public JTextField getTextField(String id)
	{
		// Case-insensitive; any id other than START_FIELD_ID returns the end field.
		return (id.equalsIgnoreCase(START_FIELD_ID) ? mStartValueField : mEndValueField); 
	}
	
	/**
	 * Return handle to button for external decoration
	 * @return
	 */
	public JButton getButton(String id)
	{
		// Case-insensitive; any id other than OK returns the Cancel button.
		return (id.equalsIgnoreCase(OK) ? mOk : mCancel); 
	}
	
	/**
	 * Link the key listener to the text fields and the dialog itself
	 */
	@Override
	public void addKeyListener(KeyListener l)
	{
		// Unlike focus listeners, key listeners are added to the dialog too, so a key press can
		// reach the listener twice.
		mStartValueField.addKeyListener(l);
		mEndValueField.addKeyListener(l);
		super.addKeyListener(l);
	}
}
