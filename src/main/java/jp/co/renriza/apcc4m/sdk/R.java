package jp.co.renriza.apcc4m.sdk;

/**
 * Wrapper class for Android Resource File R.java.
 *
 */
public final class R {

	private R() {
		// Do nothing.
	}

	public static final class style {
		public static final int AppBaseTheme = 2131623941;
		public static final int AppTheme = 2131623942;

		private style() {
			// Do nothing.
		}
	}

	public static final class string {
		public static final int action_settings = 2131558477;
		public static final int app_name = 2131558488;
		public static final int hello_world = 2131558626;

		private string() {
			// Do nothing.
		}
	}

	public static final class menu {
		public static final int usr_reg = 2131492864;

		private menu() {
			// Do nothing.
		}
	}

	public static final class id {
		public static final int action_settings = 2131230756;

		private id() {
			// Do nothing.
		}
	}

	public static final class drawable {
		public static final int ic_launcher = 2131165440;

		private drawable() {
			// Do nothing.
		}
	}

	public static final class dimen {
		public static final int activity_horizontal_margin = 2131099722;
		public static final int activity_vertical_margin = 2131099723;

		private dimen() {
			// Do nothing.
		}
	}

}
