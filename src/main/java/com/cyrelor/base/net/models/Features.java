/*
 * Holds five independent on/off feature flags. Besides the flags, it can report them as a boolean
 * array indexed by the Types ordinals, or count how many are set. equals and hashCode both use the
 * five flags only. The parcel holds one byte per flag, followed by the array.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class Features implements Parcelable {

    public boolean motion;
    public boolean pano;
    public boolean parallax;
    public boolean sound;
    public boolean spread;

    /**
     * A scratch array filled by getFeatureArray; its length of 5 matches the number of Types
     * constants.
     */
    private boolean[] featureArray = new boolean[5];

    /**
     * The declaration order sets each flag's index in featureArray, so reordering the constants
     * changes what the array means.
     */
    public enum Types {
        Motion,
        Pano,
        Parallax,
        Sound,
        Spread
    }

    public Features() { }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Features)) {
            return false;
        }

        Features other = (Features)obj;
        boolean eq = true;

        eq = eq && (other.motion == this.motion);
        eq = eq && (other.pano == this.pano);
        eq = eq && (other.parallax == this.parallax);
        eq = eq && (other.sound == this.sound);
        eq = eq && (other.spread == this.spread);

        return eq;
    }

    @Override
    public int hashCode() {
        return Objects.hash(motion, pano, parallax, sound, spread);
    }

    /**
     * Refreshes the same array from the flags and returns it each time, so callers share one
     * array, and a later call overwrites what an earlier caller holds.
     */
    public boolean[] getFeatureArray() {
        featureArray[Types.Motion.ordinal()] = this.motion;
        featureArray[Types.Pano.ordinal()] = this.pano;
        featureArray[Types.Parallax.ordinal()] = this.parallax;
        featureArray[Types.Sound.ordinal()] = this.sound;
        featureArray[Types.Spread.ordinal()] = this.spread;
        return featureArray;
    }

    /**
     * Example: with only motion and sound set, the result is 2.
     */
    public int numberOfFeatures() {
        return (motion ? 1 : 0) +
                        (pano ? 1 : 0) +
                        (parallax ? 1 : 0) +
                        (sound ? 1 : 0) +
                        (spread ? 1 : 0);
    }


    /************************************************************/
    /* Parcelable methods
    /************************************************************/

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.motion ? (byte)1 : (byte)0);
        dest.writeByte(this.pano ? (byte)1 : (byte)0);
        dest.writeByte(this.parallax ? (byte)1 : (byte)0);
        dest.writeByte(this.sound ? (byte)1 : (byte)0);
        dest.writeByte(this.spread ? (byte)1 : (byte)0);
        // The array is written after the five flag bytes and read back in the same order by the
        // Parcel constructor.
        dest.writeBooleanArray(this.featureArray);
    }

    protected Features(Parcel in) {
        this.motion = in.readByte() != 0;
        this.pano = in.readByte() != 0;
        this.parallax = in.readByte() != 0;
        this.sound = in.readByte() != 0;
        this.spread = in.readByte() != 0;
        this.featureArray = in.createBooleanArray();
    }

    public static final Parcelable.Creator<Features> CREATOR = new Parcelable.Creator<Features>() {
        public Features createFromParcel(Parcel source) {
            return new Features(source);
        }

        public Features[] newArray(int size) {
            return new Features[size];
        }
    };
}
