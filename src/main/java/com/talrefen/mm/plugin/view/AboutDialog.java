/*
 * Builds a fixed-size, modal About window with a logo, a wrapped description and a version line.
 * The constructor does all of the construction: SetupComponents creates the widgets and reads the
 * logo and version.properties from the classpath through Version, then SetLayouts pins each widget
 * with SpringLayout offsets measured from the logo. ShowDialog only positions and shows it.
 */
package com.talrefen.mm.plugin.view;

import com.talrefen.mm.plugin.util.Version;

import java.awt.Color;
import java.awt.Dimension;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SpringLayout;

import org.micromanager.utils.ReportingUtils;

public class AboutDialog extends JDialog
{
	private static final long serialVersionUID = 1L;
	
	private String mVersion;
	
	private String mAbout;

	private JTextArea mAboutText;

	private JLabel mVersionText;

	private SpringLayout mSpringLayout;

	private JLabel mAndorLogoPlaceHolder;

	private JScrollPane mAboutTextScrollPane;

	private ClassLoader classLoad = this.getClass().getClassLoader();
	
	/**
	 * Constructor
	 * TODO: Add logic allowing for passing in of parameters
	 */
	public AboutDialog()
	{
		InitialiseDialog();
	}

	/**
	 * Displays the about dialog, centered to frame passed
	 * @param parent The parent frame to centre this dialog in
	 */
	public void ShowDialog(JFrame parent)
	{
		// The dialog is positioned before it is shown, since setVisible on a modal dialog blocks
		// until the dialog is closed.
		setLocationRelativeTo(parent);
		ShowDialog();
	}

	public void ShowDialog()
	{
		setVisible(true);
	}

	/**
	 * Initialises components & layout for dialog
	 */
	private void InitialiseDialog()
	{
		//Default bounds
		setSize(new Dimension(300, 400));

		// The widgets must exist before the add calls below use them.
		SetupComponents();

		add(mAndorLogoPlaceHolder);
		add(mAboutTextScrollPane);
		add(mVersionText);

		setTitle("About");
		setResizable(false);
		getContentPane().setBackground(Color.WHITE);
		setModal(true);
	}

	/**
	 * Sets up components and layout
	 * TODO: Make layout dynamic to handle resize events
	 */
	private void SetupComponents()
	{

		mAbout = "This Micro-Manager plugin captures acquisition data from Andor cameras and plots said data on a chart";

		mAboutText = new JTextArea(4,25);
		mAboutText.setEditable(false);
		mAboutText.setLineWrap(true);		
		mAboutText.setWrapStyleWord(true);
		mAboutText.setBackground(Color.WHITE);
		mAboutText.setText(mAbout);
		
		mAboutTextScrollPane = new JScrollPane(mAboutText);
		
		URL imageUrl         = classLoad.getResource( "andorLogo.jpg" ); 
		URL versionFileUrl   = classLoad.getResource( "version.properties" ); 
		
		try {
			// One try covers both reads: if the logo fails, Version.load is skipped too and
			// mVersion stays null.
			mAndorLogoPlaceHolder = new JLabel(new ImageIcon(ImageIO.read(imageUrl)));
			Version.load(versionFileUrl);
			mVersion = Version.getVersionInfo();
		} catch (Exception ex) {
			ReportingUtils.logError(ex);
		}
		
		// String concatenation turns a null mVersion into the text "null".
		mVersionText = new JLabel("<htmL><b>Version: </b>"+mVersion+"</html>");

		SetLayouts();
	}

	/**
	 * Setups layout of components
	 */
	private void SetLayouts()
	{
		mSpringLayout = new SpringLayout();
		setLayout(mSpringLayout);

		//Logo
		mSpringLayout.putConstraint(SpringLayout.NORTH, mAndorLogoPlaceHolder, 80, SpringLayout.NORTH, this);
		// The logo sits 80 pixels in from the top and left; the other widgets hang off it.
		mSpringLayout.putConstraint(SpringLayout.WEST, mAndorLogoPlaceHolder, 80, SpringLayout.WEST, this);

		//Text area
		mSpringLayout.putConstraint(SpringLayout.NORTH, mAboutTextScrollPane, 30, SpringLayout.SOUTH, mAndorLogoPlaceHolder);
		// The text area starts 30 below the logo and 30 to its left.
		mSpringLayout.putConstraint(SpringLayout.WEST,  mAboutTextScrollPane, -30, SpringLayout.WEST, mAndorLogoPlaceHolder);

		//Version info
		mSpringLayout.putConstraint(SpringLayout.NORTH, mVersionText, 40, SpringLayout.SOUTH, mAboutTextScrollPane);
		// The version line sits 40 below the text area and 25 right of the logo's left edge.
		mSpringLayout.putConstraint(SpringLayout.WEST,  mVersionText, 25, SpringLayout.WEST, mAndorLogoPlaceHolder);
	}
}
