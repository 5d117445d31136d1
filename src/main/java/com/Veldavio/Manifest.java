package com.Veldavio;

/**
 * Holds this app's own permission name, separate from android.Manifest.
 */
public final class Manifest {

	public static final class permission {
	    /**
	     * The permission that grants access to the C2DM service
	     */
	    public static final String C2D_MESSAGE = "com.Veldavio.permission.C2D_MESSAGE";
	}
	    
}
