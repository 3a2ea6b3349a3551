/*
 * Stand-in for the Baidu search SDK's place (com.baidu.mapapi.search.core.PoiInfo): name,
 * address and coordinate. Only the members the app uses.
 */
package com.baidu.mapapi.search.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo implements Parcelable {

	public String name;
	public String address;
	public LatLng location;

	public PoiInfo() {
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(address);
		dest.writeParcelable(location, flags);
	}

	public static final Creator<PoiInfo> CREATOR = new Creator<PoiInfo>() {
		public PoiInfo createFromParcel(Parcel in) {
			PoiInfo p = new PoiInfo();
			p.name = in.readString();
			p.address = in.readString();
			p.location = in.readParcelable(LatLng.class.getClassLoader());
			return p;
		}

		public PoiInfo[] newArray(int size) {
			return new PoiInfo[size];
		}
	};
}
