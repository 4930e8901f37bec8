package com.qualarel.unity;

public final class R {

	private R() {}

	public static final class id
	{
		public static int native_share_app_icon = 0x7f080070;
		public static int native_share_app_name = 0x7f080071;
		public static int native_share_grid_view_holder = 0x7f080072;

		private id() {}
	}

	public static final class layout
	{
		public static int native_share_custom_dialog_holder = 0x7f0b001f;
		public static int native_share_grid_element = 0x7f0b0020;
		public static int native_share_grid_view = 0x7f0b0021;

		private layout() {}
	}

	public static final class style
	{
		public static int Theme_NativeShareTransparent = 0x7f0e010c;

		private style() {}
	}
}
