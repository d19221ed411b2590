/*
 * Holds one device's stored record: its id, name, address, alarm and distance settings, image
 * path, email flag, service UUIDs and a list of Double values, passed around as a Serializable
 * object. Its members are plain getters and setters, plus a toString for logging.
 */
package com.sl.fdq.bean;

import android.os.ParcelUuid;

import java.io.Serializable;
import java.util.ArrayList;

public class DeviceBean implements Serializable {
	/**
	 * Fixed at 1, so serialized instances still load after field changes unless this number is
	 * changed.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String devicename;
	private String address;
	private int phoneAlarm;
	private int magicFinderAlarm;
	private int distance;
	private String img;
	private int sendEmail;
	private ParcelUuid uids[];
	/**
	 * Starts as an empty list; getLengths hands out this live list, so callers' edits change the
	 * bean.
	 */
	private ArrayList<Double> lengths = new ArrayList<>();

	public String getAddress() {
		return address;
	}

	public String getDevicename() {
		return devicename;
	}

	public int getDistance() {
		return distance;
	}

	public int getId() {
		return id;
	}

	public int getMagicFinderAlarm() {
		return magicFinderAlarm;
	}

	public int getPhoneAlarm() {
		return phoneAlarm;
	}

	public int getSendEmail() {
		return sendEmail;
	}

	public String getimg() {
		return img;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setDevicename(String devicename) {
		this.devicename = devicename;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setMagicFinderAlarm(int magicFinderAlarm) {
		this.magicFinderAlarm = magicFinderAlarm;
	}

	public void setPhoneAlarm(int phoneAlarm) {
		this.phoneAlarm = phoneAlarm;
	}

	public void setSendEmail(int sendEmail) {
		this.sendEmail = sendEmail;
	}

	public void setimg(String img) {
		this.img = img;
	}

	/**
	 * Leaves out uids and lengths, so two beans that differ only in those print the same.
	 */
	@Override
	public String toString() {
		return "DeviceBean [id=" + id + ", devicename=" + devicename + ", address=" + address + ", phoneAlarm=" + phoneAlarm
				+ ", magicFinderAlarm=" + magicFinderAlarm + ", distance=" + distance + ", sendEmail=" + sendEmail
				+ ", img=" + img + "]";
	}

	/**
	 * Returns the stored array itself, or null until setUids is called.
	 */
	public ParcelUuid[] getUids() {
		return uids;
	}

	public void setUids(ParcelUuid[] uids) {
		this.uids = uids;
	}

	public ArrayList<Double> getLengths() {
		return lengths;
	}

	public void setLengths(ArrayList<Double> lengths) {
		this.lengths = lengths;
	}

}
