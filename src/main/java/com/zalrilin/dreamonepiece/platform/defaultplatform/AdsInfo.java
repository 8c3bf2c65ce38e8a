/*
 * Holds one ad's id, name, image file name, version and url; it has no setters, and only the image
 * name, version and url can be read back.
 */
package com.zalrilin.dreamonepiece.platform.defaultplatform;

public class AdsInfo {

	private int adsId;
	private String name;
	private String imgName;
	private int ver;
	private String url;

	public AdsInfo(int adsId, String name, String imgName, int ver, String url) {
		this.adsId = adsId;
		this.name = name;
		this.imgName = imgName;
		this.ver = ver;
		this.url = url;
	}

	public String getImgName() {
		return imgName;
	}

	public int getVer() {
		return ver;
	}

	public String getUrl() {
		return url;
	}
}
