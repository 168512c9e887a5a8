package fr.dorvoza.app;

/**
 * Resource IDs.
 */
public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131230720;
    public static int ic_launcher_round = 2131230721;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_background = 2130968582;
    public static int ic_launcher_foreground = 2130968583;
  }

  public static final class color {
    private color() {}
    public static int allo_papa_background = 2130837504;
  }

  public static final class style {
    private style() {}
    public static int Theme_DorvoZa = 2131361801;
  }

  public static final class string {
    private string() {}
    public static int app_name = 2131296259;
  }

  public static final class xml {
    private xml() {}
    public static int locales_config = 2131492864;
  }
}
