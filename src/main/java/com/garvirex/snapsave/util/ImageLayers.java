package com.garvirex.snapsave.util;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder for picture, caption and drawing bitmaps whose parcel round trip carries a
 * single int, mData. writeToParcel writes it, and CREATOR rebuilds the object through the private
 * constructor.
 */
public class ImageLayers implements Parcelable {
	Bitmap picture;
	Bitmap caption;
	Bitmap drawing;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mData);
	}

	public static final Parcelable.Creator<ImageLayers> CREATOR = new Parcelable.Creator<ImageLayers>() {
		public ImageLayers createFromParcel(Parcel in) {
			return new ImageLayers(in);
		}

		public ImageLayers[] newArray(int size) {
			return new ImageLayers[size];
			}
		};

	private ImageLayers(Parcel in) {
		// Reads must match writeToParcel in type and order.
		mData = in.readInt();
	}
	
	int mData;
}
