/*
 * Plain data holder for one record: string fields with getters and setters, where mac has a setter
 * only.
 */
package com.sl.fdq.entity;

/**
 * One row of detail_record, with the image_url of its device.
 */
public class RecordEntity {
    private String id;
    private String name;
    private String mac;
    private String time;
    private String location;
    /**
     * Readable address shown in the list row, while location holds the coordinates.
     */
    private String address;
    /**
     * Name or path of the device image; AppState.addRecord stores default_image.jpg.
     */
    private String image_url;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * "latitude longitude", as UartService stores it.
     */
    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }
}
