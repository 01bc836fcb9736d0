/*
 * Carries seven string fields of one car registration rule as a bean with no logic. Each getter
 * returns exactly what its setter stored, so every field is null until set, and no value is
 * checked, trimmed or derived from another.
 */
package com.fenviMex.dvr.model;

/**
 * A car registration rule, a row of t_car_org.
 */
public class TrafficQueryInfo {

	private String province;
	private String city;
	private String carorg;
	private String lsprefix;
	/**
	 * lsnum, frameno and engineno, like the fields above, accept any string, including null or
	 * empty.
	 */
	private String lsnum;
	private String frameno;
	private String engineno;

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCarorg() {
		return carorg;
	}

	public void setCarorg(String carorg) {
		this.carorg = carorg;
	}

	public String getLsprefix() {
		return lsprefix;
	}

	public void setLsprefix(String lsprefix) {
		this.lsprefix = lsprefix;
	}

	public String getLsnum() {
		return lsnum;
	}

	public void setLsnum(String lsnum) {
		this.lsnum = lsnum;
	}

	public String getFrameno() {
		return frameno;
	}

	public void setFrameno(String frameno) {
		this.frameno = frameno;
	}

	public String getEngineno() {
		return engineno;
	}

	public void setEngineno(String engineno) {
		this.engineno = engineno;
	}
}
