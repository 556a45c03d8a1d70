package com.lanvavan.headshot.resources;

public final class R {
	private R() {}

	public static final class drawable {
		public static final int ic_stat_noti_icon = 0x7f06008e;
		private drawable() {}
	}
	
}
