/*
 * Holds device and app fields and writes them out as one brace-wrapped string of quoted pairs.
 * Callers set the fields with setters in any order, then call getJsonString. It emits the set
 * fields in a fixed order, skipping null ones.
 */
package com.lorsatec.android.utils;

public class RCJSONStringBuilder {

	/**
	 * All fields start as null, and a null field is left out of getJsonString's output.
	 */
	String OperationSystem;
	String OperationSystemVersion;
	String DeviceModel;
	String Locale;
	String Manufacturer;
	String DeviceBrand;
	String UniqueIdOfDevice;
	String Carrier;
	String ApplicationId;
	String ApplicationVersion;
	String ProgrammBuild;

	public void setOperationSystem(String operationSystem) {
		OperationSystem = operationSystem;
	}

	public void setManufacturer(String manufacturer) {
		Manufacturer = manufacturer;
	}

	public void setOperationSystemVersion(String operationSystemVersion) {
		OperationSystemVersion = operationSystemVersion;
	}

	public void setDeviceModel(String deviceModel) {
		DeviceModel = deviceModel;
	}

	public void setLocale(String locale) {
		Locale = locale;
	}

	public void setDeviceBrand(String deviceBrand) {
		DeviceBrand = deviceBrand;
	}

	public void setUniqueIdOfDevice(String uniqueIdOfDevice) {
		UniqueIdOfDevice = uniqueIdOfDevice;
	}

	public void setCarrier(String carrier) {
		Carrier = carrier;
	}

	public void setApplicationId(String applicationId) {
		ApplicationId = applicationId;
	}

	public void setApplicationVersion(String applicationVersion) {
		ApplicationVersion = applicationVersion;
	}

	/**
	 * Unlike the other setters, a null here is ignored, so an earlier build value is kept.
	 */
	public void setProgrammBuild(String programmBuild) {
		if (programmBuild != null) {
			ProgrammBuild = programmBuild;
		}
	}

	/**
	 * Writes one quoted pair only when the buffer, key and value are all non-null; the value is
	 * appended verbatim, without escaping.
	 */
	void appender(StringBuffer bfr, String _key, String _value) {
		if ((bfr != null) && (_key != null) && (_value != null)) {
			bfr.append("\"");
			bfr.append(_key);
			bfr.append("\"");
			bfr.append(":");
			bfr.append("\"");
			bfr.append(_value);
			bfr.append("\"");
		}
	}

	String getJsonString() {
		StringBuffer ResultString = new StringBuffer();
		// A comma goes before every pair except the first written one. With only OperationSystem
		// and Locale set, that gives an opening brace, pair, comma, pair, closing brace.
		boolean wasAddedAtLeastOnePair = false;
		ResultString.append("{");
		if (OperationSystem != null) {
			if (wasAddedAtLeastOnePair) {
				ResultString.append(",");
			}
			appender(ResultString, "", OperationSystem);
			wasAddedAtLeastOnePair = true;
		}
		if (OperationSystemVersion != null) {
			if (wasAddedAtLeastOnePair) {
				ResultString.append(",");
			}
			appender(ResultString, "", OperationSystemVersion);
			wasAddedAtLeastOnePair = true;
		}
		if (DeviceModel != null) {
			if (wasAddedAtLeastOnePair) {
				ResultString.append(",");
			}
			appender(ResultString, "", DeviceModel);
			wasAddedAtLeastOnePair = true;
		}
		if (Locale != null) {
			if (wasAddedAtLeastOnePair) {
				ResultString.append(",");
			}
			appender(ResultString, "", Locale);
			wasAddedAtLeastOnePair = true;
		}
		if (Manufacturer != null) {
			if (wasAddedAtLeastOnePair) {
				ResultString.append(",");
			}
			appender(ResultString, "", Manufacturer);
			wasAddedAtLeastOnePair = true;
		}
		if (DeviceBrand != null) {
			if (wasAddedAtLeastOnePair) {
				ResultString.append(",");
			}
			appender(ResultString, "", DeviceBrand);
			wasAddedAtLeastOnePair = true;
		}
		if (UniqueIdOfDevice != null) {
			if (wasAddedAtLeastOnePair) {
				ResultString.append(",");
			}
			appender(ResultString, "", UniqueIdOfDevice);
			wasAddedAtLeastOnePair = true;
		}
		if (Carrier != null) {
			if (wasAddedAtLeastOnePair) {
				ResultString.append(",");
			}
			appender(ResultString, "", Carrier);
			wasAddedAtLeastOnePair = true;
		}
		if (ApplicationId != null) {
			if (wasAddedAtLeastOnePair) {
				ResultString.append(",");
			}
			appender(ResultString, "", ApplicationId);
			wasAddedAtLeastOnePair = true;
		}
		if (ApplicationVersion != null) {
			if (wasAddedAtLeastOnePair) {
				ResultString.append(",");
			}
			appender(ResultString, "", ApplicationVersion);
			wasAddedAtLeastOnePair = true;
		}
		if (ProgrammBuild != null) {
			if (wasAddedAtLeastOnePair) {
				ResultString.append(",");
			}
			appender(ResultString, "", ProgrammBuild);
		}
		// With every field null, the result is just the two braces.
		ResultString.append("}");
		return ResultString.toString();
	}
}
