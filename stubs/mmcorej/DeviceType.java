/*
 * Stand-in for Micro-Manager's mmcorej.DeviceType (not Micro-Manager's code): the kinds of
 * device the simulated core holds.
 */
package mmcorej;

public enum DeviceType
{
	CameraDevice,
	StageDevice,
	XYStageDevice,
	GenericDevice
}
