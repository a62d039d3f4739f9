package com.talrefen.mm.plugin.view;

import com.talrefen.mm.plugin.util.MDAFields;
import com.talrefen.mm.plugin.util.TrackInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Observable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.micromanager.MMStudio;

/**
 * Class for displaying time point-XY position-Z slice-Channel controls
 *
 */
public class ControlPanel extends Observable
{
	//Panel with all the controls
	private JPanel mPanel = new JPanel();
	
	//Container for current track info
	private TrackInfo mCurrentTrack;
	
	//Scroll bars
	private JScrollBar TBar, XYBar, ChannelBar, ZBar;
	
	//Text Fields
	private JTextField TtxtFld, XYtxtFld, ChanneltxtFld, ZtxtFld;
	
	//Labels
	private JLabel Tlbl, XYlbl, Channellbl, Zlbl;
	
	//True while UpdatePanel sets the bars, so only a move by the user reloads the series
	private boolean mSettingBars = false;
	
	/**
	 * Constructor, setting up the layout with an empty title
	 */
	public ControlPanel()
	{
		// Delegates with an empty title, so the border shows no text.
		this("");
	}
	
	/**
	 * Constructor, setting up the layout
	 * @param pTitle - The title of the panel
	 */
	public ControlPanel(String pTitle)
	{
		//Add a grid layout
		mPanel.setLayout(new GridLayout(2, 6, 2, 2));
		
		//Add a border
		TitledBorder border = new TitledBorder(pTitle);
		// The title sits above the bottom edge of the border and is centred.
		border.setTitlePosition(TitledBorder.ABOVE_BOTTOM);
		border.setTitleJustification(TitledBorder.CENTER);
		mPanel.setBorder(border);
		
		//Initialise the components
		InitialiseComponents();
		
		//Add the components to the panel
		AddComponents();
		
		//Hide before use
		mPanel.setVisible(false);
	}
	
	/**
	 * Returns the primary panel to be added to the control panel in the GUI
	 */
	public JPanel getPanel()
	{
		return mPanel;
	}
	
	/**
	 * Initialises all the JPanel components
	 */
	private void InitialiseComponents()
	{
		//Set the background color of the panel
		mPanel.setBackground(Color.WHITE);
		
		//TIME POINT TRACK
		Tlbl = new JLabel("T : ", JLabel.RIGHT);
		// The bar starts with range 0..1 and extent 1. Raising the minimum to 1 leaves value 1,
		// extent 0 and maximum 1. With extent 0 the maximum itself can be reached, so bar values
		// are one-based: index 0 shows as 1.
		TBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 1, 0, 1);
		TBar.setMinimum(1);
		TtxtFld = new JTextField("1");
		TtxtFld.setMaximumSize(new Dimension(50, 20));
		TtxtFld.setHorizontalAlignment(JTextField.CENTER);
		TBar.addAdjustmentListener(new MyAdjustmentListener());
		TtxtFld.addActionListener(new MyActionListener(MDAFields.TIMEPOINT));
		
		//XY POSITION TRACK
		XYlbl = new JLabel("XY Pos : ", JLabel.RIGHT);
		XYBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 1, 0, 1);
		XYBar.setMinimum(1);
		XYtxtFld = new JTextField("1");
		XYtxtFld.setMaximumSize(new Dimension(50, 20));
		XYtxtFld.setHorizontalAlignment(JTextField.CENTER);
		XYBar.addAdjustmentListener(new MyAdjustmentListener());
		XYtxtFld.addActionListener(new MyActionListener(MDAFields.XYPOS));

		//CHANNEL TRACK
		Channellbl = new JLabel("Channel : ", JLabel.RIGHT);
		ChannelBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 1, 0, 1);
		ChannelBar.setMinimum(1);
		ChanneltxtFld = new JTextField("1");
		ChanneltxtFld.setMaximumSize(new Dimension(50, 20));
		ChanneltxtFld.setHorizontalAlignment(JTextField.CENTER);
		ChannelBar.addAdjustmentListener(new MyAdjustmentListener());
		ChanneltxtFld.addActionListener(new MyActionListener(MDAFields.CHANNEL));

		//Z SLICE TRACK
		Zlbl = new JLabel("Z Slice : ", JLabel.RIGHT);
		ZBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 1, 0, 1);
		ZBar.setMinimum(1);
		ZtxtFld = new JTextField("1");
		ZtxtFld.setMaximumSize(new Dimension(50, 20));
		ZtxtFld.setHorizontalAlignment(JTextField.CENTER);
		ZBar.addAdjustmentListener(new MyAdjustmentListener());
		ZtxtFld.addActionListener(new MyActionListener(MDAFields.ZSLICE));

		//Initialse current track info
		mCurrentTrack = new TrackInfo(0, 0, 0, 0);
	}
	
	/**
	 * Add the components to the panel
	 */
	private void AddComponents()
	{
		//Assemble everything on the panel
		mPanel.add(Tlbl);
		// The add order fills the 2x6 grid row by row. T and XY go on the first row, Channel and Z
		// on the second.
		mPanel.add(TBar);
		mPanel.add(TtxtFld);
		mPanel.add(XYlbl);
		mPanel.add(XYBar);
		mPanel.add(XYtxtFld);
		mPanel.add(Channellbl);
		mPanel.add(ChannelBar);
		mPanel.add(ChanneltxtFld);
		mPanel.add(Zlbl);
		mPanel.add(ZBar);
		mPanel.add(ZtxtFld);
	}
	
	
	/**
	 * Enable/disable the controls
	 */
	public void setEnabled(boolean enabled)
	{
		// UpdatePanel later re-enables each bar and field from its own maximum, so this state
		// holds only until the next update.
		TBar.setEnabled(enabled);
		XYBar.setEnabled(enabled);
		ChannelBar.setEnabled(enabled);
		ZBar.setEnabled(enabled);
		TtxtFld.setEnabled(enabled);
		XYtxtFld.setEnabled(enabled);
		ChanneltxtFld.setEnabled(enabled);
		ZtxtFld.setEnabled(enabled);
		Tlbl.setEnabled(enabled);
		XYlbl.setEnabled(enabled);
		Channellbl.setEnabled(enabled);
		Zlbl.setEnabled(enabled);
		mPanel.setEnabled(enabled);
	}
	
	/**
	 * Toggle the panel visibility
	 */
	public void setVisible(boolean visible)
	{
		mPanel.setVisible(visible);
	}
	
	/**
	 * Does not add anything; always returns null
	 */
	public Component add(Component comp)
	{
		return null;
	}

	/**
	 * Update the locations of the track.
	 */
	public void setTrackInfo(TrackInfo _trackInfo)
	{
		// Keeps the passed object itself. Later slider or text changes write into it through
		// updateCurrentTrack.
		mCurrentTrack = _trackInfo;
		UpdatePanel(false);
	}

	/**
	 * Update the panel with the current values and maximums for each track
	 */
	private void UpdatePanel(boolean reset)
	{
		mSettingBars = true;
		//Update for T
		if (TBar.getMaximum() <= mCurrentTrack.t || reset == true)
			TBar.setMaximum(mCurrentTrack.t + 1);
		// Without reset the maximum only grows, so positions already seen stay reachable. Example:
		// t = 4 raises the maximum to 5 and sets value and text to 5. setValue fires
		// MyAdjustmentListener when the value changes, which then notifies no one. A track is
		// disabled while it has only one position (maximum 1).
		TBar.setValue(mCurrentTrack.t + 1);
		TtxtFld.setText(Integer.toString(mCurrentTrack.t + 1));
		TBar.setEnabled(TBar.getMaximum() > 1);
		TtxtFld.setEnabled(TBar.getMaximum() > 1);

		//Update for XY
		if (XYBar.getMaximum() <= mCurrentTrack.xy || reset == true)
			XYBar.setMaximum(mCurrentTrack.xy + 1);
		XYBar.setValue(mCurrentTrack.xy + 1);
		XYtxtFld.setText(Integer.toString(mCurrentTrack.xy + 1));
		XYBar.setEnabled(XYBar.getMaximum() > 1);
		XYtxtFld.setEnabled(XYBar.getMaximum() > 1);

		//Update for Channel
		if (ChannelBar.getMaximum() <= mCurrentTrack.ch || reset == true)
			ChannelBar.setMaximum(mCurrentTrack.ch + 1);
		ChannelBar.setValue(mCurrentTrack.ch + 1);
		ChanneltxtFld.setText(Integer.toString(mCurrentTrack.ch + 1));
		ChannelBar.setEnabled(ChannelBar.getMaximum() > 1);
		ChanneltxtFld.setEnabled(ChannelBar.getMaximum() > 1);

		//Update for Z
		if (ZBar.getMaximum() <= mCurrentTrack.z || reset == true)
			ZBar.setMaximum(mCurrentTrack.z + 1);
		ZBar.setValue(mCurrentTrack.z + 1);
		ZtxtFld.setText(Integer.toString(mCurrentTrack.z + 1));
		ZBar.setEnabled(ZBar.getMaximum() > 1);
		ZtxtFld.setEnabled(ZBar.getMaximum() > 1);
		mSettingBars = false;
	}
	
	/**
	 * Return the current scrollbar positions
	 * @return
	 */
	public TrackInfo getTrackInfo()
	{
		// Returns the live object, which updateCurrentTrack keeps overwriting, not a snapshot.
		return mCurrentTrack;
	}
	
	/**
	 * Initialises the scrollbars. Called between acquisitions.
	 */
	public void resetTracks()
	{
		// reset = true lets every maximum shrink back to 1, which disables all four tracks.
		mCurrentTrack = new TrackInfo(0, 0, 0, 0);
		UpdatePanel(true);
	}
	
	/**
	 * Update the values on the scroller if the textfield is updated.
	 * @param _scroller
	 * @param _txtFld
	 */
	public void UpdateScrollBarAndTextField(JScrollBar _scroller, JTextField _txtFld)
	{
		// Starts from the bar position, so if parsing fails the field is set back to it.
		int value = _scroller.getValue();
		
		try
		{
			//Get the current value from the textfield
			value = TryParseInt(_txtFld.getText());
			// Out-of-range input is clamped rather than rejected. Example: maximum 5, text "9"
			// gives 5 and text "0" gives 1.
			if (value < _scroller.getMinimum())
				value = _scroller.getMinimum();
			else if (value > _scroller.getMaximum())
				value = _scroller.getMaximum();
			
			_scroller.setValue(value);
			_txtFld.setText(Integer.toString(value));
		}
		catch (Exception ex)
		{
			//If text cannot be parsed, revert back to the scroll bar value
			_txtFld.setText(Integer.toString(value));
		}
	}
	
	/**
	 * Update the scroller positions when values changed.
	 */
	private void updateCurrentTrack()
	{
		// Bars are one-based and TrackInfo indices are zero-based, hence the minus one.
		mCurrentTrack.t = TBar.getValue() - 1;
		mCurrentTrack.xy = XYBar.getValue() - 1;
		mCurrentTrack.ch = ChannelBar.getValue() - 1;
		mCurrentTrack.z = ZBar.getValue() - 1;
	}
	
	/**
	 * Listener to the scroll bars. Update the text boxes whenever the scroll
	 * bar is moved. Observers are not notified while an acquisition or live
	 * mode is running.
	 * 
	 */
	class MyAdjustmentListener implements AdjustmentListener
	{
		@Override
		public void adjustmentValueChanged(AdjustmentEvent e)
		{
			// Text fields follow the bars even while acquisition or live mode blocks the
			// notification below.
			TtxtFld.setText(Integer.toString(TBar.getValue()));
			XYtxtFld.setText(Integer.toString(XYBar.getValue()));
			ChanneltxtFld.setText(Integer.toString(ChannelBar.getValue()));
			ZtxtFld.setText(Integer.toString(ZBar.getValue()));
			
			if (mSettingBars)
				return;

			if (MMStudio.getInstance().isAcquisitionRunning())
				return;

			if (MMStudio.getInstance().isLiveModeOn())
				return;
			
			//Update the scrollers record if the slider value itself is updated
			updateCurrentTrack();
			// java.util.Observable calls no observers unless setChanged comes first.
			setChanged();
			notifyObservers();
		}
	}

	/**
	 * Action handler for when enter key is pressed while value is in text box
	 */
	class MyActionListener implements ActionListener
	{
		private int txtFieldType;
		
		public MyActionListener(int _txtFieldType)
		{
			txtFieldType = _txtFieldType;
		}
		
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The field given at construction selects the pair. Case ZSLICE runs on into the break
			// of -1. Any other index updates nothing, but observers are still notified.
			switch (txtFieldType)
			{
				case MDAFields.TIMEPOINT :
					UpdateScrollBarAndTextField(TBar, TtxtFld);
					break;
				case MDAFields.XYPOS :
					UpdateScrollBarAndTextField(XYBar, XYtxtFld);
					break;
				case MDAFields.CHANNEL :
					UpdateScrollBarAndTextField(ChannelBar, ChanneltxtFld);
					break;
				case MDAFields.ZSLICE :
					UpdateScrollBarAndTextField(ZBar, ZtxtFld);
				case -1:
					break;
			}
			
			// Unlike the scroll bar listener, this notifies observers even during acquisition or
			// live mode.
			updateCurrentTrack();
			setChanged();
			notifyObservers();
		}
	}
	
	/**
	 * Key listener handler. Tab or Enter key press event
	 */
	class MyKeyListener implements KeyListener
	{
		private int txtFieldType;
		
		public MyKeyListener(int _txtFieldType)
		{
			txtFieldType = _txtFieldType;
		}
		
		@Override
		public void keyPressed(KeyEvent e)
		{
		}
		@Override
		public void keyReleased(KeyEvent e)
		{
			// Observers are notified on every key release; only Enter and Tab also sync the bar
			// and field.
			int kc = e.getKeyCode();
			
			//If it is 'enter' or 'tab', it should update its value immediately.
			if (kc == KeyEvent.VK_ENTER || kc == KeyEvent.VK_TAB)
			{
				switch (txtFieldType)
				{
					case MDAFields.TIMEPOINT :
						UpdateScrollBarAndTextField(TBar, TtxtFld);
						break;
					case MDAFields.XYPOS :
						UpdateScrollBarAndTextField(XYBar, XYtxtFld);
						break;
					case MDAFields.CHANNEL :
						UpdateScrollBarAndTextField(ChannelBar, ChanneltxtFld);
						break;
					case MDAFields.ZSLICE :
						UpdateScrollBarAndTextField(ZBar, ZtxtFld);
					case -1:
						break;
				}
			}
			
			updateCurrentTrack();
			setChanged();
			notifyObservers();
		}
		
		@Override
		public void keyTyped(KeyEvent e)
		{
		}
	}

	/**
	 * Convert the test in a textfield to an integer.
	 * 
	 * @param pInput
	 *            - The string to convert
	 * @return The integer if the string can be converted to integer
	 */
	public int TryParseInt(String pInput) throws Exception
	{
		// Throws NumberFormatException for empty text, non-digits or values outside the int range.
		return Integer.parseInt(pInput);
	}

	/**
	 * Setting the maximum slider positions manually, without having to acquire
	 * anything first.
	 * 
	 * @param _trackInfo
	 *            - The maximum indices to be allocated to each track
	 */
	public void setMaximumTrackIndexes(TrackInfo _trackInfo)
	{
		//Update the maximum index
		//Back up the track info
		TrackInfo info = mCurrentTrack; 
		
		// The first pass, with reset, takes the maximums from _trackInfo. The second pass restores
		// the previous position without reset, so those maximums stay. Example: maximums (9, 0, 2,
		// 4) give bars up to 10, 1, 3 and 5. A restored position above a new maximum raises that
		// maximum again.
		mCurrentTrack = _trackInfo;

		UpdatePanel(true);
		mCurrentTrack = info;
		UpdatePanel(false);
	}
}
