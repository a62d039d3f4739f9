package com.talrefen.mm.plugin.controller;

import com.talrefen.mm.plugin.core.AcquisitionStruct;
import com.talrefen.mm.plugin.core.CalibrationType;
import com.talrefen.mm.plugin.core.PluginCore;
import com.talrefen.mm.plugin.util.AndorCommon;
import com.talrefen.mm.plugin.util.Calibration;
import com.talrefen.mm.plugin.view.FWHMInputDialog;
import com.talrefen.mm.plugin.view.FullWidthHalfMaxPanel;
import com.talrefen.mm.plugin.view.MicrospecWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;

import javax.swing.JTextField;

import org.jfree.chart.plot.IntervalMarker;

/**
 * Defines responses to user interaction with ROI FWHM panel. 
 *
 */
public class FullWidthHalfMaxController implements ActionListener, FocusListener, KeyListener{
	
	/**
	 * mStartPixel and mEndPixel are data indices set on OK and reused by updateMarker after pans
	 * and zooms.
	 */
	private MicrospecWindow mMicWin;
	private FullWidthHalfMaxPanel mFWHMPnl;
	private PluginCore mPluginCore;
	private FWHMInputDialog mInputDiag;
	private int mStartPixel;
	private int mEndPixel;
	
	/**
	 * Constructor for Full Width Half Max controller, attaches 
	 * relevant listeners. 
	 * @param pMicWin. Main window object.
	 * @param pFWHMPnl. FWHM Panel object from main window.
	 * @param core. Reference to the processing interface.  
	 */
	public FullWidthHalfMaxController(MicrospecWindow pMicWin, FullWidthHalfMaxPanel pFWHMPnl, PluginCore core) {
		mMicWin = pMicWin;
		mFWHMPnl = pFWHMPnl; mFWHMPnl.addROIButtonsActionsListener(this);
		mPluginCore = core;
		// One dialog is built per controller and reused for every Add click.
		mInputDiag = new FWHMInputDialog(mMicWin, "Enter ROI");
		mInputDiag.addActionListener(this);
		mInputDiag.addFocusListener(this);
		mInputDiag.addKeyListener(this);
	}
	
	/**
	 * Method adds marker to chart representing ROI
	 * @param start
	 * @param end
	 */
	public void addMarker(double start, double end) {
		mMicWin.AddChartMarker(start, end);
	}
	
	/**
	 * Method updates position of marker relative to any 
	 * chart pan or zoom operations.
	 */
	public void updateMarker() {
		// Converts the stored indices back to axis values: through the calibration when valid,
		// otherwise from row [0][0] of the current data.
		if(Calibration.getInstance().IsValid()) {
			mMicWin.UpdateChartMarker(Calibration.getInstance().getXCal(mStartPixel),
					Calibration.getInstance().getXCal(mEndPixel));
		}
		else {
			mMicWin.UpdateChartMarker(mMicWin.getCurrentAcquisitionStruct().mData[0][0][mStartPixel], 
					mMicWin.getCurrentAcquisitionStruct().mData[0][0][mEndPixel]);
		}
	}

	/**
	 * Method removes marker from chart representing ROI
	 */
	public void deleteMarker() {
		mMicWin.DeleteChartMarker();
	}
	
	/**
	 * Responds to buttons in FWHM panel. 
	 */
	@Override
	public void actionPerformed(ActionEvent arg0) {
		Object src = arg0.getSource();
		// The OK/Cancel checks below are not chained to the button checks, so they run for every
		// event.
		String command = arg0.getActionCommand();
		
		// Add button clicked
		if(src.equals(mFWHMPnl.getButton(FullWidthHalfMaxPanel.ADD_BUTTON))){
			mInputDiag.showDialog();
		}
		
		// Delete button clicked
		else if(src.equals(mFWHMPnl.getButton(FullWidthHalfMaxPanel.DELETE_BUTTON))){
			
			// Delete current marker
			deleteMarker();
			
			// Switch over add and delete buttons
			mFWHMPnl.setButtonEnabled(FullWidthHalfMaxPanel.ADD_BUTTON, true);
			mFWHMPnl.setButtonEnabled(FullWidthHalfMaxPanel.DELETE_BUTTON, false);
			
			// Mark ROI as removed
			mFWHMPnl.setROIActive(false);
			mPluginCore.setROIPresent(false);
			// null with 0, 0 clears the FWHM state in the core.
			mPluginCore.setFWHMProperties(null, 0, 0);
		}
		
		// Qualify values entered on OK button click
		if(command.equals(FWHMInputDialog.OK)){
			
			// Check both values are numeric
			if(mInputDiag.isNumeric()){
				
				/**
				 * Check entered values are within sensor limits.
				 * Sensor limits are variable depending on X-axis calibration, must be adjusted accordingly
				 */
				double min = 1.0;
				// Limits start as 1-based pixel numbers, e.g. 1 to 1024 for a width of 1024;
				// uncalibrated lookups below read tempData[0] and tempData[1023].
				double max = mMicWin.getCurrentAcquisitionStruct().getWidth();
				
				// Pixel calibration keeps the raw pixel limits.
				if(Calibration.getInstance().GetCalibrationType() != CalibrationType.Pixel){
					if(Calibration.getInstance().GetCalibrationType() != CalibrationType.eV){
						if(Calibration.getInstance().IsValid()){
							min = Calibration.getInstance().getXCal(min);
							max = Calibration.getInstance().getXCal(max);
						}
						
						else{

							// Get point value
							double[] tempData = mMicWin.getCurrentAcquisitionStruct().mData[0][0];
							min = tempData[(int) (min-1)];
							max = tempData[(int) (max-1)];
						}
					}
					else{
						
						// Swap sensor limits for this case -  higher energy = lower pixel 
						double temp = max;
						
						if(Calibration.getInstance().IsValid()){
							max = Calibration.getInstance().getXCal(min);
							min = Calibration.getInstance().getXCal(temp);
						}
						else{
							
							// Get point value
							double[] tempData = mMicWin.getCurrentAcquisitionStruct().mData[0][0];
							max = tempData[(int) (min-1)];
							min = tempData[(int) (temp-1)];
						}
					}
				}
				// Limits must be set before isWithinSensorLimits, which checks against them.
				mInputDiag.setSensorLimits(min, max);
				
				// Check values are within sensor limits
				if(mInputDiag.isWithinSensorLimits()){
					mInputDiag.close();
					this.addMarker(mInputDiag.getStartValue(), mInputDiag.getEndValue());
					
					// Update panel to reflect add user definition of ROI
					mFWHMPnl.setButtonEnabled(FullWidthHalfMaxPanel.ADD_BUTTON, false);
					mFWHMPnl.setButtonEnabled(FullWidthHalfMaxPanel.DELETE_BUTTON, true);
					
					// Mark ROI as active
					mFWHMPnl.setROIActive(true);
					
					// ROI marker objects
					AcquisitionStruct struct = mMicWin.getCurrentAcquisitionStruct();
					IntervalMarker temp = mMicWin.getIntervalMarker();
					// Raw row [0][0] is searched unless a valid non-pixel calibration switches to
					// the calibrated data.
					double[] tempData = mMicWin.getCurrentAcquisitionStruct().mData[0][0];
					
					// Check for calibration case
					if(Calibration.getInstance().GetCalibrationType() != CalibrationType.Pixel){
						if(Calibration.getInstance().IsValid()){
							tempData = mMicWin.getCurrentAcquisitionStruct().mCalibratedData;
						}
					}
					
					// Find index of closest data point
					mStartPixel = getIndexByValue(tempData, temp.getStartValue());
					mEndPixel = getIndexByValue(tempData, temp.getEndValue());
					
					// A value between two points becomes its insertion point, e.g. -6 becomes 5
					if(AndorCommon.isNegative(mStartPixel)) mStartPixel = -mStartPixel - 1;
					if(AndorCommon.isNegative(mEndPixel)) mEndPixel = -mEndPixel - 1;
					// On a downward axis (eV) the start value lies at the higher index
					if(mStartPixel > mEndPixel){
						int swap = mStartPixel; mStartPixel = mEndPixel; mEndPixel = swap;
					}
					mFWHMPnl.setStartPixel(mStartPixel);
					mFWHMPnl.setEndPixel(mEndPixel);
					
					// Extract data from gathered info.
					double[] points = Arrays.copyOfRange(struct.mData[0][1], mStartPixel, mEndPixel);
	
					// Update core to reflect changes 
					mPluginCore.setROIPresent(true);
					// copyOfRange above excludes its end index, so points covers mStartPixel to
					// mEndPixel - 1, matching the end passed below.
					mPluginCore.setROIBoundaries(mStartPixel, mEndPixel);
					
					// Update core 
					mPluginCore.setFWHMProperties(points, mStartPixel, mEndPixel - 1);
				}
				
				// Values outside sensor limits  
				else{
					mInputDiag.LimitBreachError(min, max);
				}
				
			}
			
			// Values are not Numeric 
			else{
				mInputDiag.NonNumericError();
			}
		}
		
		// User cancelled operation 
		else if(command.equals(FWHMInputDialog.CANCEL)){
			mInputDiag.close();
		}
	}
	
	/**
	 * Method returns array index of value requested if it exists, otherwise
	 * the negative binary search result -(insertion point) - 1
	 * @param Array
	 * @param Value
	 * @return int
	 */
	private int getIndexByValue(double[] data, double value){ 	
			// The axis may run upwards or, in eV, downwards.
			return AndorCommon.searchAxis(data, value);
	} 
	

	/**
	 * Any source other than the start field is treated as the end field.
	 */
	@Override
	public void focusGained(FocusEvent arg0) {

		JTextField temp;
		
		// Start value gained focus
		if (arg0.getSource().equals(mInputDiag.getTextField(FWHMInputDialog.START_FIELD_ID)))
		{
			temp =  mInputDiag.getTextField(FWHMInputDialog.START_FIELD_ID);
		}
		
		// End value gained focus
		else
		{
			temp =  mInputDiag.getTextField(FWHMInputDialog.END_FIELD_ID);
		}
		temp.selectAll();
	}

	@Override
	public void focusLost(FocusEvent arg0){
		return;
	}

	/**
	 * Enter clicks OK unless the Cancel button has focus, so Enter never confirms past Cancel.
	 */
	@Override
	public void keyPressed(KeyEvent arg0) {
		
		// ENTER key pressed
		if(arg0.getKeyCode() == KeyEvent.VK_ENTER && !mInputDiag.getFocusOwner().equals(mInputDiag.getButton(FWHMInputDialog.CANCEL)))
		{
			mInputDiag.getButton(FWHMInputDialog.OK).doClick();
		}
	}

	@Override
	public void keyReleased(KeyEvent arg0){
		return;
	}

	@Override
	public void keyTyped(KeyEvent arg0) {
		return;
	}
}
