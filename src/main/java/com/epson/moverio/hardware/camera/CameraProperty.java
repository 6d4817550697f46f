package com.epson.moverio.hardware.camera;

import java.util.List;

/**
 * Provides an API for setting camera property.
 *
 * <p>Used to control the camera.
 * An instance of this class is obtained by CameraDevice#getProperty() method.
 * It holds parameters set for the camera,
 * such as the capture resolution.</p>
 *
 * @see CameraDevice
 */
public class CameraProperty {
    /**
     * "Unknown" is shared by the exposure, format, power line and white balance groups, and is the
     * starting value of each of those fields.
     */
    public static final String EXPOSURE_MODE_UNKNOWN = "Unknown";
    public static final String EXPOSURE_MODE_AUTO = "auto";
    public static final String EXPOSURE_MODE_MANUAL = "manual";

    @Deprecated
    public static final String CAPTURE_DATA_FORMAT_UNKNOWN = "Unknown";
    @Deprecated
    public static final String CAPTURE_DATA_FORMAT_ARGB_8888 = "argb8888";
    @Deprecated
    public static final String CAPTURE_DATA_FORMAT_RGB_565 = "rgb565";
    @Deprecated
    public static final String CAPTURE_DATA_FORMAT_YUV_420 = "yuv420";
    @Deprecated
    public static final String CAPTURE_DATA_FORMAT_RAW_10 = "raw10";

    public static final String POWER_LINE_FREQUENCY_CONTROL_MODE_UNKNOWN = "Unknown";
    public static final String POWER_LINE_FREQUENCY_CONTROL_MODE_50HZ = "50Hz";
    public static final String POWER_LINE_FREQUENCY_CONTROL_MODE_60HZ = "60Hz";
    @Deprecated
    public static final String POWER_LINE_FREQUENCY_CONTROL_MODE_DISABLE = "disable";

    public static final String WHITE_BALANCE_MODE_UNKNOWN = "Unknown";
    public static final String WHITE_BALANCE_MODE_AUTO = "auto";
    public static final String WHITE_BALANCE_MODE_INCANDESCENT = "incandescent";
    public static final String WHITE_BALANCE_MODE_TWILIGHT = "twilight";
    public static final String WHITE_BALANCE_MODE_FLUORESCENT = "fluorescent";
    public static final String WHITE_BALANCE_MODE_DAYLIGHT = "daylight";
    public static final String WHITE_BALANCE_MODE_CLOUDY_DAYLIGHT = "cloudy-daylight";
    @Deprecated
    public static final String WHITE_BALANCE_MODE_MANUAL = "manual";

    /**
     * Not read by any method shown here.
     */
    private final String tag = getClass().getSimpleName();

    private CameraController backend = null;

    /**
     * Values only held in this object. The setters do no range or format checks; changes reach the
     * camera only through CameraDevice.setProperty.
     */
    private int exposureStep = 0;
    /**
     * Limits are package-private, unlike the values. All start at 0, so until they are filled min
     * and max are both 0.
     */
    int exposureStepMin = 0;
    int exposureStepMax = 0;
    private int brightness = 0;
    int brightnessMin = 0;
    int brightnessMax = 0;
    private int sharpness = 0;
    int sharpnessMin = 0;
    int sharpnessMax = 0;
    private int whiteBalanceTemperature = 0;
    int whiteBalanceTemperatureMin = 0;
    int whiteBalanceTemperatureMax = 0;
    private String exposureMode = "Unknown";
    private String whiteBalanceMode = "Unknown";
    private String powerLineFrequencyControlMode = "Unknown";
    private int captureWidth = 0;
    private int captureHeight = 0;
    private int captureFps = 0;
    private String captureDataFormat = "Unknown";

    CameraProperty(CameraController controller) {
        this.backend = controller;
    }

    /**
     * Gets brightness setting.
     *
     * @return the brightness value that is set.
     *
     * @see #setBrightness(int)
     */
    public int getBrightness()
    {
        return this.brightness;
    }

    /**
     * Gets maximum value that can be set in brightness.
     *
     * @return maximum value that can be set.
     *
     * @see #setBrightness(int)
     */
    public int getBrightnessMax() {
        return this.brightnessMax;
    }

    public int getBrightnessMin() {
        return this.brightnessMin;
    }

    /**
     * Gets the image format with respect to the camera properties.
     *
     * @return the data format that is set.
     *
     * @see #setCaptureDataFormat(String)
     */
    @Deprecated
    public String getCaptureDataFormat()
    {
        return this.captureDataFormat;
    }

    /**
     * Gets a image capture frame-rate with respect to the camera properties.
     *
     * @return the frame-rate that is set.
     *
     * @see #setCaptureFps(int)
     */
    public int getCaptureFps() {
        return this.captureFps;
    }

    /**
     * Returns a new array on each call as {width, height}. For example, after setCaptureSize(640,
     * 480) it returns {640, 480}; changing the array does not change this object.
     */
    public int[] getCaptureSize() {
        int[] captureSize = new int[2];
        captureSize[0] = this.captureWidth;
        captureSize[1] = this.captureHeight;

        return captureSize;
    }

    /**
     * Gets exposure mode
     *
     * @return the exposure mode that is set.
     *
     * @see #setExposureMode(String)
     */
    public String getExposureMode() {
        return this.exposureMode;
    }

    public int getExposureStep() {
        return this.exposureStep;
    }

    public int getExposureStepMax() {
        return this.exposureStepMax;
    }

    public int getExposureStepMin()
    {
        return this.exposureStepMin;
    }

    /**
     * Gets power line frequency control mode
     *
     * @return the power line frequency control mode that is set.
     *
     * @see #setPowerLineFrequencyControlMode(String)
     */
    public String getPowerLineFrequencyControlMode()
    {
        return this.powerLineFrequencyControlMode;
    }

    public int getSharpness()
    {
        return this.sharpness;
    }

    public int getSharpnessMax() {
        return this.sharpnessMax;
    }

    public int getSharpnessMin() {
        return this.sharpnessMin;
    }

    /**
     * Returns null when this property has no controller.
     */
    public List<int[]> getSupportedCaptureInfo()
    {
        if (this.backend != null) {
            return this.backend.getSupportedCaptureSizes();
        }
        return null;
    }

    /**
     * Gets white-balance mode.
     *
     * @return the white-balance mode that is set.
     *
     * @see #setWhiteBalanceMode(String)
     */
    public String getWhiteBalanceMode() {
        return this.whiteBalanceMode;
    }

    /**
     * Gets white-balance temperature setting.
     *
     * @return the white-balance temperature that is set.
     */
    @Deprecated
    public int getWhiteBalanceTemperature() {
        return this.whiteBalanceTemperature;
    }

    /**
     * Gets maximum value that can be set in white-balance.
     *
     * @return maximum value that can be set.
     */
    @Deprecated
    public int getWhiteBalanceTemperatureMax() {
        return this.whiteBalanceTemperatureMax;
    }

    /**
     * Gets minimum value that can be set in white-balance.
     *
     * @return minimum value that can be set.
     */
    @Deprecated
    public int getWhiteBalanceTemperatureMin() {
        return this.whiteBalanceTemperatureMin;
    }

    /**
     * Sets brightness setting.
     *
     * @param value is brightness value.
     *
     * @see #getBrightness()
     * @see #getBrightnessMin()
     * @see #getBrightnessMax()
     */
    public void setBrightness(int value) {
        // Stored as given, even outside getBrightnessMin()..getBrightnessMax().
        this.brightness = value;
    }

    /**
     * Sets capture data format.
     * This method is used to change captured image format.
     *
     * @param format is Set the desired data format.
     *               Each instance field value corresponding to the data format type can be selected.
     *
     *               <ul>
     *               <li>"Unknown"
     *               <li>"argb8888"
     *               <li>"rgb565"
     *               <li>"yuv420"
     *               <li>"raw10"
     *               </ul>
     *
     * @see #getCaptureDataFormat()
     */
    @Deprecated
    public void setCaptureDataFormat(String format)
    {
        // Any string is stored; it is not compared with the CAPTURE_DATA_FORMAT constants.
        this.captureDataFormat = format;
    }

    /**
     * Sets a image capture frame-rate with respect to the camera properties.
     *
     * @param fps is capture frame-rate.
     *
     * @see #getCaptureFps()
     * @see #setCaptureSize(int, int)
     */
    public void setCaptureFps(int fps) {
        // Not checked against getSupportedCaptureInfo().
        this.captureFps = fps;
    }

    /**
     * Sets capture data size.
     *
     * @param width is width of captured image.
     * @param height is height of captured image.
     *
     * @see #getCaptureSize()
     * @see #setCaptureFps(int)
     */
    public void setCaptureSize(int width, int height) {
        // The pair is stored without being checked against the supported sizes.
        this.captureWidth = width;
        this.captureHeight = height;
    }

    /**
     * Sets exposure mode.
     *
     * @param mode is exposure mode. Available values are auto or manual.
     *
     * @see #getExposureMode()
     */
    public void setExposureMode(String mode) {
        // Any string is accepted; the modes are the EXPOSURE_MODE constants.
        this.exposureMode = mode;
    }

    /**
     * Sets exposure step.
     *
     * @param value is exposure step. Available values are range from exposure min to exposure max.
     *
     * @see #getExposureStep()
     */
    public void setExposureStep(int value)
    {
        // Not clamped to exposureStepMin..exposureStepMax.
        this.exposureStep = value;
    }

    /**
     * Sets power line frequency control mode.
     *
     * @param mode is power line frequency control mode. Available values are 50Hz or 60Hz.
     *
     * @see #getPowerLineFrequencyControlMode()
     */
    public void setPowerLineFrequencyControlMode(String mode)
    {
        // Stored as given; the modes are the POWER_LINE_FREQUENCY_CONTROL_MODE constants.
        this.powerLineFrequencyControlMode = mode;
    }

    public void setSharpness(int value)
    {
        // Not clamped to sharpnessMin..sharpnessMax.
        this.sharpness = value;
    }

    /**
     * Sets white-balance mode.
     *
     * @param mode is white balance mode. Available values are auto,incandescent,twilight,
     *             fluorescent,daylight,cloudy-daylight.
     * See the definition of WHITE_BALANCE_MODE_XXX.
     *
     * @see #getWhiteBalanceMode()
     */
    public void setWhiteBalanceMode(String mode)
    {
        // Stored as given; the modes are the WHITE_BALANCE_MODE constants.
        this.whiteBalanceMode = mode;
    }

    /**
     * Sets white-balance temperature.
     *
     * @param value is white balance temperature. Available values are range from white balance min
     *              - whitebalance max.
     *
     * @see #getWhiteBalanceTemperature()
     * @see #getWhiteBalanceTemperatureMax()
     * @see #getWhiteBalanceTemperatureMin()
     */
    @Deprecated
    public void setWhiteBalanceTemperature(int value) {
        // Not clamped to the white balance temperature min and max.
        this.whiteBalanceTemperature = value;
    }
}
