package de.dalvitor.securitynews;

/**
 * Wrapper class for resolving android.permission.* in classes which have the
 * same name (apparently unintentional) like android.manifest.
 */
public final class Manifest {
	public static final class permission {
		/**
		 * The app's own C2D_MESSAGE permission name, kept apart from android.Manifest.
		 */
		public static final String C2D_MESSAGE = "de.dalvitor.securitynews.permission.C2D_MESSAGE";
	}
}
