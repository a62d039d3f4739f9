/*
 * Shows a white, titled two-column grid of HTML labels: a cursor readout of wavelength and
 * intensity, then twelve acquisition properties. The property labels are filled from the String
 * array held in mProps. That array arrives through the Observer update callback and is kept by
 * reference, not copied. updateLabels(AcquisitionStruct) later overwrites eleven of its slots in
 * place, leaving ROI as delivered, so an array of at least twelve entries must have come through
 * update first. Numeric readouts are shown with at most two decimals.
 */
package com.talrefen.mm.plugin.view;

import com.talrefen.mm.plugin.core.AcquisitionStruct;
import com.talrefen.mm.plugin.util.AndorCommon;
import com.talrefen.mm.plugin.util.Calibration;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.text.DecimalFormat;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

@SuppressWarnings("serial")
public class InformationPanel extends JPanel implements Observer
{
	private static final long serialVersionUID = 1L;

	/**
	 * Positions into both mProps and mPropLabelStrings; each value must match its caption's
	 * position, e.g. GRATING = 4 selects "Grating: ".
	 */
	private static final int CAMERA = 0, EXPOSURE = 1, READMODE = 2, ROI = 3, GRATING = 4, CENTRE_WAVELENGTH = 5,
												RAYLEIGH_WAVELENGTH = 6, CALIBRATIONTYPE = 7, CHANNEL = 8, XPOS = 9, YPOS = 10,
												ZPOS = 11;

	private SpringLayout mSpringLayout;
	private JLabel mWaveLabel, mCountsLabel;
	private String mWaveString = "<html><b>Wavelength (nm): </b>",
								 mCountsString = "<html><b>Intensity: </b>";
	private JLabel[] mPropLabels;
	private static final int NUM_PROPS = 12;
	private String[] mPropLabelStrings =
	{
		"Camera: ", "Exposure (ms): ", "Read Mode: ", "ROI: ", "Grating: ", "Centre Wavelength (nm): ",
		"Rayleigh Wavelength (nm): ", "Calibration Type: ", "Channel: ", "x pos: ", "y pos: ", "z pos: "
	};

	private String[] mProps;
	private DecimalFormat mDecFormat;

	public InformationPanel()
	{
		this.InitialiseComponents();
		this.AddComponents();
	}

	public InformationPanel(int pWidth, int pHeight)
	{
		// The preferred height is 20 pixels less than requested, so 300 becomes 280.
		this.setPreferredSize(new Dimension(pWidth, pHeight - 20));

		this.InitialiseComponents();
		this.AddComponents();
	}

	private void InitialiseComponents()
	{
		mSpringLayout = new SpringLayout();
		// "#.##" keeps at most two decimals and drops trailing zeros, so 532.456 shows as 532.46
		// and 1.0 as 1.
		mDecFormat = new DecimalFormat("#.##");
		mWaveLabel = new JLabel();
		mCountsLabel = new JLabel();
		mPropLabels = new JLabel[NUM_PROPS];
		for (int i = 0; i < NUM_PROPS; i++)
		{
			mPropLabels[i] = new JLabel();
		}

		this.setBackground(Color.WHITE);
		this.setBorder(BorderFactory.createTitledBorder("Information"));
		// Zero rows means rows grow as needed; the 14 labels fill 7 rows, with wavelength and
		// intensity sharing the first.
		this.setLayout(new GridLayout(0, 2));
	}

	private void AddComponents()
	{
		this.add(mWaveLabel);
		this.add(mCountsLabel);
		for (int i = 0; i < NUM_PROPS; i++)
		{
			this.add(mPropLabels[i]);
		}
	}
	
	/**
	 * The range value (intensity) comes first and the domain value (wavelength) second.
	 */
	public void updateLabels(double pRangePos, double pDomainPos)
	{
		mWaveLabel.setText(mWaveString + mDecFormat.format(pDomainPos) + "</html>");
		mCountsLabel.setText(mCountsString + mDecFormat.format(pRangePos) + "</html>");
	}
	
	private void updateProperties()
	{
		// Reads mProps[i] for every index up to NUM_PROPS, so the array must have at least twelve
		// entries; a null entry shows as the text "null".
		for (int i = 0; i < NUM_PROPS; i = i + 1)
		{
			mPropLabels[i].setText(
				"<html><b>"
				+ mPropLabelStrings[i]
				+ "</b>"
				+ mProps[i]
				+ "</html>"
			);
		}		
	}
	
	@Override
	public void update(Observable o, Object arg)
	{
		// Only property arrays are handled here
		if (arg instanceof String[])
		{
			mProps = (String[])arg;
			this.updateProperties();
		}
	}
	
	public void updateLabels(AcquisitionStruct pAcqData)
	{
		mProps[CAMERA] = pAcqData.getCamera();
		mProps[EXPOSURE] = Double.toString(pAcqData.getExposureTime());
		// The integer read mode is used directly as an index into AndorCommon.READMODES.
		mProps[READMODE] = AndorCommon.READMODES[pAcqData.getReadMode()];
		mProps[CALIBRATIONTYPE] = Calibration.getInstance().GetCalibrationTypeAsString();
		mProps[GRATING] = pAcqData.getGrating();
		mProps[CENTRE_WAVELENGTH] = Double.toString(pAcqData.getWavelength());
		mProps[RAYLEIGH_WAVELENGTH] = Double.toString(pAcqData.getRayleighWavelength());
		mProps[ZPOS] = Double.toString(pAcqData.getZStage());
		mProps[CHANNEL] = pAcqData.getChannelName();
		mProps[XPOS] = Double.toString(pAcqData.getXYStageX());
		mProps[YPOS] = Double.toString(pAcqData.getXYStageY());
		this.updateProperties();		
	}
}
