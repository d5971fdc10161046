/*
 * Mutable holder that pairs a driver name with a base package name and a map of dependent
 * packages. The two-argument constructor sets only the names, so the map stays null until
 * setDependentPackages supplies one.
 */
package com.novell.idm.rcp.internal;

import java.util.HashMap;

public class DriverInformation {
	String driverName;
	String basePackageName;
	HashMap<String, String> dependentPackages;

	public DriverInformation(String driverName,
			String basePackageName) {
		this.driverName = driverName;
		this.basePackageName = basePackageName;
	}

	public DriverInformation() {
	}
	
	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public String getBasePackageName() {
		return basePackageName;
	}

	public void setBasePackageName(String basePackageName) {
		this.basePackageName = basePackageName;
	}

	public HashMap<String, String> getDependentPackages() {
		return dependentPackages;
	}

	public void setDependentPackages(HashMap<String, String> dependentPackages) {
		this.dependentPackages = dependentPackages;
	}
	
}
