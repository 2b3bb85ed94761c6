package com.lanratra.ibraceletplus.smartwristband;

/**
 * Unit conversion factors, calorie quotes and the permission guide types.
 */
public class CommonAttributes {

	// miles per kilometre, pounds per kilogram, inches per centimetre
	public static final float KM2MILE = 0.6213712f;
	public static final float KG2LB = 2.2046226f;
	public static final float CM2INCH = 0.3937008f;

	// kcal per kg per km, walking and running
	public static final float CALORIEQUOTE = 0.78f;
	public static final float RUNNINGCALORIEQUOTE = 1.036f;

	public static final int GUIDE_TYPE_BOOTCOMPLETED = 1;
	public static final int GUIDE_TYPE_TRUST = 2;
	public static final int GUIDE_TYPE_PROTECETED = 3;
	public static final int GUIDE_TYPE_BACKGROUNDPROCESS = 4;
}
