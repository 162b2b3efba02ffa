package com.garvirex.snapsave.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.WazaBe.HoloEverywhere.widget.Toast;
import com.garvirex.snapsave.R;
import com.garvirex.snapsave.util.ApiHelper;

/**
 * A class to filter and process input of size or pressure depending on the type of the input. 
 * 
 */
public class PressureCooker {

    private Context mContext;
    private CropProcessor mPressureProcessor;
    private LowpassProcessor mSizeProcessor;

    private static final float MIN_OUTPUT = 0f;
    /**
     * Callers always get a value in [0, 40], because the normalized input stays in [0, 1].
     */
    private static final float MAX_OUTPUT = 40f;

    /**
     * Constructor for a PressureCooker
     */
    public PressureCooker(Context context) {
        mContext = context;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // NaN marks a range that was never stored, and it makes CropProcessor recalibrate on its
        // first input.
        float historicalLow = sharedPref.getFloat("HISTORICAL_LOW_PRESSURE", Float.NaN);
        float historicalHigh = sharedPref.getFloat("HISTORICAL_HIGH_PRESSURE", Float.NaN);
        mPressureProcessor = new CropProcessor(historicalLow, historicalHigh);

        historicalLow = sharedPref.getFloat("HISTORICAL_LOW_SIZE", Float.NaN);
        historicalHigh = sharedPref.getFloat("HISTORICAL_HIGH_SIZE", Float.NaN);
        mSizeProcessor = new LowpassProcessor(historicalLow, historicalHigh);
    }

    /**
     * Saves the learned ranges so the next instance skips calibration. Bounds still NaN are saved
     * as NaN, so calibration runs again later.
     */
    public void onPause() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putFloat("HISTORICAL_LOW_PRESSURE", mPressureProcessor.mLowestInput);
        editor.putFloat("HISTORICAL_HIGH_PRESSURE", mPressureProcessor.mHighestInput);
        editor.putFloat("HISTORICAL_LOW_SIZE", mSizeProcessor.mLowestInput);
        editor.putFloat("HISTORICAL_HIGH_SIZE", mSizeProcessor.mHighestInput);
        ApiHelper.safeSharedPreferencesSave(editor);
    }

    public void resetLowPassFilter() {
        // The next size sample seeds the average instead of blending with the previous stroke.
        mSizeProcessor.mOldVal = Float.NaN;
    }

    /**
     * Calculate a value between MIN_OUTPUT and MAX_OUTPUT from the filtered pressure (stylus) or
     * size (other tools) of the event.
     */
    public float getFiltered(MotionEvent ev) {
        float normalizedPressure;
        // getToolType needs API 14, so older devices always use contact size. Only pointer 0's
        // tool type is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && ev.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
            normalizedPressure = mPressureProcessor.getFiltered(ev.getPressure());
        } else {
            normalizedPressure = mSizeProcessor.getFiltered(ev.getSize());
        }
        // Cubing favours light touches: a normalized 0.5 becomes 0.125, which gives 5.0 of 40.
        return lerp(MIN_OUTPUT, MAX_OUTPUT, normalizedPressure * normalizedPressure
                * normalizedPressure);
    }

    /**
     * @see PressureCooker#getFiltered(MotionEvent)
     */
    public float getHistoricalFiltered(MotionEvent ev, int historyPos) {
        float normalizedPressure;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && ev.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
            normalizedPressure =
                    mPressureProcessor.getFiltered(ev.getHistoricalPressure(historyPos));
        } else {
            // Each historical sample passes through the same processors, so the low-pass state and
            // calibration advance once per sample.
            normalizedPressure = mSizeProcessor.getFiltered(ev.getHistoricalSize(historyPos));
        }
        return lerp(MIN_OUTPUT, MAX_OUTPUT, normalizedPressure * normalizedPressure
                * normalizedPressure);
    }

    // "a" and "b" are the values that we want to interpolate between
    // "t" is a value in the range from 0.0 to 1.0 -- the fraction of the way from "a" to "b"
    private float lerp(float a, float b, float t) {
        return (1 - t) * a + t * b;
    }

    /**
     * A class that implements an exponential moving average filter on top of a CropProcessor
     * 
     */
    private class LowpassProcessor extends CropProcessor {
        /**
         * Each sample contributes 10%. For example, an old value of 0.5 and an input of 1.0 give
         * 0.55.
         */
        private static final float LOWPASS_RATE = 0.1f;

        // Store the value from the last sample to be used in calculating the next one
        private float mOldVal = Float.NaN;

        public LowpassProcessor(float historicalLow, float historicalHigh) {
            super(historicalLow, historicalHigh);
        }

        /**
         * Filter an input by a lowpass filter
         */
        public float getFiltered(float input) {
            float lowpassInput;
            // x != x is true only for NaN, meaning no previous sample.
            if (mOldVal != mOldVal) {
                mOldVal = input;
                lowpassInput = mOldVal;
            } else {
                mOldVal = mOldVal * (1 - LOWPASS_RATE) + input * LOWPASS_RATE;
                lowpassInput = mOldVal;
            }
            // Smoothing comes before cropping, so the calibration range tracks smoothed values,
            // not raw ones.
            return super.getFiltered(lowpassInput);
        }
    }

    /**
     * A class that filters input, cropping it such that it fills between the low and high of its
     * calibrator. Low and high are reinitialized if either of them is uninitialized (NaN).
     * 
     */
    private class CropProcessor {

        // Number of samples taken by which the output is smoothed in from the DEFAULT_VALUE. It
        // caters for the application start up: New user
        private static final int INITIALIZATION_SAMPLES = 400;
        // The value that the output is initialized to then smoothed out of
        private static final float DEFAULT_VALUE = .01f;

        /**
         * These are read and persisted by PressureCooker.onPause.
         */
        public float mLowestInput;
        public float mHighestInput;

        private int mNeededSamples;

        public CropProcessor(float historicalLow, float historicalHigh) {
            mLowestInput = historicalLow;
            mHighestInput = historicalHigh;
            // Zero means stored bounds are used at once, with no blend from DEFAULT_VALUE.
            mNeededSamples = 0;
        }

        /**
         * Fill the input's range between [0 to 1]
         * 
         * @param input
         *        Should be between [0 to inf], preferably 0 is a no touch reading (or a very low
         *        touch)
         * @return A value between [0 to 1]
         */
        public float getFiltered(float input) {
            // If either value is uninitialized
            if (mLowestInput != mLowestInput || mHighestInput != mHighestInput) {
                // Both bounds start at the first input, so the range is zero until another value
                // widens it. The toast appears on every recalibration.
                mLowestInput = input;
                mHighestInput = input;
                mNeededSamples = INITIALIZATION_SAMPLES;
                Toast.makeText(mContext, R.string.press_down_to_calibrate,
                        Toast.LENGTH_LONG).show();
            }

            // Calibrate
            if (input < mLowestInput) {
                mLowestInput = input;
            } else if (input > mHighestInput) {
                mHighestInput = input;
            }

            // An empty range (e.g. right after calibration starts) would divide zero by zero
            float range = mHighestInput - mLowestInput;
            float normalizedInput = range > 0 ? (input - mLowestInput) / range : 0f;

            // Make sure its between 0-1 (PSA: There had better be some inputs less than they
            // currently think is the minimum. this gives them hope that we can go a bit lower.
            // Maybe we can even get 0 sometime.)
            if (normalizedInput > 1) {
                normalizedInput = 1f;
            } else if (normalizedInput < 0) {
                normalizedInput = 0f;
            }

            // Initialize the value to DEFAULT_VALUE (the Lorax) upon a new calibration
            if (mNeededSamples > 0) {
                mNeededSamples--;

                // For example, the first sample after calibration leaves 399/400, so the output is
                // about 0.01 * 0.9975 plus 0.25% of the normalized input. After 400 samples there
                // is no blend.
                float percentRemaining = ((float) mNeededSamples) / INITIALIZATION_SAMPLES;
                normalizedInput =
                        DEFAULT_VALUE * percentRemaining + normalizedInput
                                * (1.0f - percentRemaining);
            }

            return normalizedInput;
        }
    }
}
