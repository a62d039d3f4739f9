package com.talrefen.mm.plugin.core;

/** 
* The CalibrationType enumerator provides the possible calibration states for the imaging plugin.
* The plugin can be calibrated to display the pixel position, spectroscopic wavelength, Raman shift or energy.
* 
*/
public enum CalibrationType
{
	Pixel,
	Wavelength,
	Raman,
	/**
	 * eV is the energy calibration named in the class comment.
	 */
	eV
}
