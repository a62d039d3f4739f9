/*
 * Reads and writes spectra as delimited text files: each row pairs an x value with one or more
 * intensity columns, and a block of label-and-value metadata lines follows a blank line.
 * OpenFileASCII detects the separator from the first line and reads the frame count, read mode and
 * acquisition mode from the metadata. It then parses the data rows into AcquisitionStruct objects
 * and fills each frame's fields from the metadata. The save methods write rows whose x values come
 * from the Calibration singleton, then call setMetadataValues and PrintMetadata in that order,
 * because the printer writes the string fields that the setter fills. Separator, location, current
 * frame, frame array and writer are all instance fields, so any read or save on one instance
 * overwrites the state left by the previous call.
 */
package com.talrefen.mm.plugin.core;

import com.talrefen.mm.plugin.util.AndorCommon;
import com.talrefen.mm.plugin.util.Calibration;
import com.talrefen.mm.plugin.util.Version;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.NoSuchElementException;
import java.util.Scanner;

import mmcorej.StrVector;

import org.micromanager.utils.ReportingUtils;

public class DataUtility
{
	/**
	 * Status codes returned by the save methods: SUCCESS when everything was written, ERROR on any
	 * failure.
	 */
	private int SUCCESS 	= 0;
	private int ERROR 		= 1;
	private int META_ERROR	= 2;
	/**
	 * Opened by each save method and written to by PrintMetadata, so it must be open before
	 * PrintMetadata runs.
	 */
	private Writer mWriter;
	private Scanner mReader;
	private DecimalFormat waveDF, countsDF;
	private Calendar mCal;
	/**
	 * mData is the frame whose fields setMetadataValues copies. mDataArray holds all frames:
	 * OpenFileASCII returns it, and PrintMetadata reads it for the per-frame rows of a series
	 * file.
	 */
	private AcquisitionStruct mData, mDataArray[];
	private StrVector mWaves, mIntensities, mIntensitiesSeries[];
	
	/**
	 * Text forms of one frame's metadata, filled by setMetadataValues and written by
	 * PrintMetadata; reading never uses them.
	 */
	private String
	mDateTime,
	mSoftwareVersion,
	mCamInfo,
	mDataType,
	mExpos,
	mAcqType,
	mReadMode,
	mTrackCount,
	mAcqMode,
	mNumKins,
	mSensorWidth,
	mSrSerial,
	mWave,
	mGrating,
	mXYStageX,
	mXYStageY,
	mAcqName,
	mChannel,
	mZStage,
	mFrameIndex,
	mXYPosIndex,
	mChannelIndex,
	mZStageIndex,
	mRayWavelength;

	/**
	 * Each label is both the prefix written before a value and the search key used when reading,
	 * so renaming one stops files written earlier from yielding that value. mCalibrationType is a
	 * value, not a label.
	 */
	private String mDateTime_lbl = "Date and Time:",
			 mCalibration_lbl = "Calibration Type:",
			 mCalibrationType,
			 mSoftwareVersion_lbl = "Software Version:",
			 mCamInfo_lbl = "Camera:",
			 mDataType_lbl = "Data Type:",
			 mExpos_lbl = "Exposure Time:",
			 mAcqType_lbl = "AcquisitionType:",
			 mReadMode_lbl = "Readout Mode:",
			 mAcqMode_lbl = "Acquisition Mode:",
			 mNumKins_lbl = "Total Frames:",
			 mTrackCount_lbl = "Track Count:",
			 mSensorWidth_lbl = "Sensor Width:",
			 mSrSerial_lbl = "Shamrock Serial No:",
			 mWave_lbl = "Wavelength:",
			 mRayWave_lbl = "Rayleigh Wavelength:",
			 mGrating_lbl = "Grating:",
			 mChannel_lbl = "Channel:",
			 mXYStageName_lbl = "XYStage-Name:",
			 mXYStageX_lbl = "X Position:",
			 mXYStageY_lbl = "Y Position:",
			 mZStage_lbl = "Z Position:",
			 mFrameIndex_lbl = "Frame Index:",
			 mXYIndex_lbl = "XY Pos Index:",
			 mChannelIndex_lbl = "Channel Index:",
			 mZIndex_lbl = "Z Slice Index:",
			 mAcqName_lbl = "Acquisition Name:";
	

	private String mLocation;
	/**
	 * Used in setMetadataValues to locate version.properties on the class path.
	 */
	private ClassLoader classLoad = getClass().getClassLoader();
	/**
	 * Taken from the file when reading and from the caller when saving. parseMetadataString steps
	 * past it by one character, which matches the one-character result of getSeparatorFromFile.
	 */
	private String mSeparator;

	public DataUtility()
	{
		// Writes x values with up to four decimals, e.g. 532.123456 becomes "532.1235". Counts are
		// rounded to whole numbers with DecimalFormat's default half-even rounding, so 12.5 is
		// written as "12" and 13.5 as "14".
		waveDF = new DecimalFormat("#.####");
		countsDF = new DecimalFormat("#");
		mCal = Calendar.getInstance();
	}
	
	/**
	 * Reads the contents of an ASCII file (.asc) to an
	 * array of Acquisition Data Structure objects.
	 * 
	 * @param location - The file location
	 * @return An array of Acquisition Data Structure objects.
	 */
	public AcquisitionStruct[] OpenFileASCII(String location)
	{
		// Must be set before the helper calls, since each helper reopens the file from this path.
		mLocation = location;
		mSeparator = getSeparatorFromFile();
		
		// A KINETIC acquisition mode marks a series file, which has one intensity column per frame
		// after the x column.
		boolean isSeries = Arrays.asList(AndorCommon.ACQMODES).indexOf(getMetadataValueFromFile(mAcqMode_lbl)) == AndorCommon.KINETIC;
		
		int numKins = 0;
		// A missing Total Frames line gives "", which fails to parse, so the file is then read as
		// one frame.
		try { numKins = Integer.valueOf(getMetadataValueFromFile(mNumKins_lbl)); }
		catch (NumberFormatException nfe) { numKins = 1; }
		
		String line = "";
		// A count of 0 or less still gets one slot.
		mDataArray = new AcquisitionStruct[numKins > 0 ? numKins : 1];
		// Index into READMODES, or -1 if the file's Readout Mode text is not in that table; it is
		// applied to every frame further down.
		int readMode = Arrays.asList(AndorCommon.READMODES).indexOf(getMetadataValueFromFile(mReadMode_lbl));
		mSeparator = getSeparatorFromFile();
		
		try
		{
			mReader = new Scanner(new FileReader(mLocation));

			//Series Found
			if (isSeries)
			{
				mWaves = new StrVector();
				mIntensitiesSeries = new StrVector[numKins];
				for (int i = 0; i < numKins; i++)
					mIntensitiesSeries[i] = new StrVector();
				
				//Intensity Data
				line = mReader.nextLine();
				do
				{
					// Rows are split one field at a time. With "," and three frames,
					// "500,10,12,9," gives x "500" and then 10, 12 and 9, and the empty remainder
					// is taken by no frame. If a row has fewer fields than frames, the last field
					// is repeated: "500,10" with two frames gives 10 to both.
					int sepIndex = line.indexOf(mSeparator);
					String lineSub = line.substring(sepIndex + mSeparator.length());

					// Skips rows with no separator and rows that start with one.
					if (sepIndex > 0)
					{
						mWaves.add(line.substring(0, sepIndex));
						int sepIndexNext;
						
						for (int i = 0; i < numKins; i++)
						{
							sepIndex = lineSub.indexOf(mSeparator);
							String newVal = "";
							
							if (sepIndex != -1)
							{
								sepIndexNext = sepIndex + mSeparator.length();
								newVal = lineSub.substring(0, sepIndex);
								lineSub = lineSub.substring(sepIndexNext);
							} else { newVal = lineSub; }

							mIntensitiesSeries[i].add(newVal);
						}
					}
					// This loop ends only on an empty line, which PrintMetadata writes right after
					// the data. If the file ends first, nextLine throws NoSuchElementException,
					// which propagates to the caller after the finally block closes the reader.
					line = mReader.nextLine();
				}
				while (!line.equals(""));
				
				String[] wavesArray = mWaves.toArray();
				String[] intensitiesArray;

				for (int i = 0; i < numKins; i++)
				{
					// Every frame gets the same x values and its own intensity column.
					mDataArray[i] = new AcquisitionStruct(wavesArray.length, 1);
					intensitiesArray = mIntensitiesSeries[i].toArray();

					for (int j = 0; j < wavesArray.length; j++)
					{
						// Stored x values 1,2,3 become 0,1,2, undoing the +1 that
						// SaveSeriesAsASCII adds when the first x is 0.
						double wave = Double.parseDouble(wavesArray[j]);
						if (Double.parseDouble(wavesArray[0]) == 1)// axis stored starting at 1 is shifted back to 0
							wave -= 1;
						
						mDataArray[i].mData[0][0][j] = wave;
						mDataArray[i].mData[0][1][j] = Double.parseDouble(intensitiesArray[j]);
					}
				}
				
				// Leaves mData on the first frame, as a single-frame read does.
				mData = mDataArray[0];
			}
			//Individual (no series) Found
			else
			{
				line = mReader.nextLine();
				mWaves = new StrVector();
				mIntensities = new StrVector();

				//Intensity Data
				do
				{
					// Everything after the first separator becomes the intensity text, so a row
					// with more than two fields fails in parseDouble below.
					int sepIndex = line.indexOf(mSeparator);
					if (sepIndex > 0)
					{
						mWaves.add(line.substring(0, sepIndex));
						mIntensities.add(line.substring(sepIndex+mSeparator.length()));
					}
					// Unlike the series loop, reaching end of file also ends this loop.
					if (!mReader.hasNextLine()) break;
					line = mReader.nextLine();
				}
				while (!line.equals(""));

				String[] wavesArray = mWaves.toArray();
				String[] intensitiesArray = mIntensities.toArray();

				mData = new AcquisitionStruct(wavesArray.length, 1);

				// Runs over the intensities, which always match the x values in count because both
				// are added in the same step.
				for (int i = 0; i < intensitiesArray.length; i++)
				{
					double wave = Double.parseDouble(wavesArray[i]);
					if (Double.parseDouble(wavesArray[0]) == 1)// axis stored starting at 1 is shifted back to 0
						wave -= 1;
					
					mData.mData[0][0][i] = wave;
					mData.mData[0][1][i] = Double.parseDouble(intensitiesArray[i]);
				}
				mDataArray[0] = mData;
			}

			try
			{
				// Metadata is applied inside its own try. Any exception, such as valueOf failing
				// on an unknown or empty Calibration Type, is logged, and the frames are still
				// returned with whatever had been set up to that point.
				Calibration.getInstance().SetCalibrationType(
						CalibrationType.valueOf(getMetadataValueFromFile(mCalibration_lbl)));
				Calibration.getInstance().SetValid(false);
				
				// Each list should hold one entry per frame, read with get(i) below; a
				// single-frame file has one value per line. A list shorter than the frame count
				// throws IndexOutOfBoundsException and stops the loop early.
				ArrayList<String>
				Channels = parseMetadataString(getMetadataValueFromFile(mChannel_lbl)),
				XPositions = parseMetadataString(getMetadataValueFromFile(mXYStageX_lbl)),
				YPositions = parseMetadataString(getMetadataValueFromFile(mXYStageY_lbl)),
				ZPositions = parseMetadataString(getMetadataValueFromFile(mZStage_lbl)),
				Exposures = parseMetadataString(getMetadataValueFromFile(mExpos_lbl)),
				FrameIndexes = parseMetadataString(getMetadataValueFromFile(mFrameIndex_lbl)),
				XYIndexes = parseMetadataString(getMetadataValueFromFile(mXYIndex_lbl)),
				ChannelIndexes = parseMetadataString(getMetadataValueFromFile(mChannelIndex_lbl)),
				ZIndexes = parseMetadataString(getMetadataValueFromFile(mZIndex_lbl));

				// Every getMetadataValueFromFile call rereads the file from the start, once per
				// value and once more per frame.
				for (int i = 0; i < mDataArray.length; i++)
				{
					mDataArray[i].setCamera(getMetadataValueFromFile(mCamInfo_lbl));
					mDataArray[i].setExposureTime(Double.valueOf(Exposures.get(i)));
					mDataArray[i].setDataType(Arrays.asList(AndorCommon.DATATYPES).indexOf(getMetadataValueFromFile(mDataType_lbl)));
					// Data type index 1 is treated as background-corrected.
					mDataArray[i].setBgCorrected(mDataArray[i].getDataType() == 1);
					mDataArray[i].setAcquisitionType(Arrays.asList(AndorCommon.ACQTYPES).indexOf(getMetadataValueFromFile(mAcqType_lbl)));
					mDataArray[i].setReadMode(readMode);
					mDataArray[i].setTrackCount(Integer.valueOf(getMetadataValueFromFile(mTrackCount_lbl)));
					mDataArray[i].setWidth(Integer.valueOf(getMetadataValueFromFile(mSensorWidth_lbl)));
					mDataArray[i].setShamrock(getMetadataValueFromFile(mSrSerial_lbl));
					mDataArray[i].setWavelength(Double.valueOf(getMetadataValueFromFile(mWave_lbl)));
					mDataArray[i].setRayleighWavelength(Double.valueOf(getMetadataValueFromFile(mRayWave_lbl)));
					mDataArray[i].setGrating(getMetadataValueFromFile(mGrating_lbl));
					mDataArray[i].setXYStageX(Double.valueOf(XPositions.get(i)));
					mDataArray[i].setXYStageY(Double.valueOf(YPositions.get(i)));
					mDataArray[i].setZStage(Double.valueOf(ZPositions.get(i)));
					mDataArray[i].setFrameIndex(Integer.valueOf(FrameIndexes.get(i)));
					mDataArray[i].setXYIndex(Integer.valueOf(XYIndexes.get(i)));
					mDataArray[i].setChannelIndex(Integer.valueOf(ChannelIndexes.get(i)));
					mDataArray[i].setZIndex(Integer.valueOf(ZIndexes.get(i)));
					mDataArray[i].setAcquisitionName(getMetadataValueFromFile(mAcqName_lbl));
					mDataArray[i].setReadFromFile(true);
					mDataArray[i].setChannelName(Channels.get(i));
				}
			}
			catch (Exception ex)
			{
				ReportingUtils.logError(ex);
			}
		}
		catch (IOException io)
		{
			ReportingUtils.logError(io);
			// Null only on an IOException; a missing file raises FileNotFoundException, which is
			// one.
			return null;
		}
		finally
		{
			// Also when a row fails to parse
			if (mReader != null)
				mReader.close();
		}

		return mDataArray;
	}

	/**
	 * Splits a metadata value on a one-character separator. With ",", "a,b," gives [a, b], because
	 * the trailing separator adds no entry; "a,,b" gives [a, "", b]; and "" gives an empty list.
	 */
	private ArrayList<String> parseMetadataString(String line)
	{
		ArrayList<String> strings = new ArrayList<String>();
		int end;
		int start = 0;
		
		while (start != -1)
		{
			end = line.indexOf(mSeparator, start);
			
			if (end == -1)
			{
				if (start < line.length())
					strings.add(line.substring(start));
				break;
			}
			
			strings.add(line.substring(start, end));
			start = end + 1;
			if (start >= line.length())
				break;
		}
		
		return strings;
	}


	/**
	 * Saves the specified Acquisition Data Structure objects to ASCII on disk.
	 * If separateFiles is true, a folder named after location (without its
	 * extension) is created and each frame is saved as .asc inside that folder,
	 * with names starting with the folder name.
	 * 
	 * @param dataStructs
	 * @param location
	 * @param separator
	 * @param separateFiles
	 * @return Success or failure
	 */
	public int SaveSeriesAsASCII(AcquisitionStruct[] dataStructs, String location,
			String separator, boolean separateFiles)
	{
		mSeparator = separator;
		String ext = ".asc";
		// File-wide metadata comes from the first frame, so an empty array throws here.
		mData = dataStructs[0];
		mDataArray = dataStructs;
		int numImgs = dataStructs.length;
		// The row count comes from the first frame, so every other frame needs at least this many
		// points.
		int numPoints = dataStructs[0].mData[0][0].length;

		// Sets the first frame to the KINETIC acquisition mode, so its Acquisition Mode line says
		// so. This changes the caller's object.
		mData.setAcquisitionMode(AndorCommon.KINETIC);

		if (separateFiles)
		{
			// location must contain ".asc", and everything from its first occurrence is dropped:
			// "data/run.asc" gives the folder "data/run".
			int indexExt = location.indexOf(ext);
			String locationStr = location.substring(0, indexExt);
			// The file-name prefix is the folder's own name: "run.asc" gives folder "run" with
			// files "run_1.asc", "run_2.asc" and so on.
			String folder = new File(locationStr).getName();

			// Making a new folder to hold all of the .asc files
			boolean dirCreated = new File(locationStr).mkdir(); 

			// mkdir returns false when the folder already exists or its parent is missing, so an
			// existing folder is never written into.
			if (!dirCreated)
				return ERROR;

			// SaveAsASCII replaces mSeparator, mData, mLocation and mWriter for each frame. Saving
			// stops at the first failed frame, and files already written stay on disk.
			for (int i = 0; i < numImgs; i++)
				if (SaveAsASCII(dataStructs[i], new File(locationStr, folder + "_" + (i+1) + ext).getPath(), separator) != SUCCESS)
					return ERROR;
		}
		else
		{
			// Save to one file
			try
			{
				mWriter = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(location), "utf-8"));

				double wave;

				for (int j = 0; j < numPoints; j++)
				{
					// x comes from the calibration, not from the stored x values.
					wave = Calibration.getInstance().getXCal(j);
					// When the first frame's stored axis starts at 0, every x is written one
					// higher, e.g. 0,1,2 becomes 1,2,3, and OpenFileASCII shifts it back.
					if (dataStructs[0].mData[0][0][0] == 0)
						wave += 1;

					mWriter.write(waveDF.format(wave) + separator);

					// Intensities use Double's own text form, not countsDF. Every value, the last
					// included, is followed by the separator, which the series reader ignores.
					for (int k = 0; k < numImgs; k++)
						mWriter.write(dataStructs[k].mData[0][1][j] + separator);

					mWriter.write("\n");
				}
				
				try
				{
					// setMetadataValues reads the first frame, while PrintMetadata also takes
					// per-frame rows from mDataArray.
					setMetadataValues();
					PrintMetadata(true);
				}
				catch (IOException io)
				{
					ReportingUtils.logError(io);
					mWriter.close();
					return ERROR;
				}
				catch (Exception ex)
				{
					ReportingUtils.logError(ex);
					mWriter.close();
					return ERROR;
				}

				mWriter.close();

			} catch (IOException io)
			{
				ReportingUtils.logError(io);
				return ERROR;
			}
		}

		return SUCCESS;
	}

	/**
	 * Saves the specified Acquisition Data Structure object to disk as ASCII.
	 * 
	 * @param dataStruct
	 * @param location
	 * @param separator
	 * @return Success or failure
	 */
	public int SaveAsASCII(AcquisitionStruct dataStruct, String location, String separator)
	{
		// Sets the shared fields so the metadata steps use this frame and this separator.
		mSeparator = separator;
		mData = dataStruct;
		mLocation = location;

		try
		{
			// FileOutputStream creates or truncates the file, so an unsupported read mode still
			// leaves an empty file behind.
			mWriter = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(location), "utf-8"));

			double wave;

			// FVB read mode writes one x/count pair per sensor column. IMAGE writes one row per
			// track.
			switch (dataStruct.getReadMode())
			{
			case AndorCommon.FVB:
				// One row per sensor column, taking counts from row 0 and x from the calibration;
				// unlike the series save, no +1 shift is applied.
				for (int i = 0; i < dataStruct.getWidth(); i++)
				{
					wave = Calibration.getInstance().getXCal(i);
					mWriter.write(waveDF.format(wave) +
							separator +
							countsDF.format(dataStruct.mData[0][1][i]) + "\n");
				}
				break;
			// Row i starts with the x value at index i of row 0's axis, followed by width counts
			// from row i.
			case AndorCommon.IMAGE:
				for (int i = 0; i < dataStruct.getTrackCount(); i++)
				{
					mWriter.write(waveDF.format(dataStruct.mData[0][0][i]) + separator);
					for (int j = 0; j < dataStruct.getWidth(); j++)
						mWriter.write(countsDF.format(dataStruct.mData[i][1][j]) + separator);
					mWriter.write("\n");
				}
				break;
			default:
				mWriter.close();
				return ERROR;
			}

			//Write metadata
			try
			{
				// On a metadata failure the writer is closed and ERROR is returned, and the data
				// rows already buffered still reach the file.
				setMetadataValues();
				PrintMetadata(false);
			}
			catch (IOException io)
			{
				ReportingUtils.logError(io);
				mWriter.close();
				return ERROR;
			}
			catch (Exception ex)
			{
				ReportingUtils.logError(ex);
				mWriter.close();
				return ERROR;
			}

			mWriter.close();

		} catch (IOException io)
		{
			ReportingUtils.logError(io);
			return ERROR;
		}

		return SUCCESS;
	}

	/**
	 * An out-of-range data type index throws ArrayIndexOutOfBoundsException here, which both save
	 * methods turn into ERROR.
	 */
	private void setMetadataValues() throws Exception
	{
		// DAY_OF_WEEK runs from 1 to 7 while MONTH starts at 0, hence the -1 on the day only. mCal
		// is taken anew, so each save stamps its own moment. Time parts are not zero-padded, so
		// 9:05:03 is written as "9:5:3".
		mCal = Calendar.getInstance();
		mDateTime = AndorCommon.getDayOfWeekByIndex(mCal.get(Calendar.DAY_OF_WEEK)-1) +
				" " + AndorCommon.getMonthOfYearByIndex(mCal.get(Calendar.MONTH)) +
				" " + mCal.get(Calendar.DAY_OF_MONTH) +
				" " + mCal.get(Calendar.HOUR_OF_DAY) + ":" + mCal.get(Calendar.MINUTE) + ":" + mCal.get(Calendar.SECOND) +
				" " + mCal.get(Calendar.YEAR);

		// Version info is loaded again on every save.
		Version.load(classLoad.getResource("version.properties"));
		mSoftwareVersion = Version.getVersionInfo();
		mCamInfo = mData.getCamera();
		mDataType = AndorCommon.DATATYPES[mData.getDataType()];
		mExpos = String.valueOf(mData.getExposureTime());
		mAcqType = AndorCommon.getAcqTypeByIndex(mData.getAcquisitionType());
		mReadMode = AndorCommon.getReadModeByIndex(mData.getReadMode());
		mAcqMode = AndorCommon.getAcquisitionModeByIndex(mData.getAcquisitionMode());
		// In a series file, Total Frames comes from the first frame's dataset size, not from the
		// array length.
		mNumKins = String.valueOf(mData.getDatasetSize());
		mTrackCount = String.valueOf(mData.getTrackCount());
		mSensorWidth = String.valueOf(mData.getWidth());
		mSrSerial = mData.getShamrock();
		mWave = String.valueOf(mData.getWavelength());
		mGrating = mData.getGrating();
		mRayWavelength = String.valueOf(mData.getRayleighWavelength());
		mCalibrationType = Calibration.getInstance().GetCalibrationTypeAsString();
		mXYStageX = String.valueOf(mData.getXYStageX());
		mXYStageY = String.valueOf(mData.getXYStageY());
		mChannel = mData.getChannelName();
		mZStage = String.valueOf(mData.getZStage());
		mFrameIndex = String.valueOf(mData.getFrameIndex());
		mXYPosIndex = String.valueOf(mData.getXYIndex());
		mChannelIndex = String.valueOf(mData.getChannelIndex());
		mZStageIndex = String.valueOf(mData.getZIndex());
		mAcqName = mData.getAcquisitionName();
	}

	/**
	 * Writes the metadata to the file specified by the stream
	 * 
	 * @throws IOException
	 */
	private void PrintMetadata(boolean series) throws IOException
	{
		// This blank line after the data rows is what ends the row loops in OpenFileASCII.
		mWriter.write("\n\n");

		// Each series row lists every frame's value in array order, each followed by the
		// separator, so parseMetadataString gives one entry per frame.
		if (series)
		{
			mWriter.write(mChannel_lbl + mSeparator);
			for (int i = 0; i < mDataArray.length; i++)
				mWriter.write(mDataArray[i].getChannelName() + mSeparator);
			mWriter.write("\n");
			
			mWriter.write(mXYStageX_lbl + mSeparator);
			for (int i = 0; i < mDataArray.length; i++)
				mWriter.write(String.valueOf(mDataArray[i].getXYStageX()) + mSeparator);
			mWriter.write("\n");
			
			mWriter.write(mXYStageY_lbl + mSeparator);
			for (int i = 0; i < mDataArray.length; i++)
				mWriter.write(String.valueOf(mDataArray[i].getXYStageY()) + mSeparator);
			mWriter.write("\n");
			
			mWriter.write(mZStage_lbl + mSeparator);
			for (int i = 0; i < mDataArray.length; i++)
				mWriter.write(String.valueOf(mDataArray[i].getZStage())  + mSeparator);
			mWriter.write("\n");
			
			mWriter.write(mExpos_lbl + mSeparator);
			for (int i = 0; i < mDataArray.length; i++)
				mWriter.write(mDataArray[i].getExposureTime()  + mSeparator);
			mWriter.write("\n");
			
			mWriter.write(mFrameIndex_lbl + mSeparator);
			for (int i = 0; i < mDataArray.length; i++)
				mWriter.write(String.valueOf(mDataArray[i].getFrameIndex())  + mSeparator);
			mWriter.write("\n");
			
			mWriter.write(mXYIndex_lbl + mSeparator);
			for (int i = 0; i < mDataArray.length; i++)
				mWriter.write(String.valueOf(mDataArray[i].getXYIndex())  + mSeparator);
			mWriter.write("\n");

			mWriter.write(mChannelIndex_lbl + mSeparator);
			for (int i = 0; i < mDataArray.length; i++)
				mWriter.write(String.valueOf(mDataArray[i].getChannelIndex())  + mSeparator);
			mWriter.write("\n");
			
			mWriter.write(mZIndex_lbl + mSeparator);
			for (int i = 0; i < mDataArray.length; i++)
				mWriter.write(String.valueOf(mDataArray[i].getZIndex())  + mSeparator);
			mWriter.write("\n");

			mWriter.write(mNumKins_lbl + mSeparator + mNumKins + "\n");
		}
		else
		{
			mWriter.write(mChannel_lbl + mSeparator +
					mChannel + "\n");
			mWriter.write(mXYStageX_lbl + mSeparator + 
					mXYStageX + "\n");
			mWriter.write(mXYStageY_lbl + mSeparator + 
					mXYStageY + "\n");
			mWriter.write(mZStage_lbl + mSeparator +
					mZStage + "\n");
			mWriter.write(mExpos_lbl + mSeparator + 
					mExpos + "\n");
			mWriter.write(mFrameIndex_lbl + mSeparator +
					mFrameIndex+ "\n");
			mWriter.write(mXYIndex_lbl + mSeparator +
					mXYPosIndex + "\n");
			mWriter.write(mChannelIndex_lbl + mSeparator +
					mChannelIndex + "\n");
			mWriter.write(mZIndex_lbl + mSeparator +
					mZStageIndex + "\n");
			// A single-frame file always reports one frame, so reading it back yields one frame.
			mWriter.write(mNumKins_lbl + mSeparator + 1 + "\n");
		}
		

		mWriter.write(mDateTime_lbl + mSeparator + 
				mDateTime + "\n");
		
		mWriter.write(mSoftwareVersion_lbl + mSeparator + 
				mSoftwareVersion + "\n");
		
		mWriter.write(mCamInfo_lbl + mSeparator + 
				mCamInfo + "\n");
		
		mWriter.write(mDataType_lbl + mSeparator +
				mDataType + "\n");
		
		mWriter.write(mAcqType_lbl + mSeparator + 
				mAcqType + "\n");
		
		mWriter.write(mReadMode_lbl + mSeparator + 
				mReadMode + "\n");
		
		mWriter.write(mAcqMode_lbl + mSeparator + 
				mAcqMode + "\n");
		
		mWriter.write(mTrackCount_lbl + mSeparator + 
				mTrackCount + "\n");
		
		mWriter.write(mSensorWidth_lbl + mSeparator + 
				mSensorWidth + "\n");
		
		mWriter.write(mSrSerial_lbl + mSeparator + 
				mSrSerial + "\n");
		
		// Wavelength must come before Rayleigh Wavelength. The reader takes the first match of
		// "Wavelength:" plus the separator, and that text also appears inside the Rayleigh line.
		mWriter.write(mWave_lbl + mSeparator + 
				mWave + "\n");
		
		mWriter.write(mRayWave_lbl + mSeparator + 
				mRayWavelength + "\n");
		
		mWriter.write(mGrating_lbl + mSeparator +
				mGrating + "\n");
		
		mWriter.write(mCalibration_lbl + mSeparator + 
				mCalibrationType + "\n");
		
		mWriter.write(mAcqName_lbl + mSeparator + 
				mAcqName + "\n");
	}
	
	/**
	 * Reopens the file on each call and closes it again. The label plus separator is matched as a
	 * regular expression anywhere in the file, and the value runs to the next newline. Returns ""
	 * if the file cannot be read, the label is missing or nothing follows the label.
	 */
	private String getMetadataValueFromFile(String property)
	{
		String match = "";
		String foundProp = "";

		try (Scanner scan = new Scanner(new FileReader(mLocation))) {
			scan.useDelimiter("\n");
			property += mSeparator;
			// A horizon of 0 searches the whole input. The label is a regular expression, so
			// characters such as "." or "(" in a label or separator take their regex meaning.
			foundProp  = scan.findWithinHorizon(property, 0);
			if (foundProp == null)
				return "";
			// With "\n" as the delimiter, next returns the text after the label up to the end of
			// the line.
			match = scan.next();
		}
		catch (IOException io)
		{
			return "";
		} catch (NoSuchElementException nsee)
		{
			return "";
		}

		return match;
	}
	
	/**
	 * Tries each SEPARATORS entry in table order on the first line only, and the first one found
	 * wins even if another appears earlier in the line. Returns "\0" when none matches or the file
	 * cannot be read.
	 */
	private String getSeparatorFromFile()
	{
		String ret = "";
		try (Scanner scan = new Scanner(new FileReader(mLocation)))
		{
			for (int i = 0; i < AndorCommon.SEPARATORS.length; i++)
			{
				// findInLine leaves the position unchanged when it finds nothing, so each
				// candidate is searched from the start of the first line.
				ret = scan.findInLine(AndorCommon.SEPARATORS[i]);
				if (ret != null)
					break;
			}
			
			if (ret == null)
				return "\0";
		}
		catch (IOException io)
		{
			ReportingUtils.logError(io);
			return "\0";
		}

		// Only the first character is kept, so a longer match still yields a one-character
		// separator.
		return ret.substring(0, 1);
	}
}
