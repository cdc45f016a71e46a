package org.alredex.vpn.plus;

/**
 * Resource IDs for ToshaVPN+.
 */
public final class R {

  private R() {}

  public static final class color {
    public static int plus_icon_background = 0x7f020006;

    private color() {}
  }

  public static final class drawable {
    public static int ic_plus_launcher_foreground = 0x7f040006;
    public static int ic_plus_launcher_monochrome = 0x7f040007;
    public static int ic_plus_notification = 0x7f040008;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;

    private mipmap() {}
  }

  public static final class style {
    public static int Theme_ToshaVpnPlus = 0x7f0a0005;

    private style() {}
  }

  public static final class xml {
    public static int plus_update_paths = 0x7f0c0000;

    private xml() {}
  }
}
