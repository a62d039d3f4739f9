/*
 * Shows spectrometer acquisitions as XY line charts in a single Swing window and lets the user
 * step a data-locked crosshair along the plot with the arrow keys. Data arrives through update,
 * which receives an AcquisitionStruct, a Boolean or a HashMap of full-width-half-max results. An
 * AcquisitionStruct becomes the current acquisition, may reset the track controls, and then passes
 * through AddNewDataset and PlotDataset, which choose raw or calibrated x values and give the
 * first track to the current chart. The chart in use is held in mCurrentPanel, which
 * setCurrentPanel keeps in step with the tab pane, and most chart reads go through it. Buttons and
 * menu items are wired to their actions through the add...Listener methods.
 */
package com.talrefen.mm.plugin.view;

import com.talrefen.mm.plugin.core.AcquisitionStruct;
import com.talrefen.mm.plugin.core.CalibrationType;
import com.talrefen.mm.plugin.util.AndorCommon;
import com.talrefen.mm.plugin.util.Calibration;
import com.talrefen.mm.plugin.util.TrackInfo;
import com.google.common.collect.Iterables;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SpringLayout;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.StandardTickUnitSource;
import org.jfree.chart.event.ChartChangeEvent;
import org.jfree.chart.event.ChartChangeListener;
import org.jfree.chart.event.ChartProgressEvent;
import org.jfree.chart.event.ChartProgressListener;
import org.jfree.chart.panel.CrosshairOverlay;
import org.jfree.chart.plot.Crosshair;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.DefaultXYDataset;
import org.jfree.ui.Layer;

/**
 * Acts as its own listener for tab switches, chart drawing and key presses, so all of these feed
 * the same crosshair and info-label state.
 */
public class MicrospecWindow extends PluginGUI implements ChangeListener, ChartProgressListener, ChartChangeListener, KeyListener
{
	/**
	 * Window size in pixels, also the base for the image panel (150 by 93 with integer division)
	 * and the bottom panel (900 by 250).
	 */
	private static final int WIDTH = 900;
	private static final int HEIGHT = 750;
	/**
	 * Domain-axis labels, chosen from the calibration type by SetUpMenuBar and PlotDataset.
	 */
	private static final String PIXELS = "Pixels";
	private static final String WAVELENGTH = "Wavelength(nm)";
	private static final String RAMAN = "Raman shift(cm-1)";
	private static final String EV = "Electron volt(eV)";
	
	/**
	 * generated serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Chart of the tab last passed to setCurrentPanel; getXYPlot, getYValue, the crosshair code
	 * and the chart listeners all read it, so it must be set before any data is plotted.
	 */
	private ChartPanel mCurrentPanel;
	/**
	 * One panel per tab, each holding the chart at the same index in mCharts.
	 */
	private JPanel[] mTabs;
	private ChartPanel[] mCharts;
	
	private SpringLayout mSpringLayout;
	private JLabel imgPlaceholder;
	
	
	private JMenuBar mMenuBar;
	private JMenu mFileMenu;
	private JMenu mAcqMenu;
	private JMenu mHelpMenu;
	private JMenu mSaveAsMenu;
	private JMenu mCalibrationMenu;
	private JMenuItem mTakeSignal;
	private JMenuItem mTakeBackground;
	private JMenuItem mAboutMenuItem;
	private JMenuItem mOpenMenuItem;
	private JMenuItem mAsciiMenuItem;
	private JCheckBoxMenuItem mBgCorrect;
	private JRadioButtonMenuItem rbPixel;
	private JRadioButtonMenuItem rbWavelength;
	private JRadioButtonMenuItem rbRaman;
	private JRadioButtonMenuItem rbEV;
	private ButtonGroup rbCalibration;
	private SaveDialog mSaveDiag;
	private OpenDialog mOpenDiag;

	private AboutDialog mAboutDiag;
	private ControlPanel mControls;

	private JTabbedPane mTabPane;
	private final static int NUM_TABS = 2;

	/**
	 * Starts as PIXELS, may be changed by SetUpMenuBar, and InitialiseCharts uses the value it
	 * holds at that moment as the first axis label.
	 */
	private String mXLabel = PIXELS;

	private String mYLabel = "Intensity (counts)";
	private String mYLabelBgCorrect = "Intensity (counts bg-correct)";
	
	private JPanel mMainPanel;
	private JPanel mBottomPanel;
	private InformationPanel mInfoPanel;
	private FullWidthHalfMaxPanel mFWHMPanel;
	private JPanel mImgPanel;
	
	private JToolBar mTools;
	
	private JButton mSignal;
	private JButton mBackground;
	private JButton mSave;
	private JButton mOpen;
	private JButton mLive;
	private JButton mMultiD;
	
	private AcquisitionStruct mCurrentAcqStruct;
	
	/**
	 * Points per track and number of tracks, copied from each incoming acquisition; the crosshair
	 * starts at index mWidth / 2 and moves only within 0 to mWidth - 1.
	 */
	private int mWidth;
	private int mHeight;
	private int mAcqType;
	private int mCurrentTrack;
	
	private ClassLoader classLoad;
	
	private boolean mIsImageMode;
	/**
	 * True for multi-dimensional or file-read acquisitions, the cases in which update shows the
	 * track controls.
	 */
	private boolean mSeriesActive;
	
	/**
	 * Name of the acquisition for which the controls were last reset; a different name makes
	 * update reset them again.
	 */
	private String mCurrentAcqName = "";
	
	/**
	 * Latest marker made by AddChartMarker; UpdateChartMarker and DeleteChartMarker act on it, so
	 * AddChartMarker must run first.
	 */
	private IntervalMarker mIntervalMarker;
	
	private static boolean mActive = false;
	
	/**
	 * Singleton state: getInstance(String) sets it and cleanup clears it.
	 */
	private static MicrospecWindow inst = null;
	
	/**
	 * Order matters: InitialiseComponents creates the tabs, controls and axis label that
	 * InitialiseCharts uses, and AddComponents lays out what both created.
	 */
	public MicrospecWindow(String pTitle)
	{
		super.setTitle(pTitle);		
		InitialiseComponents();
		InitialiseCharts();
		AddComponents();
	}
	
	/**
	 * Only the first call builds a window; later titles are ignored until cleanup clears the
	 * instance.
	 */
	public static MicrospecWindow getInstance(String pTitle)
	{
		if(inst == null)
		{
			inst = new MicrospecWindow(pTitle);
			mActive = true;
		}
		return inst;
	}
	
	/**
	 * Returns null before the first getInstance(String) call and after cleanup.
	 */
	public static MicrospecWindow getInstance()
	{
		return inst;
	}
	
	public static boolean getInstanceState()
	{		
		return mActive;
	}
	
	private void InitialiseComponents()
	{
		mMainPanel = new JPanel();
		mMainPanel.setBackground(Color.WHITE);
		mMainPanel.setLayout(new BoxLayout(mMainPanel, BoxLayout.Y_AXIS));
		mSpringLayout = new SpringLayout();
		classLoad= getClass().getClassLoader();
		URL iconUrl = classLoad.getResource("andorIcon.png");
		SetUpMenuBar();
		SetUpTabbedPane();
		InitialisePanels();	
		
		// Saving stays off until AddNewDataset has data to save; this call needs the ASCII item
		// from SetUpMenuBar and the Save button from InitialisePanels.
		setSaveEnabled(false); 
		
		mInfoPanel.updateLabels(0, 0);
		setPreferredSize(new Dimension(WIDTH, HEIGHT) );
		getContentPane().setBackground(Color.WHITE);
		setMinimumSize(new Dimension(WIDTH, HEIGHT));
		
		setIconImage(new ImageIcon(iconUrl).getImage());
		addKeyListener(this);
		
		this.setJMenuBar(mMenuBar);
	}
	
	private void InitialisePanels()
	{
		// The info and FWHM panels must exist before InitialiseBottomPanel adds them, and the
		// control panel before InitialiseCharts places it in a tab.
		InitialiseTopPanel();
		InitialiseInfoPanel();
		InitialiseFWHMPanel();
		InitialiseBottomPanel();
		InitialiseControlPanel();
		InitialiseToolbar();
	}	

	private void InitialiseToolbar()
	{
		mTools = new JToolBar();
		mTools.setFloatable(false);
		mTools.setBackground(Color.WHITE);
		// Load images for the toolbar
		URL signalUrl = classLoad.getResource("ACQUIRE.png");
		URL backUrl = classLoad.getResource("BACK.png");
		URL openUrl = classLoad.getResource("OPEN.png");
		URL saveUrl = classLoad.getResource("SAVE.png");
		URL liveURL = classLoad.getResource("Video.png");
		URL liveGrayURL = classLoad.getResource("video_grayscale.png");
		URL SettingsURL = classLoad.getResource("SETTINGS.png");
		
		mSignal = new JButton("Signal", new ImageIcon(signalUrl));
		mBackground = new JButton("Background", new ImageIcon(backUrl));
		mLive = new JButton("Live", new ImageIcon(liveURL));
		// This grayscale icon is shown while setLiveModeSelected(true) holds the button selected.
		mLive.setSelectedIcon(new ImageIcon(liveGrayURL));
		mOpen = new JButton("Open", new ImageIcon(openUrl));
		mSave = new JButton("Save", new ImageIcon(saveUrl));
		mMultiD = new JButton("Multi-D", new ImageIcon(SettingsURL));
		mSignal.setBackground(Color.WHITE);
		mBackground.setBackground(Color.WHITE);
		mLive.setBackground(Color.WHITE);
		mOpen.setBackground(Color.WHITE);
		mSave.setBackground(Color.WHITE);
		mMultiD.setBackground(Color.WHITE);
		
		mTools.add(mOpen);
		mTools.add(mSave);
		mTools.add(mMultiD);
		mTools.addSeparator();
		mTools.add(mSignal);
		mTools.add(mBackground);
		mTools.add(mLive);
	}
	
	private void InitialiseTopPanel()
	{
		mImgPanel = new JPanel();
		
		mImgPanel.setPreferredSize(new Dimension(WIDTH/6, HEIGHT/8));
		mImgPanel.setMaximumSize(new Dimension(WIDTH/6, HEIGHT/8));
		mImgPanel.setBackground(Color.WHITE);
		mImgPanel.setLayout(mSpringLayout);
		
		URL imageUrl = classLoad.getResource("andorLogo.jpg");

		imgPlaceholder = new JLabel(new ImageIcon(imageUrl));
	}
	
	private void InitialiseInfoPanel()
	{
		mInfoPanel = new InformationPanel(600, 187);	
	}
	
	private void InitialiseFWHMPanel()
	{
		mFWHMPanel = new FullWidthHalfMaxPanel(256, 250);
	}
	
	
	private void InitialiseBottomPanel()
	{
		mBottomPanel = new JPanel();
		mBottomPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		mBottomPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		mBottomPanel.setBackground(Color.WHITE);
		mBottomPanel.setPreferredSize(new Dimension(WIDTH, (HEIGHT/3)));
		mBottomPanel.add(mInfoPanel);
		mBottomPanel.add(mFWHMPanel);
	}
	
	private void InitialiseControlPanel()
	{
		// Created here so InitialiseCharts can put its panel under the first tab's chart.
		mControls = new ControlPanel("Kinetics");
	}
	
	private void SetUpMenuBar()
	{
		mMenuBar = new JMenuBar();
		
		mOpenMenuItem = new JMenuItem("Open...");
		
		mSaveAsMenu = new JMenu("Save As...");
		mAsciiMenuItem = new JMenuItem("ASCII");
		
		mSaveAsMenu.add(mAsciiMenuItem);
		
		mFileMenu = new JMenu("File");
		mFileMenu.add(mOpenMenuItem);
		mFileMenu.add(mSaveAsMenu);
		
		mTakeSignal = new JMenuItem("Signal");
		mTakeBackground = new JMenuItem("Background");
		mBgCorrect = new JCheckBoxMenuItem("Background Correct");
		mBgCorrect.setEnabled(false);
		
		mCalibrationMenu = new JMenu("Calibration");
		rbPixel = new JRadioButtonMenuItem("Pixel");
		rbWavelength = new JRadioButtonMenuItem("Wavelength (nm)");
		rbRaman = new JRadioButtonMenuItem("Raman (cm-1)");
		rbEV = new JRadioButtonMenuItem("eV");
		rbCalibration = new ButtonGroup();
		rbCalibration.add(rbPixel);
		rbCalibration.add(rbWavelength);
		rbCalibration.add(rbRaman);
		rbCalibration.add(rbEV);
		mCalibrationMenu.add(rbPixel);
		mCalibrationMenu.add(rbWavelength);
		mCalibrationMenu.add(rbRaman);
		mCalibrationMenu.add(rbEV);
		// At startup only Wavelength is honoured: it keeps Pixel and eV enabled and Raman only
		// with a positive Rayleigh wavelength, while any other type starts on Pixel with every
		// calibrated choice off until AddNewDataset checks the calibration again.
		if(Calibration.getInstance().GetCalibrationType() == CalibrationType.Wavelength)
		{
			rbWavelength.setSelected(true);
			// Because SetUpMenuBar runs before InitialiseCharts, the charts are built with a
			// wavelength axis label.
			mXLabel = WAVELENGTH;
			if(Calibration.getInstance().GetRayleighWavelength() <= 0)
			{
				rbRaman.setEnabled(false);
			}
		}
		else
		{
			rbPixel.setSelected(true);
			rbWavelength.setEnabled(false);
			rbRaman.setEnabled(false);
			rbEV.setEnabled(false);
		}
		
		mAcqMenu = new JMenu("Acquisition");
		mAcqMenu.add(mTakeSignal);
		mAcqMenu.add(mTakeBackground);
		mAcqMenu.add(mBgCorrect);
		
		mHelpMenu = new JMenu("Help");
		mAboutMenuItem = new JMenuItem("About");
		mHelpMenu.add(mAboutMenuItem);
		
		mAboutDiag = new AboutDialog();
		// The save dialog starts in an Andor folder under the working directory.
		mSaveDiag = SaveDialog.getInstance(this, System.getProperty("user.dir") + "\\Andor");
		mOpenDiag = OpenDialog.getInstance(this);

		mMenuBar.add(mFileMenu);
		mMenuBar.add(mAcqMenu);
		mMenuBar.add(mCalibrationMenu);
		mMenuBar.add(mHelpMenu);
	}
	
	private void SetUpTabbedPane()
	{
		mTabs = new JPanel[NUM_TABS];
		for(int i = 0; i < NUM_TABS; i++)
		{				
			mTabs[i] = new JPanel();
			mTabs[i].setBackground(Color.WHITE);
			mTabs[i].setLayout(new BoxLayout(mTabs[i], BoxLayout.Y_AXIS));
		}
		
		mTabPane = new JTabbedPane();
		mTabPane.setTabPlacement(JTabbedPane.BOTTOM);
		// Tab switches go to stateChanged, which makes the newly selected chart the current one.
		mTabPane.addChangeListener(this);
	}
	
	private void AddComponents()
	{
		mSpringLayout.putConstraint(SpringLayout.NORTH, imgPlaceholder, 20, SpringLayout.NORTH, mImgPanel);
		mSpringLayout.putConstraint(SpringLayout.WEST,   imgPlaceholder, 20, SpringLayout.WEST, mImgPanel);
		
		mImgPanel.add(imgPlaceholder);
		
		// Tab titles come from AndorCommon.ACQTYPES; the acquisition type later selects a tab by
		// the same index.
		for (int i = 0; i < NUM_TABS; i++)
			mTabPane.addTab(AndorCommon.ACQTYPES[i], mTabs[i]);
		
		add(mTools, BorderLayout.NORTH);
		mMainPanel.add(mImgPanel);
		mMainPanel.add(mTabPane);
		mMainPanel.add(mBottomPanel);
		add(mMainPanel);
		
		pack();
	}
	
	private void InitialiseCharts()
	{
		// Both charts start on one shared empty dataset; PlotDataset gives the current chart a
		// fresh dataset on every plot.
		DefaultXYDataset xy = new DefaultXYDataset();
		
		mCharts = new ChartPanel[NUM_TABS];
		
		for(int i = 0; i < NUM_TABS; i++) 
		{
			JFreeChart chart = ChartFactory.createXYLineChart(
					"",
					mXLabel,
					mYLabel,
					xy,
					PlotOrientation.VERTICAL,
					true,
					true,
					false);
		
			XYPlot xyplot = (XYPlot) chart.getPlot();		
			// Locking the crosshairs on data snaps them to plotted points, so the values read back
			// in chartProgress are real data values.
			xyplot.setDomainCrosshairLockedOnData(true);
			xyplot.setDomainCrosshairVisible(true);
			xyplot.setDomainCrosshairPaint(Color.RED);
			xyplot.setRangeCrosshairLockedOnData(true);
			xyplot.setRangeCrosshairVisible(true);
			xyplot.setRangeCrosshairPaint(Color.RED);
			
			xyplot.setBackgroundPaint(Color.WHITE);
			xyplot.getRenderer().setSeriesPaint(0, Color.BLUE);
			NumberAxis plotAxis = ((NumberAxis) xyplot.getRangeAxis());
			StandardTickUnitSource tickUnits = new StandardTickUnitSource();
			plotAxis.setStandardTickUnits(tickUnits);
		
			// Each chart reports drawing progress to chartProgress, which refreshes the info
			// labels.
			chart.addProgressListener(this);
		
			mCharts[i] = new ChartPanel(chart);
			mCharts[i].setMouseWheelEnabled(true);
			mTabs[i].add(mCharts[i]);
		}
		// Only the first tab carries the track controls, under its chart.
		mTabs[0].add(mControls.getPanel());
		// Set up the Crosshair overlay
		Crosshair crossHDom = new Crosshair();
		Crosshair crossHRange = new Crosshair();
		CrosshairOverlay crossHairOv = new CrosshairOverlay();
		crossHairOv.addDomainCrosshair(crossHDom);
		crossHairOv.addRangeCrosshair(crossHRange);
	}
	
	public InformationPanel getInfoPanel()
	{
		return mInfoPanel;
	}
	
	/**
	 * Goes through mCurrentPanel, so it can be used only after setCurrentPanel has run.
	 */
	public XYPlot getXYPlot()
	{
		return mCurrentPanel.getChart().getXYPlot();
	}
	
	public void SetImageDimensions(int pWidth, int pHeight)
	{
		mWidth = pWidth;
		mHeight = pHeight;
	}
	
	/**
	 * Sets the track selection and then replots track 0 of the current acquisition.
	 */
	public void ChangeDataset(final TrackInfo _Track)
	{
		mControls.setTrackInfo(_Track);
		PlotDataset(0);
	}
	
	public void SetTrackInfo(final TrackInfo _Track)
	{	
		mControls.setTrackInfo(_Track);
	}
	
	/**
	 * Replots the current acquisition without changing the track selection.
	 */
	public void updateDataset(){
		PlotDataset(0); // Update current returned track.
	}
	
	/**
	 * Labels the selected tab's chart, which after setCurrentPanel is the same chart as
	 * mCurrentPanel.
	 */
	private void setXAxisLabel(String label){
		int selectedIndex = mTabPane.getSelectedIndex();
		mCharts[selectedIndex].getChart().getXYPlot().getDomainAxis().setLabel(label);
	}
	
	/**
	 * Builds a one-series dataset from the current acquisition and puts it on the current chart;
	 * only data[0] is filled, so pTrackNum must be 0, which every caller passes.
	 */
	private void PlotDataset(int pTrackNum)
	{
		double[][][] data = new double[1][][];
		// Arrays.copyOf makes a new outer array holding the first two rows of mData[0], x values
		// then intensities, so replacing data[0][0] below leaves the acquisition's own array
		// unchanged while the rows themselves are shared.
		data[0] = Arrays.copyOf(mCurrentAcqStruct.mData[0], 2);
		// Live data in Pixel mode keeps raw x values; file data always keeps its stored x values,
		// though its axis label still follows the calibration type.
		if(Calibration.getInstance().GetCalibrationType() == CalibrationType.Pixel && !mCurrentAcqStruct.isReadFromFile())
		{
			mXLabel = PIXELS;
		}
		else
		{
			if(!mCurrentAcqStruct.isReadFromFile())
			{
				// Calibrated x values are cut, or padded with zeros, to the acquisition width so
				// they pair point for point with the intensities.
				data[0][0] = Arrays.copyOf(mCurrentAcqStruct.mCalibratedData, mCurrentAcqStruct.getWidth());
			}
			
			CalibrationType type = Calibration.getInstance().GetCalibrationType();
			
			if(type == CalibrationType.Wavelength)
			{
				mXLabel = WAVELENGTH;
			}
			else if(type == CalibrationType.Raman)
			{	
				mXLabel = RAMAN;
			}
			else if(type == CalibrationType.eV)
			{	
				mXLabel = EV;
			}
			else
			{
				mXLabel = PIXELS;
			}			
		}
		
		setXAxisLabel(mXLabel);
		
		mInfoPanel.updateLabels(mCurrentAcqStruct);
		
		DefaultXYDataset datasetXY = new DefaultXYDataset();
		
		String[][] dataValues = new String[mHeight][3];
		
		datasetXY.addSeries("Track " + (pTrackNum+1), data[pTrackNum]);
		dataValues[pTrackNum][0] = Integer.toString(pTrackNum+1);
		// These reads need at least one track and a positive width, since they index row 0 and
		// point mWidth / 2.
		dataValues[pTrackNum][1] = Double.toString(data[pTrackNum][0][mWidth/2]);
		dataValues[pTrackNum][2] = Double.toString(data[pTrackNum][1][mWidth/2]);
		
		XYPlot xy = getXYPlot();
		xy.setDataset(datasetXY);
		mCurrentTrack = pTrackNum;
		// Each new plot puts the crosshair back on the middle point.
		updateCrosshairPositions();
	}
	
	private void setYLabel(boolean bgCorrect){
		// The background-corrected label is used only when correction is on and the acquisition is
		// a SIGNAL one.
		String newLabel = (bgCorrect && mCurrentAcqStruct.getAcquisitionType() == AndorCommon.SIGNAL) ? mYLabelBgCorrect : mYLabel;
		XYPlot xy = getXYPlot();
		xy.getRangeAxis().setLabel(newLabel);
	}
	
	public void AddNewDataset(int pAcqType, AcquisitionStruct pAcqStruct)
	{
		mIsImageMode = pAcqStruct.getReadMode() == AndorCommon.IMAGE;
		
		CalibrationType type = Calibration.getInstance().GetCalibrationType();
		
		// Every choice is switched off first, so a choice ends up on only if the calibration check
		// or the switch below enables it.
		rbPixel.setEnabled(false);
		rbWavelength.setEnabled(false);
		rbRaman.setEnabled(false);
		rbEV.setEnabled(false);
		
		if(Calibration.getInstance().IsValid())
		{
			rbPixel.setEnabled(true);
			rbWavelength.setEnabled(true);
			rbEV.setEnabled(true);
			
			if(Calibration.getInstance().GetRayleighWavelength() > 0)
			{
				rbRaman.setEnabled(true);
			}
		}
		
		// The active type's button is always enabled and selected, even with an invalid
		// calibration; for example, an invalid calibration of type Raman leaves only Raman
		// enabled.
		switch(type)
		{
			case Pixel:
				rbPixel.setEnabled(true);
				rbPixel.setSelected(true);
				break;
			case Wavelength:
				rbWavelength.setEnabled(true);
				rbWavelength.setSelected(true);
				break;
			case Raman:
				rbRaman.setEnabled(true);
				rbRaman.setSelected(true);
				break;
			case eV:
				rbEV.setEnabled(true);
				rbEV.setSelected(true);
				break;
			default:
				rbPixel.setEnabled(true);
				rbPixel.setSelected(true);
				break;			
		}
		
		// The acquisition type is used directly as the tab index, so it must fall within the
		// NUM_TABS tabs.
		setCurrentPanel(pAcqType);
		
		// Plotting after the tab switch makes getXYPlot and setXAxisLabel target the chart of the
		// new tab.
		PlotDataset(0);
		
		setSaveEnabled(true);
	}

	/**
	 * The Save button and the ASCII menu item are always switched together.
	 */
	private void setSaveEnabled(boolean select) {
		mSave.setEnabled(select);
		mAsciiMenuItem.setEnabled(select); 
	}
	
	private void setBgCorrectEnabled(boolean select) {
		mBgCorrect.setEnabled(select);
	}
	
	public boolean isBgCorrectSelected(){
		return mBgCorrect.isSelected();
	}
	
	/**
	 * Data may run upwards or, in eV, downwards; a value that is missing gives a negative result,
	 * -(insertion point) - 1.
	 */
	private int getXIndex(double[] data, double  currentValue) {
		return AndorCommon.searchAxis(data, currentValue);
	}
	
	/**
	 * Reads item currentXIndex of series 0 in the current chart, so the index must lie within the
	 * plotted series.
	 */
	private double getYValue(int currentXIndex) {
		return mCurrentPanel.getChart().getXYPlot().getDataset().getYValue(0, currentXIndex);
	}
	
	/**
	 * Also called from stateChanged; setSelectedIndex with the index already selected fires no
	 * change event, so this does not call itself again. The FWHM panel shows only on the signal
	 * tab.
	 */
	private void setCurrentPanel(int tabNum){
		boolean isSignalTab = tabNum == AndorCommon.SIGNAL;
		mFWHMPanel.setVisible(isSignalTab);
		mCurrentPanel = mCharts[tabNum];
		mCurrentPanel.getChart().removeLegend();
		mTabPane.setSelectedIndex(tabNum);
		mAcqType = tabNum;
	}
	
	private void setCurrentAcquisitionStruct(AcquisitionStruct struct) {
		mCurrentAcqStruct = struct;
	}
	
	public AcquisitionStruct getCurrentAcquisitionStruct(){
		return mCurrentAcqStruct;
	}
	
	/**
	 * Direction 0 recentres the crosshair instead of stepping it.
	 */
	public void updateCrosshairPositions() {
		updateCrosshairPositions(0);
	}
	
	/**
	 * Moves the crosshair one plotted point left or right, or to the middle point when pDirection
	 * is 0, and copies the new values to the info panel.
	 */
	public void updateCrosshairPositions(int pDirection){
		// The x values of the plotted series: calibrated ones unless Pixel is chosen or the data
		// was read from a file, as in PlotDataset.
		double[] data = (Calibration.getInstance().GetCalibrationType() != CalibrationType.Pixel && !mCurrentAcqStruct.isReadFromFile()) ? mCurrentAcqStruct.mCalibratedData : mCurrentAcqStruct.mData[0][0] ;
		// With mWidth 1024 the starting point is data[512].
		double currentXPos = data[mWidth/2];
		int currentXIndex = getXIndex(data, currentXPos);
		if(AndorCommon.isNegative(currentXPos))
			currentXPos *= -1; // Take care of scaled negative pixels
		int newXIndex = 0;
		if(pDirection == 0) { // Initial update when new acquisition taken.
			newXIndex = currentXIndex;
		}
		else {
			currentXPos = mCurrentPanel.getChart().getXYPlot().getDomainCrosshairValue();
			currentXIndex = getXIndex(data, currentXPos);
			if(AndorCommon.isNegative(currentXPos))
				currentXPos *= -1; // Take care of scaled negative pixels
			// From index 512, the left arrow gives 511 and the right arrow gives 513.
			newXIndex = (pDirection == KeyEvent.VK_LEFT) ? (currentXIndex - 1) : (currentXIndex + 1);
		}
		// At index 1023 the right arrow gives 1024, which fails this check, so the crosshair stays
		// put.
		if(isWithinLimits(0, mWidth, newXIndex)) {
			double newYPos = getYValue(newXIndex);
			// x comes from the same array that PlotDataset plotted, so data[newXIndex] and item
			// newXIndex of the series name the same point.
			mCurrentPanel.getChart().getXYPlot().setDomainCrosshairValue(data[newXIndex], true);
			mCurrentPanel.getChart().getXYPlot().setRangeCrosshairValue(newYPos, true);
			mInfoPanel.updateLabels(mCurrentPanel.getChart().getXYPlot().getRangeCrosshairValue(), mCurrentPanel.getChart().getXYPlot().getDomainCrosshairValue());
		}
	}
	
	/**
	 * Lower bound inclusive, upper bound exclusive.
	 */
	private boolean isWithinLimits(int lower, int upper, int value){
		return (value >= lower && value < upper);
	}
	
	public void showAboutDialog()
	{
		mAboutDiag.ShowDialog(this);
	}
	
	/**
	 * Clears the singleton so the next getInstance(String) builds a new window; the window itself
	 * is not closed here.
	 */
	public void cleanup()
	{
		inst = null;
		mActive = false;
	}
	
	public ControlPanel getControlPanel()
	{
		return mControls;
	}
	
	public FullWidthHalfMaxPanel getFWHMPanel()
	{
		return mFWHMPanel;
	}

	/**
	 * Returns the first foreground domain marker of the selected tab's plot, so such a marker, for
	 * example one from AddChartMarker, must already exist there.
	 */
	public IntervalMarker getIntervalMarker() {
		Collection<?> temp = mCharts[mTabPane.getSelectedIndex()].getChart().getXYPlot().getDomainMarkers(Layer.FOREGROUND);
		return (IntervalMarker) Iterables.get(temp,0);
	}

	/**
	 * Each call makes a new half-transparent marker on the selected tab and keeps only that one in
	 * mIntervalMarker, so later updates and deletes reach only the latest marker.
	 */
	public void AddChartMarker(double start, double end) 
	{
		mIntervalMarker = new IntervalMarker(start, end);
		mIntervalMarker.setAlpha(0.5f);
		mCharts[mTabPane.getSelectedIndex()].getChart().getXYPlot().addDomainMarker(mIntervalMarker, Layer.FOREGROUND);
	}
	
	public void DeleteChartMarker()
	{
		// Removes the marker from whichever tab is selected now, so that tab must be the one that
		// was selected when the marker was added.
		mCharts[mTabPane.getSelectedIndex()].getChart().getXYPlot().removeDomainMarker(mIntervalMarker,Layer.FOREGROUND);
	}
	
	public ChartPanel getCurrentChartPanel()
	{
		return mCharts[mTabPane.getSelectedIndex()];
	}
	
	/**
	 * Returns JOptionPane.YES_OPTION or NO_OPTION, or CLOSED_OPTION when the dialog is dismissed.
	 */
	public int PromptForNewExposure()
	{	
		return JOptionPane.showConfirmDialog(this ,"Your background was acquired using different\nacquisition settings. Do you wish to continue with\nthis acquisition?", "Acquistion Warning", JOptionPane.YES_NO_OPTION);
	}
	
	@Override
	public void chartProgress(ChartProgressEvent event) {
		
		// Once drawing is finished the crosshair values that are locked on the data have been
		// updated, so they are read only then.
		if(event.getType() != ChartProgressEvent.DRAWING_FINISHED)
		{
			return;
		}
				
		// requestFocus gives key focus back to the window after a click on the chart, so arrow
		// keys still reach keyPressed.
		mInfoPanel.updateLabels(mCurrentPanel.getChart().getXYPlot().getRangeCrosshairValue(), mCurrentPanel.getChart().getXYPlot().getDomainCrosshairValue());
		requestFocus();
	}

	@Override
	public void chartChanged(ChartChangeEvent event) {
		// Does the same label refresh and focus request for chart change events.
		mInfoPanel.updateLabels(mCurrentPanel.getChart().getXYPlot().getRangeCrosshairValue(), mCurrentPanel.getChart().getXYPlot().getDomainCrosshairValue());
		requestFocus();
	}
	
	@Override
	public void stateChanged(ChangeEvent event) {
		// Only events from the tab pane switch the current chart.
		if(event.getSource() == mTabPane){
			setCurrentPanel(mTabPane.getSelectedIndex());
		}		
	}
	
	@Override
	public void keyReleased(KeyEvent event) {}
	
	@Override
	public void keyPressed(KeyEvent event) {
		// Both arrow key codes are non-zero, so passing them as the direction never reaches the
		// recentring branch.
		if(event.getKeyCode() == KeyEvent.VK_LEFT || event.getKeyCode() == KeyEvent.VK_RIGHT){
			updateCrosshairPositions(event.getKeyCode());
		}
	}

	@Override
	public void keyTyped(KeyEvent event) {
		
	}	
	
	@Override
	public void addSignalListener(ActionListener ae) {
		mSignal.addActionListener(ae);
		mTakeSignal.addActionListener(ae);
	}
	
	/**
	 * All four radio buttons share one listener, which must tell them apart by the event source.
	 */
	public void addcalibrationListener(ActionListener ae){
		rbPixel.addActionListener(ae);
		rbWavelength.addActionListener(ae);
		rbRaman.addActionListener(ae);
		rbEV.addActionListener(ae);
	}
	
	@Override
	public void addBgListener(ActionListener ae) {
		mBackground.addActionListener(ae);
		mTakeBackground.addActionListener(ae);
	}
	
	@Override
	public void addOpenListener(ActionListener ae){
		mOpen.addActionListener(ae);
		mOpenMenuItem.addActionListener(ae);
	}
	
	public void addLiveListener(ActionListener ae) {
		mLive.addActionListener(ae);
	}
	
	public void addMultiDListener(ActionListener ae){
		mMultiD.addActionListener(ae);
	}
	
	@Override
	public void addSaveListener(ActionListener ae) {
		mSave.addActionListener(ae);
		mAsciiMenuItem.addActionListener(ae);
	}	

	public void addAboutListener(ActionListener ae){
		mAboutMenuItem.addActionListener(ae);
	}
	
	/**
	 * An item listener runs on both checking and unchecking of the menu item.
	 */
	public void addBgCorrectListener(ItemListener ae){
		mBgCorrect.addItemListener(ae);
	}
	
	@Override
	public void update(Observable observable, Object arg) {
		if(arg instanceof AcquisitionStruct)
		{			
			AcquisitionStruct newAcq = (AcquisitionStruct)arg;
			// Width is points per track, height is the track count.
			SetImageDimensions(newAcq.getWidth(), newAcq.getTrackCount());
			
			mSeriesActive = newAcq.GetIsMultiDAcquisition() || newAcq.isReadFromFile();
			
			// The controls are reset only for series data and only when something changes: no
			// acquisition yet, a new name, a switch between file and live data, or a new dataset
			// size.
			if((mCurrentAcqStruct == null || !mCurrentAcqName.equals(newAcq.getAcquisitionName()) || mCurrentAcqStruct.isReadFromFile() != newAcq.isReadFromFile() 
					|| newAcq.getDatasetSize() != mCurrentAcqStruct.getDatasetSize()) && mSeriesActive)
			{
				mControls.resetTracks();							
				mCurrentAcqName = newAcq.getAcquisitionName();
				
				mControls.setEnabled(true);
				mControls.setVisible(true);
			
				setCurrentPanel(AndorCommon.SIGNAL);
				setCurrentAcquisitionStruct(newAcq);
				if(mCurrentAcqStruct.isReadFromFile())
				{
					// For example, a file holding 10 frames allows frame indexes 0 to 9, giving
					// TrackInfo(9, 0, 0, 0).
					int maxFrameIndex = (int)mCurrentAcqStruct.getDatasetSize() - 1;
					mControls.setMaximumTrackIndexes(new TrackInfo(maxFrameIndex, 0, 0, 0));
				}
				ChangeDataset(new TrackInfo(newAcq.getFrameIndex(),newAcq.getXYIndex(),newAcq.getChannelIndex(),newAcq.getZIndex()));
			}

			// Live data updates the controls to the acquisition's own indexes; file data keeps the
			// user's selection.
			if(!newAcq.isReadFromFile())
			{
				SetTrackInfo(new TrackInfo(newAcq.getFrameIndex(),newAcq.getXYIndex(),newAcq.getChannelIndex(),newAcq.getZIndex()));
			}
			
			// On the path without a reset, the new acquisition becomes current only here.
			setCurrentAcquisitionStruct(newAcq);
			
			// Single acquisitions hide the controls and clear their tracks.
			if(!mSeriesActive)
			{
				mControls.resetTracks();
				mControls.setEnabled(false);
				mControls.setVisible(false);
			}
			
			// The acquisition's type picks the tab, and the dataset is plotted there.
			AddNewDataset(mCurrentAcqStruct.getAcquisitionType(), mCurrentAcqStruct);
			setYLabel(mCurrentAcqStruct.isBgCorrected());

			// Adding a region is offered only while none is active.
			if(!mFWHMPanel.isROIActive())
			{
				mFWHMPanel.setButtonEnabled(FullWidthHalfMaxPanel.ADD_BUTTON,true);
			}
		}
		
		if(arg instanceof Boolean){
			// The flag switches the background-correct menu item on or off.
			setBgCorrectEnabled((Boolean) arg);
		}
		
		if(arg instanceof HashMap) 	{
			@SuppressWarnings("unchecked")
			HashMap<String, Double> temp = (HashMap<String, Double>) arg;
			double startpixel = 0;
			double endpixel = 0;
			// Region bounds become x values: calibrated ones when a valid non-pixel calibration is
			// chosen, otherwise the raw x values stored at those pixel indexes.
			if(Calibration.getInstance().GetCalibrationType() != CalibrationType.Pixel && Calibration.getInstance().IsValid())
			{
				startpixel = Calibration.getInstance().getXCal(mFWHMPanel.getStartPixel());
				endpixel = Calibration.getInstance().getXCal(mFWHMPanel.getEndPixel());
			}
			else
			{
				startpixel = mCurrentAcqStruct.mData[0][0][mFWHMPanel.getStartPixel()];
				endpixel = mCurrentAcqStruct.mData[0][0][mFWHMPanel.getEndPixel()];
			}

			// The marker must already exist from AddChartMarker before FWHM results arrive.
			UpdateChartMarker(startpixel, endpixel);			
			mFWHMPanel.setAllFWHMProperties(temp.get("fwhm_max"), temp.get("fwhm_pixel"), temp.get("fwhm_calib"),temp.get("fwhm_area"), temp.get("fwhm_correct_area"), temp.get("fwhm_signal_to_noise"));
		}
	}
	
	public void setLiveModeSelected(boolean b) 
	{
		mLive.setSelected(b);
	}

	/**
	 * Swaps reversed bounds, so (700, 650) becomes start 650 and end 700, since calibrated axes
	 * such as eV can turn pixel order around.
	 */
	public void UpdateChartMarker(double start, double end) 
	{
		if(start > end)
		{
			double temp = end;
			end = start;
			start = temp;
		}
		
		mIntervalMarker.setStartValue(start);
		mIntervalMarker.setEndValue(end);
	}	
}
